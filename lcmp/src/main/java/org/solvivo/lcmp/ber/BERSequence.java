package org.solvivo.lcmp.ber;

/**
 * BER SEQUENCE (0x30).
 */
public class BERSequence extends BERStructured
{
	/**
	 * Decoding builds this only for tag 0x30; other unknown constructed tags become BERAny.
	 */
	public BERSequence()
	{
		m_tag = 0x30;
	}
}
