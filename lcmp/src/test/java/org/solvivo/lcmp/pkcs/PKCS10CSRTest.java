/*
 * Builds a request with a fresh RSA key and checks it with Bouncy Castle, which parses it on its
 * own, verifies the signature with the public key, and reads back the algorithm OID, subject and
 * key bytes unchanged.
 */
package org.solvivo.lcmp.pkcs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.jupiter.api.Test;

class PKCS10CSRTest
{
	@Test
	void signedRequestVerifiesAndParsesIndependently() throws Exception
	{
		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Principal sbj = new X500Principal("CN=myname, OU=JavaSoft, O=lcmp test, C=JP");
		// MD5withRSA maps to the OID checked below.
		PKCS10CSR csr = new PKCS10CSR("MD5withRSA", sbj, pair.getPublic(), pair.getPrivate());

		// Parsing with a separate library shows the encoding follows PKCS #10, not just this SDK's
		// reader.
		PKCS10CertificationRequest req = new PKCS10CertificationRequest(csr.getEncoded());
		assertTrue(req.isSignatureValid(new JcaContentVerifierProviderBuilder().build(pair.getPublic())));
		assertEquals("1.2.840.113549.1.1.4", req.getSignatureAlgorithm().getAlgorithm().getId());
		assertArrayEquals(sbj.getEncoded(), req.getSubject().getEncoded());
		assertArrayEquals(pair.getPublic().getEncoded(), req.getSubjectPublicKeyInfo().getEncoded());
		// an encoded request read back gives the same bytes
		assertArrayEquals(csr.getEncoded(), new PKCS10CSR(csr.getEncoded()).getEncoded());
	}
}
