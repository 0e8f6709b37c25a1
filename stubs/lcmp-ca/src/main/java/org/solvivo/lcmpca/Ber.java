/*
 * Stand-in for the LCMP CA server, which cannot be had: a small program for the project's tests,
 * README and examples. It serves LCMPConnection with answers computed from its requests and its
 * in-memory state.
 */
package org.solvivo.lcmpca;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;

/**
 * BER helpers. The SDK sends some bodies under a primitive context tag whose contents are a
 * series of TLVs (LIST 0x85, SIGN 0x83, SERVER 0x8f, UserInfo 0x80), so every tagged body is read
 * from its raw contents octets, whether the constructed bit is set or not.
 */
final class Ber
{
	private Ber()
	{
	}

	/**
	 * Returns the contents octets of an element (the bytes after its tag and length).
	 */
	static byte[] contents(ASN1Encodable obj) throws IOException
	{
		byte[] enc = obj.toASN1Primitive().getEncoded(ASN1Encoding.DL);
		int i = 1;
		int len = enc[i++] & 0xff;
		if (len > 0x80)
		{
			i += len - 0x80;
		}
		return Arrays.copyOfRange(enc, i, enc.length);
	}

	/**
	 * Returns the elements inside a SEQUENCE or inside a tagged element (primitive or not).
	 */
	static Vector<ASN1Primitive> items(ASN1Encodable obj) throws IOException
	{
		Vector<ASN1Primitive> ret = new Vector<ASN1Primitive>();
		ASN1InputStream ain = new ASN1InputStream(contents(obj));
		ASN1Primitive p;
		while ((p = ain.readObject()) != null)
		{
			ret.addElement(p);
		}
		return ret;
	}

	/**
	 * Reads an INTEGER, an ENUMERATED or a primitive tag holding integer contents.
	 */
	static int integer(ASN1Encodable obj) throws IOException
	{
		byte[] c = contents(obj);
		return (c.length == 0) ? 0 : new BigInteger(c).intValue();
	}

	/**
	 * Reads the octets of an OCTET STRING, a character string or a primitive tag as UTF-8 text.
	 */
	static String text(ASN1Encodable obj) throws IOException
	{
		return new String(contents(obj), StandardCharsets.UTF_8);
	}

	/**
	 * Returns the context tag number of an element, or -1 for a universal one.
	 */
	static int tagNo(ASN1Encodable obj)
	{
		return (obj instanceof ASN1TaggedObject) ? ((ASN1TaggedObject)obj).getTagNo() : -1;
	}

	/**
	 * Finds the element with context tag [n] in a list, or null.
	 */
	static ASN1Primitive find(Vector<ASN1Primitive> list, int n)
	{
		for (int i = 0; i < list.size(); i++)
		{
			if (tagNo(list.elementAt(i)) == n)
			{
				return list.elementAt(i);
			}
		}
		return null;
	}

	/**
	 * [n] primitive, holding the contents of the given element (implicit tagging).
	 */
	static ASN1Primitive prim(int n, ASN1Encodable obj)
	{
		return new DERTaggedObject(false, n, obj);
	}

	/**
	 * [n] primitive, holding the given octets.
	 */
	static ASN1Primitive prim(int n, byte[] octets)
	{
		return new DERTaggedObject(false, n, new DEROctetString(octets));
	}

	/**
	 * [n] constructed, holding the given elements.
	 */
	static ASN1Primitive cons(int n, ASN1EncodableVector elems)
	{
		return new DERTaggedObject(false, n, new DERSequence(elems));
	}

	/**
	 * [n] constructed, holding one element.
	 */
	static ASN1Primitive cons(int n, ASN1Encodable elem)
	{
		return new DERTaggedObject(false, n, new DERSequence(elem));
	}
}
