package org.solvivo.lcmp.ber;

/**
 * BER SET (0x31); children are kept and written in the order they were added.
 */
public class BERSet extends BERStructured
{
	/**
	 * Decoding builds this only for tag 0x31 and keeps the children in the order read.
	 */
	public BERSet()
	{
		m_tag = 0x31;
	}
}
