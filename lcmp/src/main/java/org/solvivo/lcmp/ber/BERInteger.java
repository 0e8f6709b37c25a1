package org.solvivo.lcmp.ber;

/**
 * BER INTEGER (0x02). A decoded value keeps its raw content, so an INTEGER longer than an int
 * re-encodes unchanged; getValue then gives its low 32 bits.
 */
public class BERInteger extends BERElement
{
	public BERInteger()
	{
		this(0);
	}

	public BERInteger(int value)
	{
		m_tag = 0x02;
		setValue(value);
	}

	public void setValue(int value)
	{
		m_value = toBytes(value);
	}

	public int getValue()
	{
		return toInt(m_value);
	}

	// minimal two's complement: 255 -> 00 ff, -256 -> ff 00
	static byte[] toBytes(int value)
	{
		int n = 4;
		// A leading octet is dropped while the remaining top bit still matches the sign: 128 stops
		// at two octets, 00 80.
		while (n > 1 && (value >> (8 * (n - 1) - 1)) == (value >> 31))
			n --;
		byte[] ret = new byte[n];
		for (int i = 0; i < n; i ++)
			ret[i] = (byte)(value >> (8 * (n - 1 - i)));
		return ret;
	}

	static int toInt(byte[] buf)
	{
		// This is seeded with -1 for a negative first octet so the sign extends; an empty content
		// gives 0.
		int ret = (buf.length > 0 && buf[0] < 0) ? -1 : 0;
		for (int i = 0; i < buf.length; i ++)
			ret = (ret << 8) | (buf[i] & 0xff);
		return ret;
	}
}
