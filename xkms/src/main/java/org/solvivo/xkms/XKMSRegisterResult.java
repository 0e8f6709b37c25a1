/*
 * Carries the outcome of an XKMS registration: the issued certificates, key usages, X.509 subject,
 * email, and a status with its reasons. XKMSRegister.call gets one by passing the reply element to
 * the Element constructor. A service instead fills the fields with the value constructor and turns
 * them into a RegisterResult element with getResponse, passing on the request's service and id.
 */
package org.solvivo.xkms;

import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XKMSRegisterResult extends XKMSMessage {
    private X509Certificate[] m_certs = null;
    private String m_subject = null;
    private String m_email = null;
    private String[] m_keyusage = null;
    private String m_status = null;
    private String[] m_validreason = null;

    public XKMSRegisterResult(X509Certificate[] certs,
			      String subject,
			      String email,
			      String status,
			      String[] validreason,
			      String[] keyusage) {
	super();
	m_certs = certs;
	m_subject = subject;
	m_email = email;
	m_status = status;
	m_validreason = validreason;
	m_keyusage = keyusage;
    }

    /**
     * Parses a reply; only children of the KeyBinding element are read, and any missing element or
     * attribute leaves its field null.
     */
    public XKMSRegisterResult(Element e) throws Exception {
	super();
	super.parse(e);
	Node list = super.getFirstChildNode(e, "KeyBinding");
	if (list != null) {
	    Node kinfo = super.getFirstChildNode(list, "KeyInfo");
	    if (kinfo != null) {
		Node x509data = super.getFirstChildNode(kinfo, "X509Data");
		if (x509data != null) {
		    m_certs = super.parseX509Data((Element)x509data);
		}
	    }

	    m_keyusage = super.parseNList2StrArray((Element)list, "KeyUsage");

	    Node ukey;
	    // Same UseKeyWith mapping as the request: Application urn:ietf:rfc:2459 gives the subject
	    // and urn:ietf:rfc:2633 gives the email.
	    ukey = super.getFirstChildNode(list, "UseKeyWith", "Application", "urn:ietf:rfc:2459");
	    if (ukey != null) {
		NamedNodeMap attributes = ((Element)ukey).getAttributes();
		Node item;
		item = attributes.getNamedItem("Identifier");
		if (item != null) {
		    m_subject = item.getNodeValue();
		}
	    }
	    ukey = super.getFirstChildNode(list, "UseKeyWith", "Application", "urn:ietf:rfc:2633");
	    if (ukey != null) {
		NamedNodeMap attributes = ((Element)ukey).getAttributes();
		Node item;
		item = attributes.getNamedItem("Identifier");
		if (item != null) {
		    m_email = item.getNodeValue();
		}
	    }	    
	    // Status is looked for inside KeyBinding, where getResponse writes it, and its ValidReason
	    // children fill m_validreason.
	    Node status = super.getFirstChildNode(list, "Status");
	    if (status != null) {
		NamedNodeMap attributes = ((Element)status).getAttributes();
		Node item;
		item = attributes.getNamedItem("StatusValue");
		if (item != null) {
		    m_status = item.getNodeValue();
		}
		m_validreason = super.parseNList2StrArray((Element)status,
							  "ValidReason");
	    }
	}
    }

    /**
     * Builds the response on a new document and returns the root without attaching it, so the
     * caller places it; major and minor are passed to the response root together with the
     * request's service and id.
     */
    public Element getResponse(XKMSRegister req,
			       String major,
			       String minor) throws Exception {
	DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	Document doc = builder.newDocument();

	Element root;
	root = super.getResponseRoot(doc, 
				     "RegisterResult",
				     req.getService(),
				     req.getId(),
				     major,
				     minor);

	Element bind = doc.createElement("KeyBinding");

	// KeyInfo is written only when certificates exist, so a result without one has a KeyBinding
	// holding only usages, identifiers and status.
	if (m_certs != null) {
	    Element keyinfo = doc.createElement("KeyInfo");
	    super.appendX509Data(doc, keyinfo, m_certs);
	    bind.appendChild(keyinfo);
	}

	if (m_keyusage != null) {
	    super.appendStrArrayElement(doc, bind, m_keyusage, "KeyUsage");
	}

	if (m_subject != null) {
	    Element usekey = doc.createElement("UseKeyWith");
	    usekey.setAttributeNS(null, "Application", "urn:ietf:rfc:2459");
	    usekey.setAttributeNS(null, "Identifier", m_subject);
	    bind.appendChild(usekey);
	}
	if (m_email != null) {
	    Element smime = doc.createElement("UseKeyWith");
	    smime.setAttributeNS(null, "Application", "urn:ietf:rfc:2633");
	    smime.setAttributeNS(null, "Identifier", m_email);
	    bind.appendChild(smime);
	}

	// ValidReason is written inside Status, so reasons are sent only when a status is set.
	if (m_status != null) {
	    Element status = doc.createElement("Status");
	    status.setAttributeNS(null, "StatusValue", m_status);
	    super.appendStrArrayElement(doc, status, m_validreason, "ValidReason");
	    bind.appendChild(status);
	}

	root.appendChild(bind);
	return root;
    }

    public X509Certificate[] getX509Cert() { return m_certs; }
    public String[] getKeyUsage() { return m_keyusage; }
    public String getSubject() { return m_subject; }
    public String getEmail() { return m_email; }
    public String getStatus() { return m_status; }
    public String[] getValidReason() { return m_validreason; }
}
