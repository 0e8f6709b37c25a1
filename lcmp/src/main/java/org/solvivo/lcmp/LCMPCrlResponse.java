/*
 * Decodes a CRL reply. The result code and message come from LCMPResponse.parseBer, and the first
 * child of an optional third [0] element is parsed as an X.509 CRL.
 */
package org.solvivo.lcmp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.cert.CRL;
import java.security.cert.CertificateFactory;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERElement;

/**
 * Response to a CRL request. Layout is [14] { ENUMERATED result, OCTET STRING message,
 * [0] { CertificateList } OPTIONAL }.
 */
public class LCMPCrlResponse extends LCMPResponse
{
	/**
	 * Stays null when the reply has no [0] element.
	 */
	private CRL m_crl = null;


	public CRL getCRL()
	{
		return m_crl;
	}

	public static LCMPMessage parseBer(BERElement op) throws Exception
	{
		BERAny pOP = (BERAny)op;
		LCMPResponse rsp = (LCMPResponse)LCMPResponse.parseBer(op);
		LCMPCrlResponse ret = new LCMPCrlResponse();
		ret.m_rcode = rsp.m_rcode;
		ret.m_errMsg = rsp.m_errMsg;

		// process CRL
		if (pOP.size() < 3 || pOP.elementAt(2).getType() != 0xa0)
			return ret;
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		((BERAny)pOP.elementAt(2)).elementAt(0).write(bout);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// A malformed CRL raises CRLException, which parseBer passes on.
		ret.m_crl = cf.generateCRL(new ByteArrayInputStream(bout.toByteArray()));

		return ret;
	}
}
