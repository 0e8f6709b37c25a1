/*
 * Builds, sends and reads XKMS register requests: a PrototypeKeyBinding with a public key, its key
 * usages and an X.509 subject or email, an optional not-bound authentication value, and an XML
 * signature over the binding made with the private key as proof of possession. Client code fills
 * the fields through a constructor or the setters and calls call(url). call assembles the request
 * as DOM, sends it as a SOAP body with Axis and parses the reply into an XKMSRegisterResult.
 * Receiving code instead builds the object from a request Element and then checks the proof with
 * verifySignature, which uses the parsed signature and public key.
 */
package org.solvivo.xkms;

import java.net.URL;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

public class XKMSRegister extends XKMSMessage {
    private PublicKey m_pubkey = null;
    private PrivateKey m_prvkey = null;
    private String m_subject = null;
    private String m_email = null;
    private String[] m_respwith = null;
    private String[] m_keyusage = null;
    private String m_nbauth = null;
    /**
     * Protocol URI written with NotBoundAuthentication; it starts as the license-id URI that
     * setLicenseKey also restores, and parsing replaces it only when the request has a Protocol
     * attribute.
     */
    private String m_nbauth_protocol = "urn:solvivo-licenseId";
    /**
     * Signature over the PrototypeKeyBinding; parsing sets it when the first reference resolves to
     * that binding, and call replaces it whenever both keys are present.
     */
    private XMLSignature m_sig = null;

    static { org.apache.xml.security.Init.init(); }

    public XKMSRegister(PublicKey pubkey,
			PrivateKey prvkey,
			String subject,
			String email,
			String[] respondwith,
			String[] keyusage) {
	super();
	m_pubkey = pubkey;
	m_prvkey = prvkey;
	m_subject = subject;
	m_email = email;
	m_respwith = respondwith;
	m_keyusage = keyusage;
    }

    /**
     * Uses the default RespondWith values X509Cert and X509Chain and the key usages Encryption,
     * Exchange and Signature, so the key is registered for all three uses.
     */
    public XKMSRegister(PublicKey pubkey,
			PrivateKey prvkey,
			String subject,
			String email) {
	super();
	String[] resp = new String[2];
	resp[0] = "X509Cert";
	resp[1] = "X509Chain";
	String[] kusage = new String[3];
	kusage[0] = "Encryption";
	kusage[1] = "Exchange";
	kusage[2] = "Signature";

	m_pubkey = pubkey;
	m_prvkey = prvkey;
	m_subject = subject;
	m_email = email;
	m_respwith = resp;
	m_keyusage = kusage;
    }

    /**
     * Reads a received register request; every part is optional, and a field whose element or
     * attribute is absent keeps its initial value, so the not-bound protocol stays at its default.
     */
    public XKMSRegister(Element e) throws Exception {
	super();
	super.parse(e);
	
	m_respwith = super.parseNList2StrArray(e, "RespondWith");

	Node list = super.getFirstChildNode(e, "PrototypeKeyBinding");
	if (list != null) {
	    Node kinfo = super.getFirstChildNode(list, "KeyInfo");
	    if (kinfo != null) {
		Node kval = super.getFirstChildNode(kinfo, "KeyValue");
		if (kval != null) {
		    m_pubkey = super.parseKeyValue((Element)kval);
		}
	    }

	    m_keyusage = super.parseNList2StrArray((Element)list, "KeyUsage");

	    Node ukey;
	    // The UseKeyWith entry with Application urn:ietf:rfc:2459 carries the subject and the one
	    // with urn:ietf:rfc:2633 carries the email, the same mapping call writes.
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
		Node item = attributes.getNamedItem("Identifier");
		if (item != null) {
		    m_email = item.getNodeValue();
		}
	    }	    
	}

	list = super.getFirstChildNode(e, "Authentication");
	if (list != null) {
	    Node nbauth = super.getFirstChildNode(list, "NotBoundAuthentication");
	    if (nbauth != null) {
		NamedNodeMap attributes = nbauth.getAttributes();
		Node item;
		item = attributes.getNamedItem("Protocol");
		if (item != null) {
		    m_nbauth_protocol = item.getNodeValue();
		}
		item = attributes.getNamedItem("Value");
		if (item != null) {
		    BASE64Decoder bs64 = new BASE64Decoder();
		    // The Value attribute is base64 text, so YWJj decodes to the bytes of abc; the bytes
		    // become a String with the platform default charset, the same charset getBytes uses in
		    // call.
		    byte[] val = bs64.decodeBuffer(item.getNodeValue());
		    m_nbauth = new String(val);
		}
	    }
	}

