/*
 * NumericString element with tag 0x12, built on BERStrings.
 */
package org.solvivo.lcmp.ber;

/**
 * BER NumericString (0x12).
 */
public class BERNumericString extends BERStrings
{
	public BERNumericString()
	{
		m_tag = 0x12;
	}

	public BERNumericString(String value)
	{
		super(value);
		m_tag = 0x12;
	}
}
