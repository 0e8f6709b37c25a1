/*
 * Decodes a list response into a result code and error text. When a third element tagged 0xa0 is
 * present, it also builds an array of CertStatus entries, parsed one per child element.
 */
package org.solvivo.lcmp;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BEREnumerated;
import org.solvivo.lcmp.ber.BEROctetString;
import org.solvivo.lcmp.util.CertStatus;

public class LCMPListResponse extends LCMPResponse
{
	private CertStatus[] m_certstat = null;


	public CertStatus[] getCertStatus()
	{
		return m_certstat;
	}

	public static LCMPMessage parseBer(BERElement op) throws Exception
	{
		BERAny rsp = null;
		BERAny pOP = (BERAny)op;
		byte[] msgBytes = null;
		LCMPListResponse ret = new LCMPListResponse();

		// process result code
		ret.m_rcode = ((BEREnumerated)pOP.elementAt(0)).getValue();

		// process error message
		if ((msgBytes = ((BEROctetString)pOP.elementAt(1)).getValue()) != null)
			ret.m_errMsg = new String(msgBytes, "UTF-8");

		// process certificate status list
		if (pOP.size() < 3)
			return ret;
		rsp = (BERAny)pOP.elementAt(2);
		int tp = rsp.getType();
		if (tp == 0xa0)
		{
			// The array is sized by the child count. An empty 0xa0 element yields an empty array,
			// while a missing one leaves getCertStatus returning null.
			ret.m_certstat = new CertStatus[rsp.size()];
			for (int j = 0; j < rsp.size(); j ++)
			{
				BERElement ber = rsp.elementAt(j);
				ret.m_certstat[j] = CertStatus.parseBer(ber);
			}
		}

		return ret;
	}
}
