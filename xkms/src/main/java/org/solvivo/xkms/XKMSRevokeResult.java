/*
 * Represents a revoke reply that holds no fields of its own. The Element constructor only runs the
 * inherited parse, and getResponse builds a detached RevokeResult root from the request's service
 * and id with the given major and minor values.
 */
package org.solvivo.xkms;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XKMSRevokeResult extends XKMSMessage {
    public XKMSRevokeResult() {
    }

    public XKMSRevokeResult(Element e) throws Exception {
	super();
	super.parse(e);
    }

    public Element getResponse(XKMSRevoke req,
			       String major,
			       String minor) throws Exception {
	DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
	Document doc = builder.newDocument();

	Element root;
	root = super.getResponseRoot(doc, 
				     "RevokeResult",
				     req.getService(),
				     req.getId(),
				     major,
				     minor);
	return root;
    }
}
