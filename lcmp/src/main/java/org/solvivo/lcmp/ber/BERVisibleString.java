/*
 * Tags the UTF-8 content of BERStrings as VisibleString 0x1a, set after the base constructor.
 */
package org.solvivo.lcmp.ber;

/**
 * BER VisibleString (0x1a).
 */
public class BERVisibleString extends BERStrings
{
	public BERVisibleString()
	{
		m_tag = 0x1a;
	}

	public BERVisibleString(String value)
	{
		super(value);
		m_tag = 0x1a;
	}
}
