package org.solvivo.lcmp;

import java.io.IOException;
import java.security.cert.X509Extension;
import java.util.HashSet;
import java.util.Set;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERBoolean;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BERObjectId;
import org.solvivo.lcmp.ber.BEROctetString;
import org.solvivo.lcmp.ber.BERSequence;

/**
 * for X.509 extension.
 */
public class LCMPX509Extension implements X509Extension {
    /**
     * Each child is a SEQUENCE of OID, optional BOOLEAN critical, and OCTET STRING value.
     * addExtension always writes the BOOLEAN, but parsed lists may lack it, so readers check index
     * 1.
     */
    private BERAny m_exts = new BERAny();
    
    public LCMPX509Extension() {
    }

    public LCMPX509Extension(BERAny exts) {
    	if(exts != null) {
    		// Wraps the given element itself, not a copy; null keeps an empty list.
    		m_exts = exts;
    	}
    }
    
    /**
     * adds extension. 
     * @param oid extension OID
     * @param critical critical option
     * @param value extension value
     */
    public void addExtension(String oid, 
                                boolean critical, byte[] value) 
                        throws IOException {
        BERSequence ext = new BERSequence();
        ext.addElement(new BERObjectId(oid));
        ext.addElement(new BERBoolean(critical));
        ext.addElement(new BEROctetString(value));
        // Any existing entries with this OID are dropped, and the new one goes last. The entry is
        // built first, so if building it throws, the list is unchanged.
        removeExtension(oid);
        m_exts.addElement(ext);
    }
    
    /**
     * removes extension. 
     * @param oid extension OID
     */
    public void removeExtension(String oid) {
        // Runs backwards so removals don't shift entries not yet visited, and every match is
        // removed. OIDs are compared as exact strings.
        for(int i = m_exts.size()-1; i >= 0; i--) {
            BERSequence seq = (BERSequence)m_exts.elementAt(i);
            String exoid = ((BERObjectId)seq.elementAt(0)).getOIDString();
            if(oid.compareTo(exoid) == 0) {
                m_exts.removeElement(i);
            }
        }
    }
    
    public int size() {
    	return m_exts.size();
    }

    /**
     * This is a factory method. This method generates an instance of
     * X.509 extension list from a BER element.
     *
     * @param op BER element of the extension list
     * @return X.509 extension list object
     * @exception Exception internal error
     */
    public static LCMPX509Extension parseBer(BERElement op) throws Exception {
        return new LCMPX509Extension((BERAny)op);
    }

    /**
     * gets BER encoded extionsions.
     * @return ber encoded extension list
     * @throw IOException error
     */
    public BERElement getBer(int op) throws IOException {
        // Sets the tag on the held element and returns that element, not a copy, so the tag stays
        // for later calls. For example, ADD_EXTENSION 5 gives 0xA5.
        m_exts.setTag(0xA0 |  op);
        return m_exts;
    }

    /**
     * gets BER encoded extionsions.
     * @return ber encoded extension list
     * @throw IOException error
     */
    public BERElement getDelBer() throws IOException {
        BERAny ret = new BERAny();
        // 0xA6 = 0xA0 | 6, DELETE_EXTENSION. Only the OIDs are sent.
        ret.setTag(0xA6);
        for(int i = 0; i < m_exts.size(); i++) {
            BERSequence ext = (BERSequence)m_exts.elementAt(i);
            ret.addElement(new BERObjectId(((BERObjectId)ext.elementAt(0)).getOIDString()));
        }
        return ret;
    }

    /**
     * converts the format of X.509 extension to string. 
     * @return extension list as text
     */
    public String toString() {
        String ret = "";

        for(int i = 0; i < m_exts.size(); i++) {
            BERSequence ext = (BERSequence)m_exts.elementAt(i);
            ret += "  " + ((BERObjectId)ext.elementAt(0)).getOIDString();
            ret += " : ";
            int j = 1;
            if(ext.elementAt(1) instanceof BERBoolean) {
                ret += ((BERBoolean)ext.elementAt(j)).getValue()? "[critical]": "";
                j++;
            }

            byte[] val = ((BEROctetString)ext.elementAt(j)).getValue();
            for(j = 0; j < val.length; j++) {
                if((j%16) == 0) {
                    ret += "\n    ";
                }
                // Maps a signed byte to 0..255: -1 (0xff) gives 128 + 127 = 255. Values below 16
                // get a leading zero, so 0x0a prints as "0a".
                int num = val[j]>=0? val[j] : 128+(0x7f&val[j]);
                ret += num<16? "0": "";
                ret += Integer.toHexString(num);
                ret += " ";
            }
            ret += "\n";
        }
        return ret;
    }


    // X509Extension API

    /**
     * returns the set of OIDs that specify the extensions of this X.509 object
     * that are marked as critical.<br>
     * 
     * @return Set of OID stings marked as critical.
     */
    public Set getCriticalExtensionOIDs() {
        HashSet ret = new HashSet();

        for(int i = 0; i < m_exts.size(); i++) {
            BERSequence ext = (BERSequence)m_exts.elementAt(i);
            if((ext.elementAt(1) instanceof BERBoolean) &&
                                    ((BERBoolean)ext.elementAt(1)).getValue()) {
                ret.add(((BERObjectId)ext.elementAt(0)).getOIDString());
            }
        }

        return ret;
    }

    /**
     * returns the ASN.1 DER encoded values of the extension identified by the 
     * passed-in OID String. 
     * The oid is represented by a set of nonnegative whole numbers 
     * separated by periods.
     *
     * @param oid Object Identifier String
     */
    public byte[] getExtensionValue(String oid) {
        for(int i = 0; i < m_exts.size(); i++) {
            BERSequence ext = (BERSequence)m_exts.elementAt(i);
            String exoid = ((BERObjectId)ext.elementAt(0)).getOIDString();

            // The value sits at index 2 after a BOOLEAN, otherwise at 1. Only the first entry with
            // the OID is used.
            int j = (ext.elementAt(1) instanceof BERBoolean)? 2: 1;
            if(oid.compareTo(exoid) == 0) {
                return ((BEROctetString)ext.elementAt(j)).getValue();
            }
        }
        return null;
    }

    /**
     * returns a set of the non-critical extension OIDs for this X.509 object.<br>
     * 
     * @return Non-Critical extension OIDs, empty if this object has no non-critical extensions.
     */
    public Set getNonCriticalExtensionOIDs() {
        HashSet ret = new HashSet();

        for(int i = 0; i < m_exts.size(); i++) {
            BERSequence ext = (BERSequence)m_exts.elementAt(i);
            if(ext.elementAt(1) instanceof BERBoolean) {
                if(!((BERBoolean)ext.elementAt(1)).getValue()) {
                    ret.add(((BERObjectId)ext.elementAt(0)).getOIDString());
                }
            } else {
                // An entry without the BOOLEAN counts as non-critical.
                ret.add(((BERObjectId)ext.elementAt(0)).getOIDString());
            }
        }

        return ret;
    }

    /**
     * always returns true.
     */
    public boolean hasUnsupportedCriticalExtension() {
        return true;
    }
}
