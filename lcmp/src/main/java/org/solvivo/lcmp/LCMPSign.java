package org.solvivo.lcmp;

import java.io.IOException;
import java.io.OutputStream;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BEREnumerated;
import org.solvivo.lcmp.ber.BEROctetString;

/**
 * LCMPSign is used for certificate signing.<br>
 * <br>
 * If the format of request is PKCS#10 CSR, generate a request
 * as follows:<br>
 * <code>LCMPSign csr = new LCMPSign(profileName, 0, LCMPSign.PKCS10CSR, buffer);</code><br>
 * If the format of request is CertTemplate, generate a request
 * as follows:<br>
 * <code>LCMPSign tmplt = new LCMPSign(profileName, 0, LCMPSign.CERTTEMPLATE, buffer);</code><br>
 *
 */
public class LCMPSign extends LCMPMessage {

    /**	sign with PKCS #10 CSR       */
    public static final int PKCS10CSR      = 0x00;
    /**	sign with Certificate Template   */
    public static final int CERTTEMPLATE   = 0x01;

    private String      m_profile = "";
    private int         m_snum = 0x00;
    private int         m_format = PKCS10CSR;
    private byte[]      m_body = null;

    /**
     * Creates a LCMPSign with given values.
     *
     * @param profileName name of a profile
     * @param serialNum   serial number to request, sent only if greater than 0
     * @param format      format of the buffer
     * @param body        request buffer
     */
    public LCMPSign(String profileName,
                        int serialNum, int format, byte[] body) {
        // SIGN(3)
        m_type = LCMPMessage.SIGN_REQUEST;

        m_profile = profileName;
        m_snum    = serialNum;
        // The format is not checked; any int is sent as the ENUMERATED value.
        m_format  = format;
        // The body array is stored, not copied, so changes to it before getReqBer are sent.
        m_body    = body;
    }

    /**
     * gets the ASN.1 BER certificate signing request.
     *
     * @return ASN.1 BER request
     */
    public BERElement getReqBer() throws IOException {
        // Element order is fixed: profile, format, body, then the optional [0] serial. The tag
        // below is 131 = 0x80 | 3.
        BERAny ret = new BERAny();
        // SIGN(3)
        ret.setTag(131);
        // Profile
        ret.addElement(new BEROctetString(m_profile));
        // Format
        ret.addElement(new BEREnumerated(m_format));
        // Request body
        ret.addElement(new BEROctetString(m_body));
        // Serial Number
        if(m_snum > 0) {
            // A serial number of 0 or less is left out entirely; otherwise it goes as primitive
            // [0], tag 0x80.
            ret.addElement(new BERAny(0, m_snum));
        }
        return ret;
    }

    /**
     * sends the certificate signing request.
     *
     * @param os Output Stream
     * @exception IOException failed to communicate with LCMP server.
     */
    public void send(OutputStream os) throws IOException {
        BERElement ber = getBer(getReqBer());
        ber.write(os);
    }

    public void setValue() {}
}
