/*
 * Holds the English text for each numeric result code, keyed by the code written as a decimal
 * string, so a lookup such as getString("12") yields "Permission Denied". Under the standard
 * ResourceBundle naming, a Japanese locale lookup on this base name resolves to the _ja subclass
 * instead.
 */
package org.solvivo.lcmp.resources;

import java.util.ListResourceBundle;

/**
 * <P>ErrorMessages resource
 */
public class ErrorMessages extends ListResourceBundle {

    /**
     * ListResourceBundle builds its key lookup from whatever this returns, so the table below is
     * the only source of entries for this bundle.
     */
    public Object[][] getContents() {
        return contents;
    }
    
    /**
     * Codes are not contiguous (for example 5 to 9 are absent), and asking for an absent key makes
     * ResourceBundle.getString throw MissingResourceException.
     */
    static final Object[][] contents = {
        {"-1", "Undefined error"},
        {"0", "Success"},
        {"1", "Operation Error"},
        {"2", "Protocol Error"},
        {"3", "Unsupported Control"},
        {"4", "Unsupported Operation"},
        {"10", "Authentication Error"},
        {"11", "Unsupported Authentication"},
        {"12", "Permission Denied"},
        {"15", "Bad Profile Name"},
        {"16", "Bad Subject Name"},
        {"17", "Bad Serial Number"},
        {"18", "Bad Extension"},
        {"19", "Bad User Name"},
        {"20", "Bad Old Password"},
        {"21", "Bad Update Timing"},
        {"22", "Bad Revocation"},
        {"25", "No Such Profile" },
        {"26", "No Such Subject" },
        {"27", "No Such Serial Number"},
        {"28", "No Such Extension"},
        {"29", "No Such Template"},
        {"30", "No Such User Name"},
        {"40", "Request Accepted"},
        {"41", "Request Rejected"},
        {"42", "Bad AcceptID Number"},
        {"43", "Operation Already Done"},
        {"44", "Bad CSR Format"},
        {"50", "Unmatched Key"},
        {"51", "Bad Access Password"},
        {"52", "Key Is NOT Stored"},
        {"53", "Key Is Already Stored"},
        {"60", "License Exceeded"},
        {"80", "Local error"},
        {"90", "TLS not supported"}
    };
}
