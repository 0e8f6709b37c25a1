package org.solvivo.lcmp;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BEREnumerated;
import org.solvivo.lcmp.ber.BEROctetString;

/**
 * LCMPServerResponse is used to parse a response of Server control
 * from the received byte buffer.
 *
 */
public class LCMPServerResponse extends LCMPResponse {

    private byte[] m_content = null;

    /**
     * gets content of the response.
     *
     * @return byte buffer of response
     */
    public byte[] getContent() {
        return m_content;
    }

    /**
     * This is a factory method. This method generates an instance of Server
     * response object from received byte buffer.
     *
     * @param op BER object
     * @return a response object (LCMPServerResponse)
     * @exception Exception internal error
     * @see LCMPFactory#createMessage(byte[])
     */
    public static LCMPMessage parseBer(BERElement op) throws Exception {
        BERAny  rsp = null;
        BERAny  pOP  = (BERAny)op;
        byte[]  str = null;

        LCMPServerResponse ret = new LCMPServerResponse();

        ret.m_rcode  = ((BEREnumerated)pOP.elementAt(0)).getValue();
        // When the message octet string is null, m_errMsg is not assigned here; otherwise its
        // bytes are decoded as UTF-8.
        if((str = ((BEROctetString)pOP.elementAt(1)).getValue()) != null) {
            ret.m_errMsg = new String(str, "UTF-8");
        }
        // The third element is optional; with only the code and message present, getContent
        // returns null.
        if(pOP.size() < 3) {
            return ret;
        }
        // Content
        rsp = (BERAny)pOP.elementAt(2);
        int tp = rsp.getType();
        // Only a third element of type 160 supplies content; any other type is ignored, leaving
        // the content null.
        if(tp == 160) {
            ret.m_content = rsp.getBytes();
        }

        return ret;
    }
}
