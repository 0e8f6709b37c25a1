package org.solvivo.lcmp;

import java.io.IOException;
import java.io.OutputStream;
import java.security.PrivateKey;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BEREnumerated;
import org.solvivo.lcmp.ber.BERInteger;

/**
 * LCMPCert is used for operations on an issued certificate and its private key.
 * Layout is [9] { INTEGER serial, ENUMERATED operation, [0] INTEGER reason OPTIONAL, [1] private
 * key (PKCS#8) OPTIONAL, [2] key password OPTIONAL }. Operations: 0 update, 1 revoke, 2 unrevoke,
 * 3 export, 4 key import, 5 key export, 6 key delete.
 */
public class LCMPCert extends LCMPMessage
{
	private int m_snum = 0;
	private int m_op = 3;
	private int m_reason = -1;
	private PrivateKey m_key = null;
	private String m_keypasswd = null;


	/**
	 * reason, key and keypasswd are optional. A negative reason, a null key or a null password
	 * each leave that field out.
	 */
	public LCMPCert(int serialNum, int operation, int reason, PrivateKey key, String keypasswd)
	{
		m_type = LCMPMessage.CERT_REQUEST;
		m_snum = serialNum;
		m_op = operation;
		m_reason = reason;
		m_key = key;
		m_keypasswd = keypasswd;
	}

	public BERElement getReqBer() throws IOException
	{
		BERAny ret = new BERAny();

		// CERT_REQUEST (9), constructed.
		ret.setTag(0xa9);
		// Serial and operation are always sent. The optional [0], [1] and [2] follow in that
		// order.
		ret.addElement(new BERInteger(m_snum));
		ret.addElement(new BEREnumerated(m_op));
		// A negative reason, as the non-revoke forms pass, is left out.
		if (m_reason >= 0)
			ret.addElement(new BERAny(0x00, m_reason));
		// The key is sent as its getEncoded bytes, which the layout above takes as PKCS#8.
		if (m_key != null)
			ret.addElement(new BERAny(0x01, m_key.getEncoded()));
		// Only null leaves the password out. An empty string is still sent.
		if (m_keypasswd != null)
			ret.addElement(new BERAny(0x02, m_keypasswd));

		return ret;
	}

	public void send(OutputStream os) throws IOException
	{
		BERElement ber = getBer(getReqBer());
		ber.write(os);
	}
}
