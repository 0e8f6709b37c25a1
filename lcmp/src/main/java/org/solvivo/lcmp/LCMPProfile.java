/*
 * Builds a profile request that names a profile and one operation code, and serializes it under
 * tag 0xa7 framed by getBer. The operation decides the second element. View, delete,
 * view-extension and list send an empty element tagged with the code itself. Add and modify
 * profile delegate to ProfContents, and extension changes delegate to LCMPX509Extension.
 */
package org.solvivo.lcmp;

import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.X509Extension;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BEROctetString;
import org.solvivo.lcmp.util.ProfContents;

public class LCMPProfile extends LCMPMessage
{
	public static final int VIEW_PROFILE = 0x00;
	public static final int ADD_PROFILE = 0x01;
	public static final int DELETE_PROFILE = 0x02;
	public static final int MODIFY_PROFILE = 0x03;
	public static final int VIEW_EXTENSION = 0x04;
	public static final int ADD_EXTENSION = 0x05;
	public static final int DELETE_EXTENSION = 0x06;
	public static final int UPDATE_EXTENSION = 0x07;
	public static final int PROFILE_LIST = 0x08;

	/**
	 * This name is used whenever setValue receives null. The no-argument constructor replaces it
	 * with "*".
	 */
	private String m_profile = "SMIME user";
	private int m_op = -1;
	private ProfContents m_contents = null;
	private LCMPX509Extension m_exts = null;


	public LCMPProfile()
	{
		m_type = LCMPMessage.PROF_REQUEST;
		m_profile = "*";
		m_op = LCMPProfile.PROFILE_LIST;
	}

	public LCMPProfile(String profilename, int operation, ProfContents contents,
		X509Extension exts)
	{
		m_type = LCMPMessage.PROF_REQUEST;
		setValue(profilename, operation, contents, exts);
	}

	public BERElement getReqBer() throws IOException
	{
		BERAny ret = new BERAny();

		ret.setTag(0xa7);
		ret.addElement(new BEROctetString(m_profile));
		// An operation code matching no case, such as the default -1, adds nothing after the
		// profile name.
		switch(m_op)
		{
			case LCMPProfile.VIEW_PROFILE:
			case LCMPProfile.DELETE_PROFILE:
			case LCMPProfile.VIEW_EXTENSION:
			case LCMPProfile.PROFILE_LIST:
				ret.addElement(new BERAny(m_op, ""));
				break;
			case LCMPProfile.ADD_PROFILE:
			case LCMPProfile.MODIFY_PROFILE:
				// ADD_PROFILE and MODIFY_PROFILE need non-null contents, and the extension cases
				// below need a non-null extension; otherwise getReqBer throws a
				// NullPointerException.
				BERElement cont = m_contents.getBer(m_op);
				ret.addElement(cont);
				break;
			case LCMPProfile.ADD_EXTENSION:
			case LCMPProfile.UPDATE_EXTENSION:
				cont = m_exts.getBer(m_op);
				ret.addElement(cont);
				break;
			case LCMPProfile.DELETE_EXTENSION:
				cont = m_exts.getDelBer();
				ret.addElement(cont);
				break;
		}

		return ret;
	}

	public void send(OutputStream os) throws IOException
	{
		BERElement ber = getBer(getReqBer());
		ber.write(os);
	}

	public void setValue(String profilename, int operation, ProfContents contents,
		X509Extension exts)
	{
		m_profile = (profilename != null)?profilename:"SMIME user";
		m_op = operation;
		m_contents = contents;
		// The cast accepts only an LCMPX509Extension or null. Any other X509Extension
		// implementation throws a ClassCastException.
		m_exts = (LCMPX509Extension)exts;
	}
}
