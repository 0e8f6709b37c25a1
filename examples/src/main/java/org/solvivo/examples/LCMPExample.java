/*
 * Runs one LCMP session against a CA over TLS, with each argument falling back to a default. It
 * binds, has a new RSA key's CSR signed, then lists, revokes and relists that certificate, exports
 * a CRL and disconnects. Every step uses the connection opened first, so the calls must stay in
 * this order.
 */
package org.solvivo.examples;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.security.auth.x500.X500Principal;

import org.solvivo.lcmp.LCMPConnection;
import org.solvivo.lcmp.LCMPSocketFactory;
import org.solvivo.lcmp.LCMPTLSSocketFactory;
import org.solvivo.lcmp.pkcs.PKCS10CSR;
import org.solvivo.lcmp.util.CertStatus;

/**
 * Example of the LCMP SDK: connects over TLS with the operator's PKCS#12, binds, signs a fresh
 * CSR, lists the new certificate, revokes it, fetches the CRL and disconnects.
 * Arguments: [operator PKCS#12 file] [password] [host] [port]
 */
public class LCMPExample
{
	public static void main(String[] args) throws Exception
	{
		String p12 = (args.length > 0)?args[0]:"ca/0000002.p12";
		String pwd = (args.length > 1)?args[1]:"abcde";
		String host = (args.length > 2)?args[2]:"localhost";
		// Integer.parseInt throws NumberFormatException when the fourth argument is not a number.
		int port = (args.length > 3)?Integer.parseInt(args[3]):LCMPConnection.DEFAULT_PORT;

		LCMPSocketFactory ssf = new LCMPTLSSocketFactory();
		ssf.setClientPKCS12(p12, pwd);
		ssf.setTrustAll();
		LCMPConnection con = new LCMPConnection(ssf);
		con.connect(host, port);
		System.out.println("connected (TLS: " + con.isTLS() + ")");

		// Binds with protocol version 2 and reads the first returned CA certificate, so the bind
		// must return at least one.
		Certificate[] cacerts = con.bind(2, "testca");
		System.out.println("bound, CA: " + ((X509Certificate)cacerts[0]).getSubjectX500Principal());

		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		X500Principal sbj = new X500Principal("CN=example user, O=lcmp example, C=JP");
		PKCS10CSR csr = new PKCS10CSR("SHA256withRSA", sbj, pair.getPublic(), pair.getPrivate());
		X509Certificate cert = (X509Certificate)con.sign("SMIME user", csr, 0);
		// intValue keeps only the low 32 bits of the serial, which list and certRevoke take as an
		// int.
		int sn = cert.getSerialNumber().intValue();
		System.out.println("signed: serial " + sn + ", " + cert.getSubjectX500Principal());

		CertStatus[] stat = con.list("SMIME user", sn);
		System.out.println("listed: " + stat[0]);

		// Revokes with reason keyCompromise; the following list shows the changed status.
		con.certRevoke(sn, CertStatus.REVOKE_REASON_keyCompromise);
		System.out.println("revoked: " + con.list("SMIME user", sn)[0]);

		// Operation 1 is export in the LCMPCrl layout, applied to the profile named "CRL".
		System.out.println("CRL: " + con.crl("CRL", 1));

		con.disconnect();
		System.out.println("disconnected");
	}
}
