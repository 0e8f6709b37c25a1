package org.solvivo.lcmp.ber;

/**
 * BER NULL (0x05).
 */
public class BERNull extends BERElement
{
	public BERNull()
	{
		// The content stays the empty array, so it writes as 05 00.
		m_tag = 0x05;
	}
}
