package org.solvivo.lcmp.ber;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

/**
 * BER OBJECT IDENTIFIER (0x06).
 */
public class BERObjectId extends BERElement
{
	private static final BigInteger FORTY = BigInteger.valueOf(40);


	public BERObjectId()
	{
		m_tag = 0x06;
	}

	public BERObjectId(String oid)
	{
		this();
		setValue(oid);
	}

	/**
	 * Takes a dotted OID such as "1.2.840.113549"; throws IllegalArgumentException on a bad one.
	 */
	public void setValue(String oid)
	{
		// Limit -1 keeps empty arcs, so a doubled or trailing dot fails with
		// NumberFormatException, an IllegalArgumentException.
		String[] arcs = oid.split("\\.", -1);
		if (arcs.length < 2)
			throw new IllegalArgumentException("bad OID: " + oid);
		BigInteger first = new BigInteger(arcs[0]);
		BigInteger second = new BigInteger(arcs[1]);
		// the first two arcs are packed as 40 * a + b; only arc 2 may have b > 39
		if (first.signum() < 0 || first.compareTo(BigInteger.TWO) > 0 ||
			second.signum() < 0 || (first.intValue() < 2 && second.compareTo(FORTY) >= 0))
			throw new IllegalArgumentException("bad OID: " + oid);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// For example, 1.2 packs to 42, one octet 2a, while 2.999 packs to 1079, which takes two
		// octets.
		putArc(out, first.multiply(FORTY).add(second));
		for (int i = 2; i < arcs.length; i ++)
		{
			BigInteger arc = new BigInteger(arcs[i]);
			if (arc.signum() < 0)
				throw new IllegalArgumentException("bad OID: " + oid);
			putArc(out, arc);
		}
		m_value = out.toByteArray();
	}

	public void setValue(int[] oid)
	{
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < oid.length; i ++)
			buf.append(i > 0 ? "." : "").append(oid[i]);
		// Negative ints reach the string form and throw there.
		setValue(buf.toString());
	}

	/**
	 * Gives the arcs; an arc beyond the int range is truncated to its low 32 bits.
	 */
	public int[] getValue()
	{
		String[] arcs = getOIDString().split("\\.");
		int[] ret = new int[arcs.length];
		for (int i = 0; i < arcs.length; i ++)
			ret[i] = new BigInteger(arcs[i]).intValue();
		return ret;
	}

	public String getOIDString()
	{
		return toOIDString(m_value);
	}

	// base 128, most significant group first, high bit set on all but the last octet
	private static void putArc(ByteArrayOutputStream out, BigInteger arc)
	{
		// Zero still needs one octet; 840 has ten bits, so it takes two groups: 86 48.
		int n = Math.max(1, (arc.bitLength() + 6) / 7);
		for (int i = n - 1; i >= 0; i --)
			out.write((arc.shiftRight(7 * i).intValue() & 0x7f) | (i > 0 ? 0x80 : 0));
	}

	static String toOIDString(byte[] cont)
	{
		StringBuffer buf = new StringBuffer();
		BigInteger arc = BigInteger.ZERO;
		for (int i = 0; i < cont.length; i ++)
		{
			arc = arc.shiftLeft(7).or(BigInteger.valueOf(cont[i] & 0x7f));
			if ((cont[i] & 0x80) != 0)
				continue;
			if (buf.length() == 0)
			{
				// A value of 80 or more always belongs to arc 2, whose second arc is unbounded:
				// 1079 gives 2.999.
				int a = (arc.compareTo(BigInteger.valueOf(80)) >= 0) ? 2 : arc.intValue() / 40;
				buf.append(a).append('.').append(arc.subtract(BigInteger.valueOf(40 * a)));
			}
			else
				buf.append('.').append(arc);
			arc = BigInteger.ZERO;
		}
		return buf.toString();
	}
}
