package org.solvivo.lcmp;

import java.io.IOException;
import java.io.OutputStream;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BEREnumerated;
import org.solvivo.lcmp.ber.BEROctetString;

/**
 * LCMPCrl asks for the CRL of a CRL profile.
 * Layout is [13] { OCTET STRING profile, ENUMERATED operation (0 issue, 1 export) }.
 */
public class LCMPCrl extends LCMPMessage
{
	private String m_profile = "";
	private int m_op = 0;


	/**
	 * The operation is stored and sent as given, without a range check.
	 */
	public LCMPCrl(String profileName, int operation)
	{
		m_type = LCMPMessage.CRL_REQUEST;
		m_profile = profileName;
		m_op = operation;
	}

	public BERElement getReqBer() throws IOException
	{
		BERAny ret = new BERAny();

		// CRL_REQUEST (13), constructed.
		ret.setTag(0xad);
		ret.addElement(new BEROctetString(m_profile));
		ret.addElement(new BEREnumerated(m_op));

		return ret;
	}

	public void send(OutputStream os) throws IOException
	{
		// getBer wraps the operation with the message ID and any controls before it is written.
		BERElement ber = getBer(getReqBer());
		ber.write(os);
	}
}
