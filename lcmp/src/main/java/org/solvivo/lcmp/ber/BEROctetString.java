/*
 * Holds an OCTET STRING's content bytes, written through the base class or as a constructed form
 * split into segments, and rebuilt from the segments of a decoded constructed element.
 */
package org.solvivo.lcmp.ber;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * BER OCTET STRING (0x04); a decoded constructed form (0x24) holds its segments concatenated.
 */
public class BEROctetString extends BERElement
{
	public BEROctetString()
	{
		m_tag = 0x04;
	}

	public BEROctetString(byte[] value)
	{
		this();
		setValue(value);
	}

	public BEROctetString(String value)
	{
		// Text is stored as its UTF-8 bytes.
		this(value.getBytes(StandardCharsets.UTF_8));
	}

	public void setValue(byte[] value)
	{
		// The array is kept as given, not copied, so later changes to it show in the encoding.
		m_value = value;
	}

	public byte[] getValue()
	{
		return m_value;
	}

	/**
	 * Writes the constructed form: primitive segments of at most n octets each.
	 */
	public void write(OutputStream out, int n) throws IOException
	{
		if (n < 1)
			throw new IOException("BER: bad segment size " + n);
		ByteArrayOutputStream cont = new ByteArrayOutputStream();
		int i = 0;
		// A do-while so an empty value still gives one empty segment; 5 octets with n = 2 give
		// segments of 2, 2 and 1.
		do
		{
			int end = Math.min(i + n, m_value.length);
			writeElement(cont, 0x04, Arrays.copyOfRange(m_value, i, end));
			i = end;
		} while (i < m_value.length);
		writeElement(out, m_tag | 0x20, cont.toByteArray());
	}

	static BEROctetString fromSegments(BERStructured segs) throws IOException
	{
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		for (int i = 0; i < segs.size(); i ++)
		{
			if (!(segs.elementAt(i) instanceof BEROctetString))
				throw new IOException("BER: bad OCTET STRING segment");
			buf.write(((BEROctetString)segs.elementAt(i)).m_value);
		}
		return new BEROctetString(buf.toByteArray());
	}
}
