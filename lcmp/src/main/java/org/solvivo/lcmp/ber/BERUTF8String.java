/*
 * Tags the UTF-8 content of BERStrings as UTF8String 0x0c, set after the base constructor.
 */
package org.solvivo.lcmp.ber;

/**
 * BER UTF8String (0x0c).
 */
public class BERUTF8String extends BERStrings
{
	public BERUTF8String()
	{
		m_tag = 0x0c;
	}

	public BERUTF8String(String value)
	{
		super(value);
		m_tag = 0x0c;
	}
}
