package org.solvivo.lcmp.ber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * BER BIT STRING (0x03); the content is the number of unused bits followed by the data octets.
 */
public class BERBitString extends BERElement
{
	/**
	 * An empty string is the single count octet 0, so m_value[0] is always present.
	 */
	public BERBitString()
	{
		m_tag = 0x03;
		m_value = new byte[] { 0 };
	}

	public BERBitString(byte[] buf, int nbits)
	{
		this();
		setValue(buf, nbits);
	}

	/**
	 * Takes the first nbits bits of buf; the unused trailing bits are written as zero.
	 */
	public void setValue(byte[] buf, int nbits)
	{
		m_value = toContents(buf, nbits);
	}

	public byte[] getValue()
	{
		// Skips the count octet; the min keeps an empty content from throwing.
		return Arrays.copyOfRange(m_value, Math.min(1, m_value.length), m_value.length);
	}

	/**
	 * Writes the constructed form: primitive segments of at most n data octets each, only the
	 * last one carrying the unused-bit count.
	 */
	public void write(OutputStream out, int n) throws IOException
	{
		if (n < 1)
			throw new IOException("BER: bad segment size " + n);
		ByteArrayOutputStream cont = new ByteArrayOutputStream();
		// Index 1 skips the count octet, and the do-while still writes one segment when there is
		// no data.
		int i = 1;
		do
		{
			int end = Math.min(i + n, m_value.length);
			ByteArrayOutputStream seg = new ByteArrayOutputStream();
			// Only the final segment carries the unused count, because every earlier segment holds
			// whole octets.
			seg.write(end == m_value.length ? m_value[0] : 0);
			seg.write(m_value, i, end - i);
			writeElement(cont, 0x03, seg.toByteArray());
			i = end;
		} while (i < m_value.length);
		writeElement(out, m_tag | 0x20, cont.toByteArray());
	}

	static byte[] toContents(byte[] buf, int nbits)
	{
		// For example, nbits 10 gives len 2 and unused 6, and the mask 0xff << 6 keeps the top two
		// bits; buf needs at least len octets.
		int len = (nbits + 7) / 8;
		int unused = len * 8 - nbits;
		byte[] ret = new byte[len + 1];
		ret[0] = (byte)unused;
		System.arraycopy(buf, 0, ret, 1, len);
		if (len > 0)
			ret[len] &= (byte)(0xff << unused);
		return ret;
	}

	static BERBitString fromSegments(BERStructured segs) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// This placeholder count octet is replaced after the loop by the last segment's count.
		buf.write(0);
		int unused = 0;
		for (int i = 0; i < segs.size(); i ++)
		{
			// A segment needs at least its count octet.
			if (!(segs.elementAt(i) instanceof BERBitString) ||
				((BERBitString)segs.elementAt(i)).m_value.length == 0)
				throw new IOException("BER: bad BIT STRING segment");
			byte[] seg = ((BERBitString)segs.elementAt(i)).m_value;
			unused = seg[0];
			buf.write(seg, 1, seg.length - 1);
		}
		BERBitString ret = new BERBitString();
		ret.m_value = buf.toByteArray();
		ret.m_value[0] = (byte)unused;
		return ret;
	}
}
