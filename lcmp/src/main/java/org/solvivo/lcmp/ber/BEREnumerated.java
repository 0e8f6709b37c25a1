package org.solvivo.lcmp.ber;

/**
 * BER ENUMERATED (0x0a), encoded like an INTEGER.
 */
public class BEREnumerated extends BERInteger
{
	public BEREnumerated()
	{
		this(0);
	}

	public BEREnumerated(int value)
	{
		super(value);
		// This overrides the 0x02 set by BERInteger; the content keeps the INTEGER encoding.
		m_tag = 0x0a;
	}
}
