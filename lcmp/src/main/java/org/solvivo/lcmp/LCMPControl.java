package org.solvivo.lcmp;

import java.io.IOException;

import org.solvivo.lcmp.ber.BERBoolean;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BEROctetString;
import org.solvivo.lcmp.ber.BERSequence;

/**
 * A control sent with a request or returned with a response.
 * Wire layout is SEQUENCE { OCTET STRING oid, BOOLEAN critical OPTIONAL, OCTET STRING value
 * OPTIONAL }.
 */
public class LCMPControl
{
	private String m_oid = "";
	private boolean m_critical = false;
	private byte[] m_val = null;


	public BERElement getBer() throws IOException
	{
		BERSequence ret = new BERSequence();
		ret.addElement(new BEROctetString(m_oid));
		// The BOOLEAN is written only when true, and parseBer reads a missing one as false.
		if (m_critical)
			ret.addElement(new BERBoolean(true));
		if (m_val != null)
			ret.addElement(new BEROctetString(m_val));
		return ret;
	}

	public static LCMPControl parseBer(BERSequence ctl) throws Exception
	{
		LCMPControl ret = new LCMPControl();
		// The OID is always the first element. Later elements are told apart by type: anything
		// that is not a BOOLEAN is taken as the value.
		ret.m_oid = new String(((BEROctetString)ctl.elementAt(0)).getValue(), "UTF-8");
		for (int i = 1; i < ctl.size(); i++)
		{
			if (ctl.elementAt(i) instanceof BERBoolean)
				ret.m_critical = ((BERBoolean)ctl.elementAt(i)).getValue();
			else
				ret.m_val = ((BEROctetString)ctl.elementAt(i)).getValue();
		}
		return ret;
	}
}
