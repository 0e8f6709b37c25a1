/*
 * Builds a list request for a profile, optionally narrowed by a serial number and a subject query,
 * and writes it framed by getBer.
 */
package org.solvivo.lcmp;

import java.io.IOException;
import java.io.OutputStream;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BERInteger;
import org.solvivo.lcmp.ber.BEROctetString;
import org.solvivo.lcmp.ber.BERUTF8String;

/*
 *	LCMPList
 */

public class LCMPList extends LCMPMessage
{
	private String m_profile = "";
	private int m_snum = 0;
	private String m_sbjquery = null;


	public LCMPList(String profileName, int serialNum)
	{
		m_type = LCMPMessage.LIST_REQUEST;
		m_profile = profileName;
		m_snum = serialNum;
	}

	public LCMPList(String profileName, int serialNum, String query)
	{
		m_type = LCMPMessage.LIST_REQUEST;
		m_profile = profileName;
		m_snum = serialNum;
		m_sbjquery = query;
	}

	public BERElement getReqBer() throws IOException
	{
		BERAny ret = new BERAny();

		// 0x85 carries the LIST_REQUEST code 0x05 in its low five bits.
		ret.setTag(0x85);
		ret.addElement(new BEROctetString(m_profile));
		// Serial numbers of 0 or below are omitted, so a value of 0 sends only the profile name
		// plus the query if one is set. The query is omitted while it is null.
		if (m_snum > 0)
			ret.addElement(new BERInteger(m_snum));
		if (m_sbjquery != null)
			ret.addElement(new BERUTF8String(m_sbjquery));

		return ret;
	}

	public void send(OutputStream os) throws IOException
	{
		BERElement ber = getBer(getReqBer());
		ber.write(os);
	}

	public void setProfileName(String profName)
	{
		m_profile = profName;
	}

	public void setSerialNumber(int serialNum)
	{
		m_snum = serialNum;
	}

	public void setSubjectQuery(String query)
	{
		m_sbjquery = query;
	}
}
