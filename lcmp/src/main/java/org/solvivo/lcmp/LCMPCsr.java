package org.solvivo.lcmp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BEREnumerated;
import org.solvivo.lcmp.ber.BERInteger;
import org.solvivo.lcmp.pkcs.PKCS10CSR;

/**
 * LCMPCsr is used for the certificate signing requests kept by the CA.
 * Layout is [11] { ENUMERATED operation (0 post, 1 export, 2 delete, 3 issue, 4 reject), INTEGER
 * acceptID, [0] INTEGER serial OPTIONAL, [1] { CertificationRequest } OPTIONAL, [2] profile
 * OPTIONAL, [3] INTEGER reason OPTIONAL }.
 */
public class LCMPCsr extends LCMPMessage
{
	private int m_acceptID = 0;
	private int m_snum = 0;
	private int m_op = 0;
	private PKCS10CSR m_csr = null;
	private String m_profile = null;
	private int m_reason = -1;


	/**
	 * Optional parts are left out when serialNum is not positive, csr or profileName is null, or
	 * reason is negative. So the default reason of -1 sends nothing, while 0 is sent.
	 */
	public LCMPCsr(int acceptID, int serialNum, int operation, PKCS10CSR csr, String profileName,
		int reason)
	{
		m_type = LCMPMessage.CSR_REQUEST;
		m_acceptID = acceptID;
		m_snum = serialNum;
		m_op = operation;
		m_csr = csr;
		m_profile = profileName;
		m_reason = reason;
	}

	public BERElement getReqBer() throws IOException
	{
		BERAny ret = new BERAny();

		// CSR_REQUEST (11), constructed.
		ret.setTag(0xab);
		ret.addElement(new BEREnumerated(m_op));
		ret.addElement(new BERInteger(m_acceptID));
		// The serial number names the certificate a posted request updates.
		if (m_snum > 0)
			ret.addElement(new BERAny(0x00, m_snum));
		if (m_csr != null)
		{
			// getElement reports the number of bytes it read in length[0], which is not used here.
			int[] length = new int[1];
			BERAny csr = new BERAny();
			// The encoded CSR is parsed back into an element so it can be wrapped in explicit tag
			// [1].
			csr.setExplicit(1, BERElement.getElement(
				new ByteArrayInputStream(m_csr.getEncoded()), length));
			ret.addElement(csr);
		}
		if (m_profile != null)
			ret.addElement(new BERAny(0x02, m_profile));
		if (m_reason >= 0)
			ret.addElement(new BERAny(0x03, m_reason));

		return ret;
	}

	public void send(OutputStream os) throws IOException
	{
		BERElement ber = getBer(getReqBer());
		ber.write(os);
	}
}
