package org.solvivo.lcmp;

import java.io.IOException;
import java.io.OutputStream;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BEREnumerated;
import org.solvivo.lcmp.ber.BERInteger;
import org.solvivo.lcmp.ber.BEROctetString;

/**
 * LCMPBind is used for bind and unbind.
 * Bind layout is [0] { INTEGER version, OCTET STRING caName, ENUMERATED authMode (0 simple,
 * 1 X.509), OCTET STRING userName, [0] password OPTIONAL }. Unbind is an empty [2] with no
 * answer.
 */
public class LCMPBind extends LCMPMessage
{
	private int m_version = 2;
	private String m_caname = "";
	private String m_username = "";
	private byte[] m_passwd = null;
	private int m_authmode = 1;


	/**
	 * This form sends an empty user name and no password. unbind builds its message with it and
	 * authmode -1.
	 */
	public LCMPBind(int version, String caname, int authmode)
	{
		this(version, caname, "", null, authmode);
	}

	public LCMPBind(int version, String caname, String username, byte[] passwd, int authmode)
	{
		m_type = LCMPMessage.BIND_REQUEST;
		m_version = version;
		m_caname = caname;
		// A null user name becomes "" so the user name field is always encoded.
		m_username = (username != null)?username:"";
		m_passwd = passwd;
		m_authmode = authmode;
	}

	public BERElement getReqBer() throws IOException
	{
		BERAny ret = new BERAny();

		// BIND_REQUEST (0), constructed.
		ret.setTag(0xa0);
		// The elements are added in the order of the layout above, and that order must be kept.
		ret.addElement(new BERInteger(m_version));
		ret.addElement(new BEROctetString(m_caname));
		ret.addElement(new BEREnumerated(m_authmode));
		ret.addElement(new BEROctetString(m_username));
		// The password goes only with simple authentication.
		if (m_passwd != null)
			ret.addElement(new BERAny(0x00, m_passwd));

		return ret;
	}

	/**
	 * None of the values set in the constructor are used here.
	 */
	public BERElement getUbBer() throws IOException
	{
		// UNBIND_REQUEST (2) carries nothing.
		return (BERElement)new BERAny(LCMPMessage.UNBIND_REQUEST, new byte[0]);
	}

	/**
	 * send always encodes the bind request. The unbind encoding is written by its caller instead.
	 */
	public void send(OutputStream os) throws IOException
	{
		BERElement ber = getBer(getReqBer());
		ber.write(os);
	}
}