	list = super.getFirstChildNode(e, "ProofOfPosession");
	if (list != null) {
	    Document doc = e.getOwnerDocument();
	    Element nscontext = XMLUtils.createDSctx(doc, "ds", Constants.SignatureSpecNS);
	    // This takes the ds:Signature inside ProofOfPosession, and keeps it only when its first
	    // reference is to the PrototypeKeyBinding.
	    Element sigElement = (Element)XPathAPI.selectSingleNode(list, "ds:Signature", nscontext);
	    if (sigElement != null) {
		m_sig = new XMLSignature(sigElement, "#PrototypeKeyBinding");
		if (m_sig.getSignedInfo().item(0).getContentsBeforeTransformation().getSubNode()
		    != super.getFirstChildNode(e, "PrototypeKeyBinding")) {
		    m_sig = null;
		}
	    }
	}
    }
    
    /**
     * Sends the request and returns the parsed reply; each call builds a new document and a new
     * random binding Id, and signing also overwrites m_sig.
     */
    public XKMSRegisterResult call(String url) throws Exception {
	Service service = new Service();
	Call call = (Call) service.createCall();

	call.setTargetEndpointAddress(new URL(url));
	
	SOAPBodyElement[] input = new SOAPBodyElement[1];
	
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	Document doc = builder.newDocument();

	/*
	 * contruct request 
	 */
	Element root;
	root = super.getRequestRoot(doc, "RegisterRequest", url);
	doc.appendChild(root);

	if (m_respwith != null) {
	    super.appendStrArrayElement(doc, root, m_respwith, "RespondWith");
	}

	Element proto = doc.createElement("PrototypeKeyBinding");
	String regId = super.generateRandomId();
	// The signature reference #regId points at this random Id, so it must be set before signing.
	proto.setAttributeNS(null, "Id", regId);
	if (m_pubkey != null) {
	    Element ki = doc.createElement("KeyInfo");
	    super.appendKeyValue(doc, ki, m_pubkey);
	    proto.appendChild(ki);
	}
	if (m_keyusage != null) {
	    super.appendStrArrayElement(doc, proto, m_keyusage, "KeyUsage");
	}
	if (m_subject != null) {
	    Element x509sbj = doc.createElement("UseKeyWith");
	    x509sbj.setAttributeNS(null, "Application", "urn:ietf:rfc:2459");
	    x509sbj.setAttributeNS(null, "Identifier", m_subject);
	    proto.appendChild(x509sbj);
	}
	if (m_email != null) {
	    Element smime = doc.createElement("UseKeyWith");
	    smime.setAttributeNS(null, "Application", "urn:ietf:rfc:2633");
	    smime.setAttributeNS(null, "Identifier", m_email);
	    proto.appendChild(smime);
	}

	root.appendChild(proto);

	Element auth = doc.createElement("Authentication");
	root.appendChild(auth);
	if (m_nbauth != null) {
	    Element nbauth = doc.createElement("NotBoundAuthentication");
	    BASE64Encoder bs64 = new BASE64Encoder();
	    String nbauthval = bs64.encode(m_nbauth.getBytes());
	    nbauth.setAttributeNS(null, "Protocol", m_nbauth_protocol);
	    nbauth.setAttributeNS(null, "Value", nbauthval);
	    auth.appendChild(nbauth);
	}
	
	// ProofOfPosession is always added, but it holds a signature only when both the public and the
	// private key are set.
	Element pop = doc.createElement("ProofOfPosession");
	root.appendChild(pop);

	if (m_pubkey != null && m_prvkey != null) {
	    m_sig = new XMLSignature(doc, "#PrototypeKeyBinding", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1);
	    // The signature element goes into the document before the reference is added and signed,
	    // so the reference to the binding resolves within the same document.
	    pop.appendChild(m_sig.getElement());
	    Transforms transforms = new Transforms(doc);
	    // Canonicalization without comments is the only transform, so comment nodes inside the
	    // binding do not change the digest.
	    transforms.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);
	    
	    m_sig.addDocument("#" + regId,
			      transforms,
			      Constants.ALGO_ID_DIGEST_SHA1);
	    
	    // The algorithm is fixed to RSA-SHA1 above, so the private key must be an RSA key.
	    m_sig.sign(m_prvkey);
	}
	
	input[0] = new SOAPBodyElement(root);

	Vector elems = (Vector) call.invoke(input);
	// Only the first element of the SOAP reply body is used; an empty reply makes get throw.
	SOAPBodyElement elem = (SOAPBodyElement)(elems.get(0));
	Element resl = ((MessageElement)elem).getAsDOM();

	XKMSRegisterResult ret = new XKMSRegisterResult(resl);
	
	return ret;
    }

    public PublicKey getPublicKey() { return m_pubkey; }
    public String getSubject() { return m_subject; }
    public String getEmail() { return m_email; }
    public String[] getRespondWith() { return m_respwith; }
    public String[] getKeyUsage() { return m_keyusage; }
    public String getNotBoundAuth() { return m_nbauth; }
    public String getNotBoundAuthProtocol() { return m_nbauth_protocol; }

    /**
     * Stores the license key as the not-bound value and resets the protocol to the license-id URI,
     * unlike setNotBoundAuth, which keeps the current protocol.
     */
    public void setLicenseKey(String licenseKey) { 
	this.m_nbauth = licenseKey;
	this.m_nbauth_protocol = "urn:solvivo-licenseId";
    }

    public void setNotBoundAuth(String value) { this.m_nbauth = value; }
    public void setNotBoundAuthProtocol(String protocol) { this.m_nbauth_protocol = protocol; }
    public void setKeyPair(PublicKey pubkey, PrivateKey prvkey) {
	this.m_pubkey = pubkey;
	this.m_prvkey = prvkey;
    }

    /**
     * Returns false, not an error, when no signature of the PrototypeKeyBinding was parsed or no
     * public key is known.
     */
    public boolean verifySignature() throws Exception {
	boolean ret = false;
	if ((this.m_sig != null) && (this.m_pubkey != null)) {
	    ret = this.m_sig.checkSignatureValue(this.m_pubkey);
	}
	return ret;
    }
}
