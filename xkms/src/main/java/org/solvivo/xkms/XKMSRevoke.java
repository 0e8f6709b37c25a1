/*
 * Builds, sends and reads XKMS revoke requests that name the key by a KeyName, an X.509
 * certificate, or both. A client creates it from a key name or a certificate and calls call(url).
 * call writes a RevokeKeyBinding with KeyInfo and Status plus an Authentication element, sends it
 * through Axis and parses the reply into an XKMSRevokeResult. A service instead builds it from the
 * received Element.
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
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

import sun.misc.BASE64Encoder;

public class XKMSRevoke extends XKMSMessage {
    private String m_keyname = null;
    private X509Certificate m_cert = null;
    /**
     * Starts as Indeterminate, so requests built from the key-name or certificate constructors
     * send StatusValue Indeterminate; a parsed StatusValue attribute replaces it.
     */
    private String m_status = "Indeterminate";
    private String m_nbauth = null;
    private String m_nbauth_protocol = "urn:solvivo-licenseId";

    public XKMSRevoke(String keyName) {
	super();
	m_keyname = keyName;
    }

    public XKMSRevoke(X509Certificate cert) {
	super();
	m_cert = cert;
    }

    public XKMSRevoke(Element e) throws Exception {
	super();
	super.parse(e);
	
	Node list = super.getFirstChildNode(e, "RevokeKeyBinding");
	if (list != null) {
	    Node kinfo = super.getFirstChildNode(list, "KeyInfo");
	    if (kinfo != null) {
		Node kname = super.getFirstChildNode(kinfo, "KeyName");
		if (kname != null && kname.getFirstChild() != null) {
		    // An empty KeyName element has no child text node and is left out.
		    Node n1 = kname.getFirstChild();
		    m_keyname = n1.getNodeValue();
		}
		// Only the first certificate of the X509Data is kept; any further certificates of a chain
		// are not stored.
		Node x509data = super.getFirstChildNode(kinfo, "X509Data");
		if (x509data != null) {
		    X509Certificate[] certs = super.parseX509Data((Element)x509data);
		    if (certs != null) {
			m_cert = certs[0];
		    }
		}
	    }
	    Node status = super.getFirstChildNode(list, "Status");
	    if (status != null) {
		NamedNodeMap attributes = ((Element)status).getAttributes();
		Node item =  attributes.getNamedItem("StatusValue");
		if (item != null) {
		    m_status = item.getNodeValue();
		}
	    }
	}
    }

    /**
     * Each call builds a fresh document; KeyInfo is always written and stays empty when neither a
     * key name nor a certificate is set.
     */
    public XKMSRevokeResult call(String url) throws Exception {
	Service service = new Service();
	Call call = (Call)service.createCall();

	call.setTargetEndpointAddress(new URL(url));

	SOAPBodyElement[] input = new SOAPBodyElement[1];
	
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	Document doc = builder.newDocument();

	Element root;
	root = super.getRequestRoot(doc, "RevokeRequest", url);

	Element bind = doc.createElement("RevokeKeyBinding");
	// build KeyInfo
	Element keyinfo = doc.createElement("KeyInfo");
	if (m_keyname != null) {
	    Element keyname = doc.createElement("KeyName");
	    keyname.appendChild(doc.createTextNode(m_keyname));
	    keyinfo.appendChild(keyname);
	}
	if (m_cert != null) {
	    // appendX509Data takes an array, so the single certificate is wrapped in a one-element
	    // array.
	    X509Certificate[] certs = new X509Certificate[1];
	    certs[0] = m_cert;
	    super.appendX509Data(doc, keyinfo, certs);
	}
	bind.appendChild(keyinfo);

	// build Status
	if (m_status != null) {
	    Element status = doc.createElement("Status");
	    status.setAttributeNS(null, "StatusValue", m_status);
	    bind.appendChild(status);
	}
	
	root.appendChild(bind);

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
	input[0] = new SOAPBodyElement(root);

	Vector elems = (Vector) call.invoke(input);
	// Only the first element of the SOAP reply body is parsed into the result.
	SOAPBodyElement elem = (SOAPBodyElement)(elems.get(0));
	Element resl = ((MessageElement)elem).getAsDOM();

	XKMSRevokeResult ret = new XKMSRevokeResult(resl);
	return ret;
    }
    public String getKeyName() { return m_keyname; }
    public X509Certificate getX509Cert() { return m_cert; }
}
