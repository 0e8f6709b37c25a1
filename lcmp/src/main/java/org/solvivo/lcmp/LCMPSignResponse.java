package org.solvivo.lcmp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BEREnumerated;
import org.solvivo.lcmp.ber.BEROctetString;

/**
 * LCMPSignResponse is used to parse certificate signing response from
 * the received byte buffer.
 *
 */
public class LCMPSignResponse extends LCMPResponse {

    private Certificate m_cert = null;

    /**
     * gets an X.509 certificate.
     *
     * @return X.509 certificate
     */
    public Certificate getCertificate() {
        return m_cert;
    }

    /**
     * This is a factory method. This method generates an instance of
     * certificate signing response from received byte buffer.
     *
     * @param op A BER element object
     * @return certificate signing response object (LCMPSignResponse)
     * @exception Exception internal error
     * @see LCMPFactory#createMessage(byte[])
     */
    public static LCMPMessage parseBer(BERElement op) throws Exception {
        BERAny  rsp = null;
        BERAny  pOP  = (BERAny)op;
        byte[]  str = null;

        LCMPSignResponse ret = new LCMPSignResponse();

        ret.m_rcode  = ((BEREnumerated)pOP.elementAt(0)).getValue();
        if((str = ((BEROctetString)pOP.elementAt(1)).getValue()) != null) {
            ret.m_errMsg = new String(str, "UTF-8");
        }
        // With only the code and message present, no certificate is parsed and getCertificate
        // returns null.
        if(pOP.size() < 3) {
            return ret;
        }
        // Certificate
        rsp = (BERAny)pOP.elementAt(2);
        int tp = rsp.getType();
        // Any third-element type other than 160 is skipped, also leaving the certificate null.
        if(tp == 160) {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            // Only the first child is re-encoded and passed to the X.509 factory; further children
            // are ignored. Bytes that are not a valid certificate make generateCertificate throw,
            // so parseBer fails rather than returning a response.
            BERElement ber = rsp.elementAt(0);
            ber.write(bout);
            byte[] buf = bout.toByteArray();
            ByteArrayInputStream bais = new ByteArrayInputStream(buf);
            ret.m_cert = cf.generateCertificate(bais);
        }

        return ret;
    }
}
