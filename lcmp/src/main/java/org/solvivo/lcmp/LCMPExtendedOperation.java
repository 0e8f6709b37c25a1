/*
 * Builds an extended request that carries an OID string and an optional value, and writes it
 * framed as a full message by getBer.
 */
package org.solvivo.lcmp;

import java.io.IOException;
import java.io.OutputStream;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERElement;

/*
 *	LCMPExtendedOperation
 */

public class LCMPExtendedOperation extends LCMPMessage
{
	private String m_oid = "";
	private byte[] m_val = new byte[0];


	public LCMPExtendedOperation(String oid, byte[] value)
	{
		setValue(oid, value);
		m_type = LCMPMessage.EXTENDED_REQUEST;
	}

	public String getID()
	{
		return m_oid;
	}

	public byte[] getValue()
	{
		return m_val;
	}

	public BERElement getReqBer() throws IOException
	{
		BERAny ret = new BERAny();

		// 0xb1 is 0xa0 with 0x11 in the low five bits, and 0x11 is the EXTENDED_REQUEST code.
		ret.setTag(0xb1);
		ret.addElement(new BERAny(0x00, m_oid));
		// A null value, possible through setValue, leaves only the OID element in the request.
		if (m_val != null)
			ret.addElement(new BERAny(0x01, m_val));


		return ret;
	}

	public void send(OutputStream os) throws IOException
	{
		BERElement ber = getBer(getReqBer());
		ber.write(os);
	}

	public void setValue(String oid, byte[] val)
	{
		m_oid = oid;
		m_val = val;
	}
}
