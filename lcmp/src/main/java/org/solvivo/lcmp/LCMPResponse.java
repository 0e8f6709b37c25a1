/*
 * Base response holding the result code and error text, which subclass parsers fill from positions
 * 0 and 1. This parseBer reads only those two elements.
 */
package org.solvivo.lcmp;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BEREnumerated;
import org.solvivo.lcmp.ber.BEROctetString;

public class LCMPResponse extends LCMPMessage
{
	protected int m_rcode = 0;
	/**
	 * Stays empty when the octet string returns null bytes; otherwise it holds the bytes decoded
	 * as UTF-8.
	 */
	protected String m_errMsg = "";


	public String getErrorMessage()
	{
		return m_errMsg;
	}

	public int getResultCode()
	{
		return m_rcode;
	}

	public static LCMPMessage parseBer(BERElement op) throws Exception
	{
		byte[] msgBytes = null;
		BERAny pOP = (BERAny)op;
		LCMPResponse ret = new LCMPResponse();
		// process result code
		ret.m_rcode = ((BEREnumerated)pOP.elementAt(0)).getValue();
		// process error message
		if ((msgBytes = ((BEROctetString)pOP.elementAt(1)).getValue()) != null)
			ret.m_errMsg = new String(msgBytes, "UTF-8");

		return ret;
	}
}
