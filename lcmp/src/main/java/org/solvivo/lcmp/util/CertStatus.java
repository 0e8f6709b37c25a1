/*
 * Decodes a BER certificate status sequence into flag bits, serial number, subject, validity times
 * and optional revocation time, accept ID and revocation reason, then renders it as one
 * comma-separated line. parseBer is the only code that fills the fields, and the rest of the class
 * only reads them. toString formats a certificate row, while toStringCSR reads the same low three
 * flag bits under different letters for a request row.
 */
package org.solvivo.lcmp.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERBitString;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BERGeneralizedTime;
import org.solvivo.lcmp.ber.BERInteger;
import org.solvivo.lcmp.ber.BERSequence;
import org.solvivo.lcmp.ber.BERStrings;

/**
 * Certificate Status class.
 */
public class CertStatus implements Cloneable
{
    /**
     * Certificate flags that parseBer sets from bit positions of the status BIT STRING; the value
     * 0x08 is not used.
     */
    public static final int FLG_cACertificate = 0x01;
    public static final int FLG_certificateExpired = 0x02;
    public static final int FLG_certificateRevoked = 0x04;
    public static final int FLG_crossCertificateForward = 0x10;
    public static final int FLG_crossCertificateReverse = 0x20;
    public static final int FLG_PrivateKeyIsStored = 0x0100;

    /**
     * These share values with FLG_cACertificate, FLG_certificateExpired and
     * FLG_certificateRevoked, which is why toStringCSR can test those names and print W, S and R
     * for a request.
     */
    public static final int FLG_waitForIssue = 0x01;
    public static final int FLG_certificateIssued = 0x02;
    public static final int FLG_certificateRejected = 0x04;

    /**
     * Numbered as the X.509 CRLReason codes, in which 7 is unused.
     */
    public static final int REVOKE_REASON_unspecified = 0;
    public static final int REVOKE_REASON_keyCompromise = 1;
    public static final int REVOKE_REASON_cACompromise = 2;
    public static final int REVOKE_REASON_affiliationChanged = 3;
    public static final int REVOKE_REASON_superseded = 4;
    public static final int REVOKE_REASON_cessationOfOperation = 5;
    public static final int REVOKE_REASON_certificateHold = 6;
    public static final int REVOKE_REASON_removeFromCRL = 8;
    public static final int REVOKE_REASON_privilegeWithdrawn = 9;
    public static final int REVOKE_REASON_aaCompromise = 10;

    /**
     * OR of the FLG_ certificate constants; stays 0 when no status bit is set.
     */
    private int m_status = 0;
    private int m_snum = 0;
    private int m_acceptID = 0;
    private int m_revokeReason = 0;
    private String m_subject = "";
    /**
     * These stay null until parseBer assigns them; m_revokedTime stays null unless the optional
     * revocation time is present, which toString checks.
     */
    private GregorianCalendar m_notBefore = null;
    private GregorianCalendar m_notAfter = null;
    private GregorianCalendar m_revokedTime = null;

    /**
     * Expects a sequence of BIT STRING, INTEGER, string and two GeneralizedTimes, then up to three
     * optional elements in fixed order; a wrong element type fails at its cast.
     */
    public static CertStatus parseBer(BERElement op)
    throws Exception {
        BERSequence seq = (BERSequence)op;
        byte[] bits = null;
        CertStatus ret = new CertStatus();

        // Bit 0 of a BER BIT STRING is the high bit 0x80 of the first byte, so bits 0, 1, 2, 4 and
        // 5 map to the five flags; for example 0xA0 gives 0x01|0x04 = 0x05 (CA, revoked).
        bits = ((BERBitString)(seq.elementAt(0))).getValue();
        ret.m_status |= (((bits[0] & 0x80) == 0x80) ? FLG_cACertificate : 0);
        ret.m_status |= (((bits[0] & 0x40) == 0x40) ? FLG_certificateExpired : 0);
        ret.m_status |= (((bits[0] & 0x20) == 0x20) ? FLG_certificateRevoked : 0);
        ret.m_status |= (((bits[0] & 0x08) == 0x08) ? FLG_crossCertificateForward : 0);
        ret.m_status |= (((bits[0] & 0x04) == 0x04) ? FLG_crossCertificateReverse : 0);
        // A one-byte bit string leaves FLG_PrivateKeyIsStored clear; otherwise bit 8, the high bit
        // of the second byte, maps to 0x0100.
        if (bits.length > 1) {
            ret.m_status |= (((bits[1] & 0x80) == 0x80) ? FLG_PrivateKeyIsStored : 0);
        }

        ret.m_snum = ((BERInteger)(seq.elementAt(1))).getValue();
        ret.m_subject = ((BERStrings)(seq.elementAt(2))).getValue();
        ret.m_notBefore =((BERGeneralizedTime)(seq.elementAt(3))).toCalendar();
        ret.m_notAfter = ((BERGeneralizedTime)(seq.elementAt(4))).toCalendar();

        // i walks the optional tail; after each optional field the method returns early if the
        // sequence has ended.
        int i = 5;
        if (seq.size() < (i + 1)) {
            return ret;
        }
        int tag = seq.elementAt(i).getType();
        // optional GeneralizedTime: revocation time
        if (tag == 24) {
            ret.m_revokedTime = ((BERGeneralizedTime)(seq.elementAt(i))).toCalendar();
            i++;
        }

        if (seq.size() < (i + 1)) {
            return ret;
        }
        tag = seq.elementAt(i).getType();
        // optional context tag [0]: accept ID
        if (tag == 128) {
            ret.m_acceptID = ((BERAny)(seq.elementAt(i))).getInteger();
            i++;
        }

        if (seq.size() < (i + 1)) {
            return ret;
        }
        tag = seq.elementAt(i).getType();
        // optional context tag [1]: revocation reason
        if (tag == 129) {
            ret.m_revokeReason = ((BERAny)(seq.elementAt(i))).getInteger();
        }

        return ret;
    }

