/*
 * Decodes an extended response: the result code and error text at fixed positions, then an
 * optional OID tagged 0x80 and an optional value tagged 0x81, in that order.
 */
package org.solvivo.lcmp;

import java.io.IOException;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BEREnumerated;
import org.solvivo.lcmp.ber.BEROctetString;

public class LCMPExtendedResponse extends LCMPResponse
{
	private String m_oid = "";
	private byte[] m_val = new byte[0];


	public String getID()
	{
		return m_oid;
	}

	public byte[] getValue()
	{
		return m_val;
	}

	public static LCMPMessage parseBer(BERElement op) throws IOException
	{
		BERAny rsp = null;
		BERAny pOP = (BERAny)op;
		byte[] msgBytes = null;
		LCMPExtendedResponse ret = new LCMPExtendedResponse();

		// process result code
		ret.m_rcode = ((BEREnumerated)pOP.elementAt(0)).getValue();

		// process error message
		if ((msgBytes = ((BEROctetString)pOP.elementAt(1)).getValue()) != null)
			ret.m_errMsg = new String(msgBytes, "UTF-8");

		// process response OID and value
		int i = 2;
		if (pOP.size() < i + 1)
			return ret;
		rsp = (BERAny)pOP.elementAt(i);
		int tp = rsp.getType();
		// When the OID is present, the index advances and the next element is loaded. The value
		// test below then sees the element after the OID, or position 2 itself when there is no
		// OID.
		if (tp == 0x80)
		{
			ret.m_oid = rsp.getString();
			i ++;
			if (pOP.size() < i + 1)
				return ret;
			rsp = (BERAny)pOP.elementAt(i);
			tp = rsp.getType();
		}
		if (tp == 0x81)
		{
			ret.m_val = rsp.getBytes();
		}

		return ret;
	}
}
