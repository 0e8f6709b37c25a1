/*
 * Encodes and decodes BER elements. write emits the identifier octet, a definite minimal length
 * and the content. getElement reads one element, building typed objects by tag through
 * newPrimitive or a structured container, and counts consumed bytes in a shared one-element array.
 * Both definite and indefinite lengths are read, and constructed OCTET and BIT STRINGs are merged
 * into single elements. equals and hashCode compare full encodings.
 */
package org.solvivo.lcmp.ber;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Base of all BER elements: an identifier octet and the content octets of a primitive element.
 */
public abstract class BERElement
{
	protected int m_tag;
	/**
	 * Empty by default; elements with children supply their content by overriding getContents.
	 */
	protected byte[] m_value = new byte[0];


	public int getType()
	{
		return m_tag;
	}

	/**
	 * Replaces the identifier octet that write puts out; the content is unchanged.
	 */
	public void setTag(int tag)
	{
		m_tag = tag;
	}

	protected byte[] getContents()
	{
		return m_value;
	}

	/**
	 * Writes the element with a definite, minimal length.
	 */
	public void write(OutputStream out) throws IOException
	{
		writeElement(out, m_tag, getContents());
	}

	static void writeElement(OutputStream out, int tag, byte[] cont) throws IOException
	{
		out.write(tag);
		int len = cont.length;
		// Length 0 writes 00. A length of 200 writes 81 C8, and 300 writes 82 01 2C.
		if (len < 0x80)
			out.write(len);
		else
		{
			int n = 0;
			for (int l = len; l > 0; l >>= 8)
				n ++;
			out.write(0x80 | n);
			// Length octets go high byte first, and out.write keeps only the low 8 bits of each
			// shift.
			for (int i = n - 1; i >= 0; i --)
				out.write(len >> (8 * i));
		}
		out.write(cont);
	}

	private byte[] getEncoded() throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		write(out);
		return out.toByteArray();
	}

	/**
	 * Two elements are equal when their encodings are identical.
	 */
	public boolean equals(Object o)
	{
		if (!(o instanceof BERElement))
			return false;
		try
		{
			return Arrays.equals(getEncoded(), ((BERElement)o).getEncoded());
		}
		catch (IOException e)
		{
			return false;
		}
	}

	public int hashCode()
	{
		try
		{
			return Arrays.hashCode(getEncoded());
		}
		catch (IOException e)
		{
			// Falls back to the tag when encoding fails, which keeps the hash stable.
			return m_tag;
		}
	}

	/**
	 * Reads exactly one element from in, never past its end, and sets bytesRead[0] to the number
	 * of bytes consumed.
	 */
	public static BERElement getElement(InputStream in, int[] bytesRead) throws IOException
	{
		// The count is local, so bytesRead changes only when a whole element is read.
		int[] count = new int[1];
		BERElement ret = readElement(in, count);
		if (ret == null)
			throw new IOException("BER: unexpected end-of-contents");
		bytesRead[0] = count[0];
		return ret;
	}

	// returns null for an end-of-contents marker (00 00)
	private static BERElement readElement(InputStream in, int[] count) throws IOException
	{
		int tag = readByte(in, count);
		// Tag numbers of 31 and above need multi-byte identifiers, which are rejected here.
		if ((tag & 0x1f) == 0x1f)
			throw new IOException("BER: high tag numbers are not supported");
		int len = readByte(in, count);
		// The single octet 0x80 means indefinite length, marked as -1.
		if (len == 0x80)
			len = -1;
		else if (len > 0x80)
		{
			int n = len & 0x7f;
			// More than four length octets are rejected. Four octets with the top bit set wrap
			// negative and are caught below.
			if (n > 4)
				throw new IOException("BER: length too long");
			len = 0;
			for (int i = 0; i < n; i ++)
				len = (len << 8) | readByte(in, count);
			if (len < 0)
				throw new IOException("BER: length too long");
		}

		if ((tag & 0x20) == 0)
		{
			if (len < 0)
				throw new IOException("BER: indefinite length on a primitive element");
			// The marker 00 00 returns null to end the enclosing indefinite-length loop.
			if (tag == 0 && len == 0)
				return null;
			BERElement ret = newPrimitive(tag);
			ret.m_value = new byte[len];
			readFully(in, ret.m_value, count);
			return ret;
		}

		BERStructured ret;
		if (tag == 0x30)
			ret = new BERSequence();
		else if (tag == 0x31)
			ret = new BERSet();
		else
			ret = new BERAny();
		ret.m_tag = tag;
		// The offset where the content must end. It is unused when len is -1, because that loop
		// stops at the null marker instead.
		int end = count[0] + len;
		while (len < 0 || count[0] < end)
		{
			BERElement e = readElement(in, count);
			if (e == null)
			{
				if (len < 0)
					break;
				// An end-of-contents marker inside a definite-length element is an error.
				throw new IOException("BER: unexpected end-of-contents");
			}
			ret.addElement(e);
		}
		// A child whose length crosses the parent's end leaves count past end.
		if (len >= 0 && count[0] != end)
			throw new IOException("BER: element overruns its constructed encoding");

		// 0x24 and 0x23 are the constructed OCTET and BIT STRING forms, merged here into one
		// element.
		if (tag == 0x24)
			return BEROctetString.fromSegments(ret);
		if (tag == 0x23)
			return BERBitString.fromSegments(ret);
		return ret;
	}

	private static BERElement newPrimitive(int tag)
	{
		BERElement ret;
		switch (tag)
		{
			case 0x01: ret = new BERBoolean(); break;
			case 0x02: ret = new BERInteger(); break;
			case 0x03: ret = new BERBitString(); break;
			case 0x04: ret = new BEROctetString(); break;
			case 0x05: ret = new BERNull(); break;
			case 0x06: ret = new BERObjectId(); break;
			case 0x0a: ret = new BEREnumerated(); break;
			case 0x0c: ret = new BERUTF8String(); break;
			case 0x12: ret = new BERNumericString(); break;
			case 0x13: ret = new BERPrintableString(); break;
			case 0x1a: ret = new BERVisibleString(); break;
			case 0x17: ret = new BERUTCTime(); break;
			case 0x18: ret = new BERGeneralizedTime(); break;
			// Unmapped tags become BERAny, which keeps the raw content.
			default: ret = new BERAny(); break;
		}
		// The tag is stored as read, so class bits survive re-encoding.
		ret.m_tag = tag;
		return ret;
	}

	private static int readByte(InputStream in, int[] count) throws IOException
	{
		int b = in.read();
		if (b < 0)
			throw new EOFException("BER: unexpected end of stream");
		count[0] ++;
		return b;
	}

	private static void readFully(InputStream in, byte[] buf, int[] count) throws IOException
	{
		for (int off = 0; off < buf.length; )
		{
			// read can return fewer bytes than asked, so the loop runs until the buffer is full.
			int n = in.read(buf, off, buf.length - off);
			if (n < 0)
				throw new EOFException("BER: unexpected end of stream");
			off += n;
			count[0] += n;
		}
	}
}
