/*
 * Holds the answer to an XKMS validation: certificates, key usages, a status value, and lists of
 * valid and invalid reasons. The first constructor takes these values so getResponse can write a
 * ValidateResult element that echoes the request's service and id. The second reads the same
 * fields from a received ValidateResult element, as XKMSValidate.call does. Both paths use one
 * layout: KeyBinding holds KeyInfo/X509Data, KeyUsage, and a Status element whose StatusValue
 * attribute carries the status and whose children are the ValidReason and InvalidReason entries.
 */
package org.solvivo.xkms;

import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * X-KMS ValidateResult.
 */
public class XKMSValidateResult extends XKMSMessage {

    private X509Certificate[] m_certs   = null;
    private String[]         m_keyusage = null;
    private String           m_status   = null;
    private String[]         m_validreason   = null;
    private String[]         m_invalidreason = null;
    
    /**
     * Arrays are stored by reference; any argument may be null, and getResponse then leaves the
     * matching element out.
     */
    public XKMSValidateResult(X509Certificate[] certs, String[] keyusage, String status, 
                              String[] validreason, String[] invalidreason) {
        m_certs   = certs;
        m_keyusage = keyusage;
        m_status  = status;
        
        m_validreason = validreason;
        m_invalidreason = invalidreason;
    }

    /**
     * Without a KeyBinding every field stays null; the reason lists are read only from inside
     * Status.
     */
    public XKMSValidateResult(Element e)
        throws Exception
    {
        super.parse(e);

        // KeyBinding
        Node list = super.getFirstChildNode(e, "KeyBinding");
        if (list != null) {
            // KeyInfo(only X509Data)
            Node kinfo = super.getFirstChildNode(list, "KeyInfo");
            if (kinfo != null) {
                Node x509data = super.getFirstChildNode(kinfo, "X509Data");
                if (x509data != null) {
                    m_certs = super.parseX509Data((Element)x509data);
                }
            }
            // KeyUsage
            m_keyusage = super.parseNList2StrArray((Element)list, "KeyUsage");
            // Status
            Node    status     = super.getFirstChildNode(list, "Status");
            if (status != null) {
                NamedNodeMap attributes = ((Element)status).getAttributes();
                // A Status without a StatusValue attribute leaves m_status null, but its reason
                // lists are still parsed.
                Node item = attributes.getNamedItem("StatusValue");
                if (item != null) {
                    m_status = item.getNodeValue();
                }
                // ValidReason
                m_validreason = super.parseNList2StrArray((Element)status, "ValidReason");
                // InvalidReason
                m_invalidreason = super.parseNList2StrArray((Element)status, "InvalidReason");
            }
        }
    }

    /**
     * Returns the root element, not the document; null fields are left out, and KeyBinding is
     * appended even when it has no children.
     */
    public Element getResponse(XKMSValidate req, String major, String minor)
        throws Exception
    {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc  = builder.newDocument();

        // XKMS Head
        Element  root = super.getResponseRoot(doc, "ValidateResult", req.getService(),
                                              req.getId(), major, minor);
        // KeyBinding
        Element bind = doc.createElement("KeyBinding");
        if (m_certs != null) {
            // KeyInfo (only X509Data)
            Element keyinfo = doc.createElement("KeyInfo");
            // X509Data
            super.appendX509Data(doc, keyinfo, m_certs);
            bind.appendChild(keyinfo);
        }
        if (m_keyusage != null) {
            // KeyUsage
            super.appendStrArrayElement(doc, bind, m_keyusage, "KeyUsage");
        }
        // The reason lists are written only inside Status, so with a null status they are dropped
        // even when set.
        if (m_status != null) {
            // Status
            Element status = doc.createElement("Status");
            // The null namespace makes StatusValue an unqualified attribute, which is what the
            // parsing constructor looks up with getNamedItem.
            status.setAttributeNS(null, "StatusValue", m_status);
            // ValidReason
            if (m_validreason != null) {
                super.appendStrArrayElement(doc, status, m_validreason, "ValidReason");
            }
            // InvalidReason
            if (m_invalidreason != null) {
                super.appendStrArrayElement(doc, status, m_invalidreason, "InvalidReason");
            }
            bind.appendChild(status);
        }
        root.appendChild(bind);
        
        return root;
    }

    public X509Certificate[] getX509Cert() {
        return m_certs;
    }

    public String[]  getKeyUsage() {
        return m_keyusage;
    }

    public String getStatus() {
        return m_status;
    }

    public String[] getValidReason() {
        return m_validreason;
    }

    public String[] getInvalidReason() {
        return m_invalidreason;
    }

}
