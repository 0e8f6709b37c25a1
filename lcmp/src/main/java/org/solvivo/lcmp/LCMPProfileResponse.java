/*
 * Decodes a profile response: the result code and error text at fixed positions, then optional
 * profile contents (0xa0), extension (0xa1) and profile-name list (0xa2), checked in that order.
 * An index moves past each part found, so any part may be absent without shifting the tests for
 * the rest.
 */
package org.solvivo.lcmp;

import java.security.cert.X509Extension;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BEREnumerated;
import org.solvivo.lcmp.ber.BEROctetString;
import org.solvivo.lcmp.util.ProfContents;

public class LCMPProfileResponse extends LCMPResponse
{
	private String[] m_plist = null;
	private ProfContents m_contents = null;
	private LCMPX509Extension m_exts = null;


	public String[] getProfileList()
	{
		return m_plist;
	}

	public ProfContents getProfileContents()
	{
		return m_contents;
	}

	public X509Extension getProfileExtension()
	{
		// Creates an empty extension on the first call when the response carried none, so this
		// method does not return null.
		if (m_exts == null)
			m_exts = new LCMPX509Extension();
		return m_exts;
	}

	public static LCMPMessage parseBer(BERElement op) throws Exception
	{
		BERAny rsp = null;
		BERAny pOP = (BERAny)op;
		byte[] msgBytes = null;
		LCMPProfileResponse ret = new LCMPProfileResponse();

		// process result code
		ret.m_rcode = ((BEREnumerated)pOP.elementAt(0)).getValue();

		// process error message
		if ((msgBytes = ((BEROctetString)pOP.elementAt(1)).getValue()) != null)
			ret.m_errMsg = new String(msgBytes, "UTF-8");

		// process profile content
		int i = 2;
		if (pOP.size() < i + 1)
			return ret;
		int tp = ((BERAny)pOP.elementAt(i)).getType();
		if (tp == 0xa0)
		{
			ret.m_contents = ProfContents.parseBer(pOP.elementAt(i));
			i ++;
		}

		// process profile extension
		if (pOP.size() < i + 1)
			return ret;
		tp = ((BERAny)pOP.elementAt(i)).getType();
		if (tp == 0xa1)
		{
			ret.m_exts = LCMPX509Extension.parseBer(pOP.elementAt(i));
			i ++;
		}

		// process profile list
		if (pOP.size() < i + 1)
			return ret;
		tp = ((BERAny)pOP.elementAt(i)).getType();
		if (tp == 0xa2)
		{
			rsp = (BERAny)pOP.elementAt(i);
			ret.m_plist = new String[rsp.size()];
			for (int j = 0; j < rsp.size(); j ++)
				ret.m_plist[j] = new String(((BEROctetString)rsp.elementAt(j)).getValue());
		}

		return ret;
	}
}
