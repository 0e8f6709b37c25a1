/*
 * Builds a PKCS #10 request by encoding the request info, signing those exact bytes with the
 * private key, and wrapping the info, the algorithm and the signature in one SEQUENCE. It can also
 * read an encoded request back. Either way the result is held as encoded bytes, which getEncoded
 * returns.
 */
package org.solvivo.lcmp.pkcs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

import javax.security.auth.x500.X500Principal;

import org.solvivo.lcmp.ber.BERAny;
import org.solvivo.lcmp.ber.BERBitString;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.ber.BERInteger;
import org.solvivo.lcmp.ber.BERNull;
import org.solvivo.lcmp.ber.BERObjectId;
import org.solvivo.lcmp.ber.BERSequence;

/**
 * PKCS #10 certificate signing request: SEQUENCE { CertificationRequestInfo, AlgorithmIdentifier,
 * BIT STRING signature }, where CertificationRequestInfo is SEQUENCE { INTEGER 0, Name,
 * SubjectPublicKeyInfo, [0] attributes }.
 */
public class PKCS10CSR
{
	/**
	 * Signature algorithms by their Java name and OID.
	 */
	private static final String[][] SIGALGS = {
		{"MD5withRSA", "1.2.840.113549.1.1.4"},
		{"SHA1withRSA", "1.2.840.113549.1.1.5"},
		{"SHA256withRSA", "1.2.840.113549.1.1.11"}
	};

	private byte[] m_der = null;


	/**
	 * Builds a request for the subject and public key, signed with the private key.
	 */
	public PKCS10CSR(String sigAlg, X500Principal subject, PublicKey pubkey, PrivateKey prvkey)
		throws Exception
	{
		String oid = null;
		// Case-insensitive match on the Java name; with no break the last match wins, and an
		// unknown name fails before anything is encoded.
		for (int i = 0; i < SIGALGS.length; i ++)
			if (SIGALGS[i][0].equalsIgnoreCase(sigAlg))
				oid = SIGALGS[i][1];
		if (oid == null)
			throw new NoSuchAlgorithmException(sigAlg);

		int[] length = new int[1];
		BERSequence info = new BERSequence();
		info.addElement(new BERInteger(0));
		// The subject's DER Name and the key's SubjectPublicKeyInfo are parsed into elements so
		// they are re-encoded inside the info; the length out-parameter is not read.
		info.addElement(BERElement.getElement(new ByteArrayInputStream(subject.getEncoded()), length));
		info.addElement(BERElement.getElement(new ByteArrayInputStream(pubkey.getEncoded()), length));
		// no attributes
		BERAny attrs = new BERAny();
		attrs.setTag(0xa0);
		info.addElement(attrs);

		Signature sig = Signature.getInstance(sigAlg);
		sig.initSign(prvkey);
		// The signature covers the DER of the info alone, the same bytes later placed first in the
		// request.
		sig.update(encode(info));
		byte[] sign = sig.sign();

		BERSequence alg = new BERSequence();
		alg.addElement(new BERObjectId(oid));
		alg.addElement(new BERNull());
		BERSequence csr = new BERSequence();
		csr.addElement(info);
		csr.addElement(alg);
		// Every signature octet is used, so the bit count is eight per octet.
		csr.addElement(new BERBitString(sign, sign.length * 8));
		m_der = encode(csr);
	}

	/**
	 * Takes an encoded request.
	 */
	public PKCS10CSR(byte[] der) throws Exception
	{
		int[] length = new int[1];
		// A top element that is not a SEQUENCE fails the cast.
		BERSequence csr = (BERSequence)BERElement.getElement(new ByteArrayInputStream(der), length);
		m_der = encode(csr);
	}

	public byte[] getEncoded()
	{
		return m_der;
	}

	private static byte[] encode(BERElement ber) throws IOException
	{
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		ber.write(bout);
		return bout.toByteArray();
	}
}
