/*
 * Builds an XKMS ValidateRequest, sends it over SOAP and returns the parsed result. The four
 * fields can be filled from a key name or a certificate array, or by parsing a received
 * ValidateRequest element. The name and certificate constructors without lists default RespondWith
 * to X509Cert and KeyUsage to Encryption, Exchange and Signature. call() turns the fields into a
 * DOM ValidateRequest, posts it as a single SOAP body element through Axis, and reads the first
 * body element of the reply as an XKMSValidateResult. The getters let a receiving side inspect a
 * parsed request.
 */
package org.solvivo.xkms;

import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPBodyElement;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * X-KMS ValidateRequest.
 */
public class XKMSValidate extends XKMSMessage {

    /**
     * Text for the KeyName element; when null, call() leaves KeyName out of KeyInfo.
     */
    private String           m_keyname   = null;
    /**
     * Certificates written as X509Data; when null, call() writes no X509Data.
     */
    private X509Certificate[] m_certs    = null;
    /**
     * Values for the RespondWith elements; when null, call() writes none.
     */
    private String[]         m_respwith  = null;
    private String[]         m_keyusage  = null;

    /**
     * The request carries only a key name, with the default RespondWith and KeyUsage lists.
     */
    public XKMSValidate(String keyName) {
        String[] respwith = {"X509Cert"};
        String[] kusage   = {"Encryption", "Exchange", "Signature"};
        this.setValue(keyName, null, respwith, kusage);
    }

    public XKMSValidate(String keyName, String[] respondwith, String[] keyusage) {
        this.setValue(keyName, null, respondwith, keyusage);
    }

    /**
     * The request carries only certificates, with the default RespondWith and KeyUsage lists.
     */
    public XKMSValidate(X509Certificate[] certs) {
        String[] respwith = {"X509Cert"};
        String[] kusage   = {"Encryption", "Exchange", "Signature"};
        this.setValue(null, certs, respwith, kusage);
    }

    public XKMSValidate(X509Certificate[] certs, String[] respondwith, String[] keyusage) {
        this.setValue(null, certs, respondwith, keyusage);
    }

    /**
     * Replaces all four fields at once and keeps the caller's arrays by reference, so later
     * changes to those arrays show up in the next call().
     */
    public void setValue(String keyName, X509Certificate[] certs, String[] respondwith, String[] keyusage) {
        m_keyname  = keyName;
        m_certs    = certs;
        m_keyusage = keyusage;
        m_respwith = respondwith;
    }

    /**
     * Fields whose elements are absent stay null; KeyUsage is read only when a QueryKeyBinding
     * exists, and KeyName and X509Data only when it has a KeyInfo.
     */
    public XKMSValidate(Element e)
        throws Exception
    {
        super.parse(e);

        // RespondWith
        m_respwith = super.parseNList2StrArray(e, "RespondWith");

        // QueryKeyBinding
        Node list = super.getFirstChildNode(e, "QueryKeyBinding");
        if (list != null) {
            // KeyInfo
            Node kinfo = super.getFirstChildNode(list, "KeyInfo");
            if (kinfo != null) {
                // KeyName
                Node kname = super.getFirstChildNode(kinfo, "KeyName");
                if (kname != null && kname.getFirstChild() != null) {
                    // An empty KeyName element has no text child and is left out.
                    Node n1 = kname.getFirstChild();
                    // String (TEXT)
                    m_keyname = n1.getNodeValue();
                }
                // X509Data
                Node x509data = super.getFirstChildNode(kinfo, "X509Data");
                if (x509data != null) {
                    // A non-null result replaces any certificates; nothing here clears m_keyname,
                    // so both can be set.
                    m_certs = super.parseX509Data((Element)x509data);
                }
            }
            // KeyUsage
            m_keyusage = super.parseNList2StrArray((Element)list, "KeyUsage");
        }
    }

    /**
     * Each call makes a new Axis Service and a fresh DOM document, so repeated calls share no
     * request state; url is both the SOAP endpoint and an argument to getRequestRoot.
     */
    public XKMSValidateResult call(String url)
        throws Exception
    {
        //
        // create a SOAP connection to the specified endpoint
        //
        Service  service = new Service();
        Call     call    = (Call)service.createCall();
        call.setTargetEndpointAddress(new URL(url));

        //
        // create a SOAP XKMS Request
        //
        SOAPBodyElement[] input = new SOAPBodyElement[1];
        
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc  = builder.newDocument();

        // XKMS Head
        Element  root = super.getRequestRoot(doc, "ValidateRequest", url);

        // RespondWith
        if (m_respwith != null) {
            super.appendStrArrayElement(doc, root, m_respwith, "RespondWith");
        }

        // QueryKeyBinding
        Element query = doc.createElement("QueryKeyBinding");
        // KeyInfo (only KeyName or X509Data)
        Element keyinfo = doc.createElement("KeyInfo");
        // If both a key name and certificates are set, KeyInfo gets both KeyName and X509Data; if
        // neither is set, an empty KeyInfo is still sent.
        if (m_keyname != null) {
            Element keyname = doc.createElement("KeyName");
            keyname.appendChild(doc.createTextNode(m_keyname));
            keyinfo.appendChild(keyname);
        }
        if (m_certs != null) {
            // X509Data
            super.appendX509Data(doc, keyinfo, m_certs);
        }
        query.appendChild(keyinfo);
        // KeyUsage
        if (m_keyusage != null) {
            super.appendStrArrayElement(doc, query, m_keyusage, "KeyUsage");
        }
        // QueryKeyBinding is always appended, even when KeyInfo is empty and KeyUsage is missing.
        root.appendChild(query);

        input[0] = new SOAPBodyElement(root);

        //
        // send and receive the response
        //
        Vector       elems   = (Vector)call.invoke(input);
        // Only the first returned body element is used; an empty reply Vector makes get(0) throw.
        SOAPBodyElement elem = (SOAPBodyElement)elems.get(0);
        // The SOAP element is turned into a DOM Element so the result constructor can walk it with
        // the same helpers used for parsing requests.
        Element       resl   = ((MessageElement)elem).getAsDOM();

        //
        // get XKMSValidateResult
        //
        XKMSValidateResult ret = new XKMSValidateResult(resl);
        return ret;
    }

    public String getKeyName() {
        return m_keyname;
    }

    public X509Certificate[] getX509Cert() {
        return this.m_certs;
    }

    public String[] getRespondWith() {
        return this.m_respwith;
    }

    public String[] getKeyUsage() {
        return this.m_keyusage;
    }

}
