/*
 * Walks one key through an XKMS service. It registers a new RSA key under a subject name made
 * unique by the current time, finds its certificate by that name and validates it. It then revokes
 * the certificate and validates the returned chain again. result and print format each reply's
 * result codes and status for the console.
 */
package org.solvivo.examples;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.solvivo.xkms.XKMSLocate;
import org.solvivo.xkms.XKMSLocateResult;
import org.solvivo.xkms.XKMSMessage;
import org.solvivo.xkms.XKMSRegister;
import org.solvivo.xkms.XKMSRegisterResult;
import org.solvivo.xkms.XKMSRevoke;
import org.solvivo.xkms.XKMSValidate;
import org.solvivo.xkms.XKMSValidateResult;

/**
 * Example of the XKMS client classes: registers a fresh RSA key with XKMSService, locates its
 * certificate by name, validates it, revokes it and validates it again.
 * Arguments: [service URL]
 */
public class XKMSExample
{
	public static void main(String[] args) throws Exception
	{
		String url = (args.length > 0)?args[0]:"http://localhost:8080/axis/services/XKMSService";
		String name = "xkms example " + System.currentTimeMillis();

		KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		XKMSRegister reg = new XKMSRegister(pair.getPublic(), pair.getPrivate(), "CN=" + name + ", O=xkms example, C=JP", null);
		XKMSRegisterResult regres = reg.call(url);
		X509Certificate[] chain = regres.getX509Cert();
		// The last element of the returned chain is taken as the key's own certificate, and the
		// revoke below names it.
		X509Certificate cert = chain[chain.length - 1];
		System.out.println("register: " + result(regres) + ", " + regres.getStatus() + ", serial " + cert.getSerialNumber() + ", " + cert.getSubjectX500Principal() + ", issuer " + cert.getIssuerX500Principal());

		XKMSLocateResult locres = new XKMSLocate(name).call(url);
		// Indexes the first located certificate, so the lookup must return at least one.
		System.out.println("locate \"" + name + "\": " + result(locres) + ", " + locres.getX509Cert().length + " certificate(s), serial " + locres.getX509Cert()[0].getSerialNumber());

		print("validate", new XKMSValidate(name).call(url));

		System.out.println("revoke: " + result(new XKMSRevoke(cert).call(url)));

		// This second check sends the registered chain rather than the name.
		print("validate", new XKMSValidate(chain).call(url));
	}

	private static String result(XKMSMessage msg)
	{
		// A major code M with minor m prints as "M/m", and a null minor prints "M" alone.
		return msg.getResultMajor() + ((msg.getResultMinor() == null)?"":"/" + msg.getResultMinor());
	}

	private static void print(String what, XKMSValidateResult res)
	{
		// Only the exact status "Valid" selects the valid reasons; any other status, null
		// included, selects the invalid ones.
		String[] reasons = "Valid".equals(res.getStatus())?res.getValidReason():res.getInvalidReason();
		System.out.println(what + ": " + result(res) + ", " + res.getStatus() + " " + Arrays.toString(reasons));
	}
}
