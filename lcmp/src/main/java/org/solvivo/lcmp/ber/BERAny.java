package org.solvivo.lcmp.ber;

import java.nio.charset.StandardCharsets;

/**
 * BER element of any other tag (context, application, private or an unmapped universal type),
 * holding either a primitive value or children.
 */
public class BERAny extends BERStructured
{
	public BERAny()
	{
	}

	/**
	 * Context-specific primitive [tag] holding the string's UTF-8 bytes.
	 */
	public BERAny(int tag, String value)
	{
		setImplicit(tag, value);
	}

	public BERAny(int tag, byte[] value)
	{
		setImplicit(tag, value);
	}

	public BERAny(int tag, int value)
	{
		setImplicit(tag, value);
	}

	/**
	 * Context-specific primitive [tag] with BIT STRING content: the unused-bit count, then the
	 * first nbits bits of bits.
	 */
	public BERAny(int tag, byte[] bits, int nbits)
	{
		setImplicit(tag, BERBitString.toContents(bits, nbits));
	}

	public void setImplicit(int tag, boolean value)
	{
		setImplicit(tag, new byte[] { (byte)(value ? 0xff : 0x00) });
	}

	public void setImplicit(int tag, int value)
	{
		setImplicit(tag, BERInteger.toBytes(value));
	}

	public void setImplicit(int tag, String value)
	{
		setImplicit(tag, value.getBytes(StandardCharsets.UTF_8));
	}

	public void setImplicit(int tag, byte[] value)
	{
		// Context-specific primitive tag, so tag 5 gives 0x85. Tags must stay within 0..30 to fit
		// this single octet.
		m_tag = 0x80 | tag;
		m_value = value;
		// Children are cleared because getContents prefers them over m_value.
		removeAllElements();
	}

	/**
	 * Constructed [tag] with e as its first child; children added after it are kept.
	 */
	public void setExplicit(int tag, BERElement e)
	{
		// 0xa0 | tag marks a constructed context tag, so tag 1 gives 0xa1. m_value is emptied
		// because the children supply the content.
		m_tag = 0xa0 | tag;
		m_value = new byte[0];
		if (size() > 0)
			m_elems.setElementAt(e, 0);
		else
			addElement(e);
	}

	/**
	 * With children the content is their encodings, whatever the tag octet says.
	 */
	protected byte[] getContents()
	{
		return (size() > 0) ? super.getContents() : m_value;
	}

	public byte[] getBytes()
	{
		return getContents();
	}

	public String getString()
	{
		// Decodes as UTF-8 whether the content is m_value or the children's encodings.
		return new String(getContents(), StandardCharsets.UTF_8);
	}

	public int getInteger()
	{
		return BERInteger.toInt(getContents());
	}

	public String getOIDString()
	{
		return BERObjectId.toOIDString(getContents());
	}
}
