/*
 * Decodes a CSR response operation into a result code, error text, accept ID, an optional serial
 * number and an optional PKCS#10 request. Positions 0 to 2 are fixed. After them an index moves
 * only past elements that are present, so without a serial number the CSR sits at position 3.
 */
package org.solvivo.lcmp;

import java.io.ByteArrayOutputStream;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BEREnumerated;
import org.solvivo.lcmp.ber.BERInteger;
import org.solvivo.lcmp.ber.BEROctetString;
import org.solvivo.lcmp.ber.BERSequence;
import org.solvivo.lcmp.pkcs.PKCS10CSR;

public class LCMPCsrResponse extends LCMPResponse
{
	private int m_acceptID = 0;
	private int m_snum = 0;
	private PKCS10CSR m_csr = null;

	public PKCS10CSR getCSR()
	{
		return m_csr;
	}

	public int getAcceptID()
	{
		return m_acceptID;
	}

	public int getSerialNumber()
	{
		return m_snum;
	}

	public static LCMPMessage parseBer(BERElement op) throws Exception
	{
		BERAny pOP = (BERAny)op;
		byte[] msgBytes = null;
		LCMPCsrResponse ret = new LCMPCsrResponse();

		// process result code
		ret.m_rcode = ((BEREnumerated)pOP.elementAt(0)).getValue();

		// process error message
		if ((msgBytes = ((BEROctetString)pOP.elementAt(1)).getValue()) != null)
			ret.m_errMsg = new String(msgBytes, "UTF-8");

		// process accept ID
		ret.m_acceptID = ((BERInteger)pOP.elementAt(2)).getValue();

		// process serial number
		int i = 3;
		// With fewer than four elements, the serial number and the CSR keep their defaults of 0
		// and null.
		if (pOP.size() < i + 1)
			return ret;
		int tp = pOP.elementAt(i).getType();
		if (tp == 0x02)
		{
			ret.m_snum = ((BERInteger)pOP.elementAt(i)).getValue();
			i ++;
		}

		// process csr
		if (pOP.size() < i + 1)
			return ret;
		tp = pOP.elementAt(i).getType();
		if (tp == 0xa0)
		{
			// The sequence inside the 0xa0 wrapper is re-encoded to bytes, which the PKCS10CSR
			// constructor then parses.
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			BERAny bexp = (BERAny)pOP.elementAt(i);
			BERSequence bcsr = (BERSequence)bexp.elementAt(0);
			bcsr.write(bout);
			byte[] buf = bout.toByteArray();
			ret.m_csr = new PKCS10CSR(buf);
		}

		return ret;
	}
}
