/*
 * Checks exact encodings of the BER codec: fixed byte arrays for integers, object identifiers,
 * lengths and bit strings, decoding of indefinite lengths, byte-for-byte re-encoding of
 * certificates built with Bouncy Castle, and errors on cut-off input. Helpers encode to bytes and
 * decode with a check that every input byte was consumed.
 */
package org.solvivo.lcmp.ber;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.jupiter.api.Test;
import org.solvivo.lcmp.tests.BERTest;

/**
 * Encoding rules of the BER codec, beyond the round trips of BERTest.
 */
public class BERCodecTest
{
	private static byte[] encode(BERElement e) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		e.write(out);
		return out.toByteArray();
	}

	private static BERElement decode(byte[] buf) throws IOException
	{
		int[] read = new int[1];
		BERElement ret = BERElement.getElement(new ByteArrayInputStream(buf), read);
		// Fails a decode that leaves trailing bytes or counts wrongly.
		assertEquals(buf.length, read[0]);
		return ret;
	}

	private static byte[] bytes(int... v)
	{
		byte[] ret = new byte[v.length];
		// The cast keeps the low eight bits, so 0xff can be written as an int.
		for (int i = 0; i < v.length; i ++)
			ret[i] = (byte)v[i];
		return ret;
	}

	@Test
	void berTestDriverPassesInEveryTimeZone() throws IOException
	{
		TimeZone tz = TimeZone.getDefault();
		// The default zone is JVM-wide, so it is restored in finally even when the driver fails.
		try
		{
			for (String id : new String[] {"UTC", "GMT", "Asia/Tokyo", "America/New_York"})
			{
				TimeZone.setDefault(TimeZone.getTimeZone(id));
				BERTest.doTestBER();
			}
		}
		finally
		{
			TimeZone.setDefault(tz);
		}
	}

	@Test
	void integerIsMinimalTwosComplement() throws IOException
	{
		assertArrayEquals(bytes(0x02, 0x01, 0x7f), encode(new BERInteger(127)));
		// 128 needs a leading 0x00 to keep the sign bit clear, while -128 fits in 0x80 and -129
		// needs 0xff 0x7f.
		assertArrayEquals(bytes(0x02, 0x02, 0x00, 0x80), encode(new BERInteger(128)));
		assertArrayEquals(bytes(0x02, 0x01, 0x80), encode(new BERInteger(-128)));
		assertArrayEquals(bytes(0x02, 0x02, 0xff, 0x7f), encode(new BERInteger(-129)));
		assertArrayEquals(bytes(0x02, 0x01, 0x00), encode(new BERInteger(0)));
		assertEquals(-129, ((BERInteger)decode(bytes(0x02, 0x02, 0xff, 0x7f))).getValue());
	}

	@Test
	void integerLongerThanIntKeepsItsBytes() throws IOException
	{
		byte[] der = bytes(0x02, 0x09, 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x89);
		BERInteger i = (BERInteger)decode(der);
		assertArrayEquals(der, encode(i));
		// Only the low four octets 06 07 08 89 reach the int, while the encoding keeps all nine.
		assertEquals(0x06070889, i.getValue());
	}

	@Test
	void objectIdPacksFirstTwoArcs() throws IOException
	{
		// 1.2 packs to 40 + 2 = 42 = 0x2a, and 840 = 6 * 128 + 72 gives 0x86 0x48.
		assertArrayEquals(bytes(0x06, 0x06, 0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d),
			encode(new BERObjectId("1.2.840.113549")));
		// 2.999 packs to 1079, which needs two base-128 octets
		byte[] der = encode(new BERObjectId("2.999"));
		assertArrayEquals(bytes(0x06, 0x02, 0x88, 0x37), der);
		// Decoding sees 1079 >= 80, so the first arc is 2 and the second 1079 - 80 = 999.
		assertEquals("2.999", ((BERObjectId)decode(der)).getOIDString());
		// Under arc 1 the second arc must be below 40.
		assertThrows(IllegalArgumentException.class, () -> new BERObjectId("1.40"));
	}

	@Test
	void longFormLength() throws IOException
	{
		byte[] der = encode(new BEROctetString(new byte[300]));
		// 300 = 0x012c needs two length octets, so tag, 0x82, two length octets and 300 content
		// octets make 304.
		assertEquals(304, der.length);
		assertArrayEquals(bytes(0x04, 0x82, 0x01, 0x2c), Arrays.copyOf(der, 4));
		assertEquals(300, ((BEROctetString)decode(der)).getValue().length);
	}

	@Test
	void bitStringZeroesUnusedBits() throws IOException
	{
		BERBitString b = new BERBitString();
		b.setValue(bytes(0xff, 0xff, 0xff), 12);
		// 12 bits take two octets with 4 unused, so the content is the unused count 0x04, then ff,
		// then ff masked to f0.
		assertArrayEquals(bytes(0x03, 0x03, 0x04, 0xff, 0xf0), encode(b));
		assertArrayEquals(bytes(0xff, 0xf0), b.getValue());
	}

	@Test
	void indefiniteLengthIsDecodedAndNotOverread() throws IOException
	{
		// [0] { SEQUENCE { INTEGER 5, OCTET STRING constructed { aa, bb } } }, then a stray 0x99
		byte[] ber = bytes(0xa0, 0x80, 0x30, 0x80, 0x02, 0x01, 0x05,
			0x24, 0x80, 0x04, 0x01, 0xaa, 0x04, 0x01, 0xbb, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x99);
		ByteArrayInputStream in = new ByteArrayInputStream(ber);
		int[] read = new int[1];
		BERAny any = (BERAny)BERElement.getElement(in, read);
		// 21 of the 22 octets are read, leaving the stray byte in the stream.
		assertEquals(ber.length - 1, read[0]);
		assertEquals(0x99, in.read());
		BERSequence seq = (BERSequence)any.elementAt(0);
		assertEquals(5, ((BERInteger)seq.elementAt(0)).getValue());
		assertArrayEquals(bytes(0xaa, 0xbb), ((BEROctetString)seq.elementAt(1)).getValue());
		// Re-encoding uses definite lengths and one primitive OCTET STRING holding the joined
		// segments.
		assertArrayEquals(bytes(0xa0, 0x09, 0x30, 0x07, 0x02, 0x01, 0x05, 0x04, 0x02, 0xaa, 0xbb),
			encode(any));
	}

	@Test
	void derStructuresReencodeByteForByte() throws Exception
	{
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(2048);
		KeyPair kp = kpg.generateKeyPair();
		X500Principal name = new X500Principal("CN=Test CA, OU=\u958b\u767a, O=Solvivo, C=JP");
		long now = System.currentTimeMillis();
		JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name,
			BigInteger.ONE.shiftLeft(70).add(BigInteger.TEN), new Date(now),
			new Date(now + 86400000L), name, kp.getPublic());
		b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
		byte[] cert = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate()))
			.getEncoded();

		assertArrayEquals(cert, encode(decode(cert)));
		assertArrayEquals(name.getEncoded(), encode(decode(name.getEncoded())));
		assertArrayEquals(kp.getPublic().getEncoded(), encode(decode(kp.getPublic().getEncoded())));
	}

	@Test
	void truncatedStreamThrows() throws IOException
	{
		// Cut-offs: no input, a two-octet length with one present, length 3 with two content
		// octets, and an indefinite SEQUENCE with no end-of-contents octets.
		assertThrows(IOException.class, () -> decode(new byte[0]));
		assertThrows(IOException.class, () -> decode(bytes(0x04, 0x82, 0x01)));
		assertThrows(IOException.class, () -> decode(bytes(0x04, 0x03, 0x01, 0x02)));
		assertThrows(IOException.class, () -> decode(bytes(0x30, 0x80, 0x05, 0x00)));
	}
}