    public int getStatus()
    {
        return m_status;
    }

    public int getSerialNumber()
    {
        return m_snum;
    }

    public int getAcceptID()
    {
        return m_acceptID;
    }

    public int getRevokeReason()
    {
        return m_revokeReason;
    }

    public String getSubject()
    {
        return m_subject;
    }

    public GregorianCalendar getNotBefore()
    {
        return m_notBefore;
    }

    public GregorianCalendar getNotAfter()
    {
        return m_notAfter;
    }

    public GregorianCalendar getRevokedTime()
    {
        return m_revokedTime;
    }

    /**
     * Builds year/month/day hour:minute with no zero padding, adding 1 because Calendar.MONTH
     * counts from 0, so MONTH 2, day 5, 9:07 prints as "/3/5 9:7". " GMT" is appended as fixed
     * text and the calendar's time zone is not converted.
     */
    public String cal2string(Calendar cal) {
        String ret = "";
        ret += cal.get(Calendar.YEAR);
        ret += "/";
        ret += cal.get(Calendar.MONTH) + 1;
        ret += "/";
        ret += cal.get(Calendar.DAY_OF_MONTH);
        ret += " ";
        ret += cal.get(Calendar.HOUR_OF_DAY);
        ret += ":";
        ret += cal.get(Calendar.MINUTE);
        ret += " GMT";
        return ret;
    }

    /**
     * Four flag letters C, E, R, K (or "-") then serial, quoted subject, notBefore, notAfter and
     * the revocation time only if set; status 0x05 starts "C-R-". The cross-certificate flags are
     * not shown.
     */
    public String toString()
    {
        String ret = "";
        ret += (((m_status & FLG_cACertificate) == FLG_cACertificate) ? "C" : "-");
        ret += (((m_status & FLG_certificateExpired) == FLG_certificateExpired) ? "E" : "-");
        ret += (((m_status & FLG_certificateRevoked) == FLG_certificateRevoked) ? "R" : "-");
        ret += (((m_status & FLG_PrivateKeyIsStored) == FLG_PrivateKeyIsStored) ? "K" : "-");
        ret += ",";
        ret += m_snum;
        ret += ",\"";
        ret += m_subject;
        ret += "\",";
        ret += cal2string(m_notBefore);
        ret += ",";
        ret += cal2string(m_notAfter);
        if (m_revokedTime != null) {
            ret += ",";
            ret += cal2string(m_revokedTime);
        }
        return ret;
    }

    /**
     * Request form: letters W, S, R from bits 0x01, 0x02, 0x04, then accept ID, serial, quoted
     * subject and notBefore.
     */
    public String toStringCSR()
    {
        String ret = "";
        ret += (((m_status & FLG_cACertificate) == FLG_cACertificate) ? "W" : "-");
        ret += (((m_status & FLG_certificateExpired) == FLG_certificateExpired) ? "S" : "-");
        ret += (((m_status & FLG_certificateRevoked) == FLG_certificateRevoked) ? "R" : "-");
        ret += ",";
        ret += m_acceptID;
        ret += ",";
        ret += m_snum;
        ret += ",\"";
        ret += m_subject;
        ret += "\",";
        ret += cal2string(m_notBefore);
        // notAfter is added only when bit 0x02 or 0x04 is set, so status 0x01 ends at notBefore
        // while 0x02 adds a further time.
        if ((m_status & (FLG_certificateExpired | FLG_certificateRevoked)) != 0) {
            ret += ",";
            ret += cal2string(m_notAfter);
        }
        return ret;
    }
}
