/*
 * Tags the UTF-8 content of BERStrings as PrintableString 0x13, set after the base constructor
 * runs.
 */
package org.solvivo.lcmp.ber;

/**
 * BER PrintableString (0x13).
 */
public class BERPrintableString extends BERStrings
{
	public BERPrintableString()
	{
		m_tag = 0x13;
	}

	public BERPrintableString(String value)
	{
		super(value);
		m_tag = 0x13;
	}
}
