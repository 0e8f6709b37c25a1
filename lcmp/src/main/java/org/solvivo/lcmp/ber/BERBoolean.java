package org.solvivo.lcmp.ber;

/**
 * BER BOOLEAN (0x01), written as 0xff or 0x00.
 */
public class BERBoolean extends BERElement
{
	public BERBoolean()
	{
		this(false);
	}

	public BERBoolean(boolean value)
	{
		m_tag = 0x01;
		setValue(value);
	}

	public void setValue(boolean value)
	{
		// DER requires 0xff for true.
		m_value = new byte[] { (byte)(value ? 0xff : 0x00) };
	}

	// any non-zero octet is true
	public boolean getValue()
	{
		// An empty content reads as false rather than throwing.
		return m_value.length > 0 && m_value[0] != 0;
	}
}
