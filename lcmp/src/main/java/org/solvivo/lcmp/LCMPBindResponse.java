/*
 * Decodes a bind reply. The result code and message come from LCMPResponse.parseBer, then any CA
 * certificates in a third [0] element are parsed as X.509.
 */
package org.solvivo.lcmp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERElement;

/**
 * Response to a bind. Layout is [1] { ENUMERATED result, OCTET STRING message, [0] { Certificate
 * ... } OPTIONAL }, the CA certificates for the client to verify with.
 */
public class LCMPBindResponse extends LCMPResponse
{
	/**
	 * Stays null when the reply has no [0] element, so callers must check before indexing.
	 */
	private Certificate[] m_cacerts = null;


	public Certificate[] getCACertificates()
	{
		return m_cacerts;
	}

	public static LCMPMessage parseBer(BERElement op) throws Exception
	{
		BERAny pOP = (BERAny)op;
		LCMPResponse rsp = (LCMPResponse)LCMPResponse.parseBer(op);
		LCMPBindResponse ret = new LCMPBindResponse();
		ret.m_rcode = rsp.m_rcode;
		ret.m_errMsg = rsp.m_errMsg;

		// process CA certificates
		if (pOP.size() < 3 || pOP.elementAt(2).getType() != 0xa0)
			return ret;
		BERAny certs = (BERAny)pOP.elementAt(2);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// Sized to the child count, so an empty [0] gives an empty array rather than null.
		ret.m_cacerts = new Certificate[certs.size()];
		for (int i = 0; i < certs.size(); i ++)
		{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			// Each child is written back to bytes because CertificateFactory reads an encoded
			// stream.
			certs.elementAt(i).write(bout);
			ret.m_cacerts[i] = cf.generateCertificate(new ByteArrayInputStream(bout.toByteArray()));
		}

		return ret;
	}
}
