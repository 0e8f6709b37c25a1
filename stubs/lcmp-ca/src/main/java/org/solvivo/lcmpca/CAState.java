/*
 * Stand-in for the LCMP CA server, which cannot be had: a small program for the project's tests,
 * README and examples. It serves LCMPConnection with answers computed from its requests and its
 * in-memory state.
 */
package org.solvivo.lcmpca;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Boolean;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CRLHolder;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

/**
 * The CA's state (certificates, profiles, CSRs, users, stored keys) and the work of each request.
 * Every request method takes the elements of the request body and returns the parts of the
 * answer that follow its result code and message; a refused request throws a Refusal carrying
 * one of LCMPException's result codes.
 */
public class CAState
{
	// result codes: LCMPException's constants
	static final int OPERATIONS_ERROR = 0x01;
	static final int PROTOCOL_ERROR = 0x02;
	static final int AUTH_ERROR = 0x0a;
	static final int UNSUPPORTED_AUTH = 0x0b;
	static final int PERMISSION_DENY = 0x0c;
	static final int BAD_PROFILE = 0x0f;
	static final int BAD_SUBJECTNAME = 0x10;
	static final int BAD_SERIAL_NUMBER = 0x11;
	static final int BAD_USERNAME = 0x13;
	static final int BAD_OLDPASSWORD = 0x14;
	static final int BAD_REVOKATION = 0x16;
	static final int NOSUCH_PROFILE = 0x19;
	static final int NOSUCH_SERIAL_NUMBER = 0x1b;
	static final int NOSUCH_EXTENSION = 0x1c;
	static final int NOSUCH_TEMPLATE = 0x1d;
	static final int NOSUCH_USERNAME = 0x1e;
	static final int REQUEST_BAD_ACCEPT_ID = 0x2a;
	static final int REQUEST_OP_DONE = 0x2b;
	static final int REQUEST_BAD_CSR = 0x2c;
	static final int KEY_UNMATCHED = 0x32;
	static final int KEY_BAD_PASSWORD = 0x33;
	static final int KEY_NOT_EXIST = 0x34;
	static final int KEY_EXIST = 0x35;

	/** The CA's name, as a client binds to it. */
	public static final String CA_NAME = "testca";
	/** Password of the operator's PKCS#12 file and key password of its stored key. */
	public static final String OPERATOR_PASSWORD = "abcde";
	/** Password of the trust store file. */
	public static final String TRUSTSTORE_PASSWORD = "changeit";

	/** Kinds of profile: certificates, or the scope of a CRL. */
	private static final int CERTS = 0;
	private static final int CRL_EE = 1;
	private static final int CRL_CA = 2;
	private static final int CRL_ALL = 3;

	private static final Map<String, String> EMAIL = Map.of("1.2.840.113549.1.9.1", "EMAILADDRESS");

	/**
	 * A refused request: the result code and its message.
	 */
	static class Refusal extends Exception
	{
		int m_code;

		Refusal(int code, String message)
		{
			super(message);
			m_code = code;
		}
	}

	private static class Cert
	{
		int m_snum;
		X509CertificateHolder m_cert;
		String m_profile;
		boolean m_ca;
		Date m_revoked = null;
		int m_reason = 0;
		byte[] m_key = null;
		String m_keyPass = null;
	}

	private static class Csr
	{
		int m_id;
		PKCS10CertificationRequest m_req;
		// 1 waiting, 2 issued, 4 rejected (the bits of CertStatus for CSRs)
		int m_status = 1;
		int m_snum = 0;
		Date m_posted = new Date();
		Date m_judged = null;
	}

	private static class Profile
	{
		int m_kind;
		// ProfContents fields as received, by context tag; the time block [2] by its inner tags
		TreeMap<Integer, ASN1Primitive> m_fields = new TreeMap<Integer, ASN1Primitive>();
		TreeMap<Integer, ASN1Primitive> m_times = new TreeMap<Integer, ASN1Primitive>();
		// Extension SEQUENCEs { OID, BOOLEAN, OCTET STRING }
		Vector<ASN1Sequence> m_exts = new Vector<ASN1Sequence>();
	}

	private static class User
	{
		String m_pass = "";
		int m_uid = 0;
		int m_gid = 0;
		int m_grant = 0;
		String m_opt = null;
	}

	private TreeMap<Integer, Cert> m_certs = new TreeMap<Integer, Cert>();
	private LinkedHashMap<String, Profile> m_profiles = new LinkedHashMap<String, Profile>();
	private TreeMap<Integer, Csr> m_csrs = new TreeMap<Integer, Csr>();
	private LinkedHashMap<String, User> m_users = new LinkedHashMap<String, User>();
	private LinkedHashMap<String, X509CRLHolder> m_crls = new LinkedHashMap<String, X509CRLHolder>();

	private X500Name m_caName = new X500Name("C=JP,O=testca,CN=testca");
	private KeyPair m_caKey;
	private X509CertificateHolder m_caCert;
	private KeyPair m_opKey;
	private X509CertificateHolder m_opCert;
	private KeyPair m_tlsKey;
	private X509CertificateHolder m_tlsCert;
	private int m_nextSerial = 1;
	private int m_nextAccept = 1;
	private int m_crlNumber = 1;

	/**
	 * Makes the CA "testca" (serial 1), the operator certificate (serial 2, profile "Operators",
	 * its key stored under the key password "abcde"), a TLS server certificate for localhost, and
	 * the initial profiles.
	 */
	public CAState() throws Exception
	{
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		m_caKey = gen.generateKeyPair();
		m_opKey = gen.generateKeyPair();
		m_tlsKey = gen.generateKeyPair();

		Profile p = addProfile("SMIME user", CERTS);
		p.m_exts.add(ext(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment)));
		p.m_exts.add(ext(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_emailProtection)));
		p = addProfile("Operators", CERTS);
		p.m_exts.add(ext(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment)));
		p.m_exts.add(ext(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(new KeyPurposeId[] { KeyPurposeId.id_kp_clientAuth, KeyPurposeId.id_kp_emailProtection })));
		p = addProfile("CA", CERTS);
		p.m_exts.add(ext(Extension.basicConstraints, true, new BasicConstraints(true)));
		p.m_exts.add(ext(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign)));
		addProfile("CRL", CRL_EE);
		addProfile("ARL", CRL_CA);
		addProfile("CRL-All", CRL_ALL);

		m_caCert = issue("CA", m_caName, spki(m_caKey.getPublic()), 0, null, null, null).m_cert;
		Cert op = issue("Operators", new X500Name("C=JP,O=testca,CN=operator"), spki(m_opKey.getPublic()), 0, null, null, null);
		op.m_key = m_opKey.getPrivate().getEncoded();
		op.m_keyPass = OPERATOR_PASSWORD;
		m_opCert = op.m_cert;

		// The TLS server certificate is not listed: its serial lies far above the sequential ones.
		Vector<Extension> tls = new Vector<Extension>();
		tls.add(Extension.getInstance(ext(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment))));
		tls.add(Extension.getInstance(ext(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth))));
		tls.add(Extension.getInstance(ext(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName[] {
			new GeneralName(GeneralName.dNSName, "localhost"), new GeneralName(GeneralName.iPAddress, "127.0.0.1") }))));
		BigInteger tlsSerial = BigInteger.valueOf(Integer.MAX_VALUE).add(BigInteger.valueOf(new SecureRandom().nextInt(Integer.MAX_VALUE)));
		m_tlsCert = build(new X500Name("C=JP,O=testca,CN=localhost"), spki(m_tlsKey.getPublic()), tlsSerial, null, null, tls);
	}

	/**
	 * Writes the operator's PKCS#12 "0000002.p12" (password "abcde") and the JKS trust store
	 * "truststore.jks" holding the CA certificate (password "changeit") into dir.
	 */
	public void writeClientFiles(File dir) throws Exception
	{
		dir.mkdirs();
		KeyStore p12 = KeyStore.getInstance("PKCS12");
		p12.load(null, null);
		p12.setKeyEntry("operator", m_opKey.getPrivate(), OPERATOR_PASSWORD.toCharArray(), new Certificate[] { jdk(m_opCert), jdk(m_caCert) });
		try (OutputStream out = new FileOutputStream(new File(dir, "0000002.p12")))
		{
			p12.store(out, OPERATOR_PASSWORD.toCharArray());
		}
		KeyStore jks = KeyStore.getInstance("JKS");
		jks.load(null, null);
		jks.setCertificateEntry(CA_NAME, jdk(m_caCert));
		try (OutputStream out = new FileOutputStream(new File(dir, "truststore.jks")))
		{
			jks.store(out, TRUSTSTORE_PASSWORD.toCharArray());
		}
	}

	/**
	 * The TLS server key and chain, in a key store protected by pass.
	 */
	public KeyStore tlsKeyStore(char[] pass) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("localhost", m_tlsKey.getPrivate(), pass, new Certificate[] { jdk(m_tlsCert), jdk(m_caCert) });
		return ks;
	}

	public X509Certificate caCertificate() throws Exception
	{
		return jdk(m_caCert);
	}

	/**
	 * True if cert is signed by the CA key.
	 */
	public boolean issuedByCA(X509Certificate cert)
	{
		try
		{
			cert.verify(m_caKey.getPublic());
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * BIND: the answer part, the CA certificate.
	 */
	ASN1EncodableVector bindAnswer()
	{
		return parts(Ber.cons(0, m_caCert.toASN1Structure()));
	}

	/**
	 * Checks a simple bind's name and password.
	 */
	synchronized void checkUser(String name, String pass) throws Refusal
	{
		User u = m_users.get(name);
		if (u == null || !u.m_pass.equals(pass))
		{
			throw new Refusal(AUTH_ERROR, "bad user name or password");
		}
	}

	/**
	 * The grant bits of a user (0 when it no longer exists).
	 */
	synchronized int grantOf(String name)
	{
		User u = m_users.get(name);
		return (u == null) ? 0 : u.m_grant;
	}

	/**
	 * SIGN { OCTET STRING profile, ENUMERATED format, OCTET STRING body, [0] serial OPT }
	 * answered with [0] { Certificate }.
	 */
	synchronized ASN1EncodableVector sign(Vector<ASN1Primitive> req) throws Exception
	{
		String name = Ber.text(req.elementAt(0));
		int format = Ber.integer(req.elementAt(1));
		byte[] body = Ber.contents(req.elementAt(2));
		ASN1Primitive sn = Ber.find(req, 0);
		int snum = (sn == null) ? 0 : Ber.integer(sn);
		profileOf(name, true);

		X500Name subject = null;
		SubjectPublicKeyInfo key = null;
		Date notBefore = null;
		Date notAfter = null;
		Vector<Extension> exts = new Vector<Extension>();
		if (format == 0)
		{
			PKCS10CertificationRequest csr = verify(body);
			subject = csr.getSubject();
			key = csr.getSubjectPublicKeyInfo();
		}
		else if (format == 1)
		{
			// CertTemplate: [1] serial, [4] { [0] notBefore, [1] notAfter }, [5] { Name },
			// [6] SubjectPublicKeyInfo contents, [9] { Extension... }
			Vector<ASN1Primitive> tmpl = Ber.items(ASN1Primitive.fromByteArray(body));
			for (ASN1Primitive f : tmpl)
			{
				switch (Ber.tagNo(f))
				{
					case 1:
						snum = (snum > 0) ? snum : Ber.integer(f);
						break;
					case 4:
						for (ASN1Primitive t : Ber.items(f))
						{
							if (Ber.tagNo(t) == 0)
							{
								notBefore = date(Ber.text(t));
							}
							else
							{
								notAfter = date(Ber.text(t));
							}
						}
						break;
					case 5:
						subject = X500Name.getInstance(Ber.items(f).elementAt(0));
						break;
					case 6:
						key = SubjectPublicKeyInfo.getInstance(new DERSequence(Ber.items(f).toArray(new ASN1Encodable[0])));
						break;
					case 9:
						for (ASN1Primitive e : Ber.items(f))
						{
							exts.add(Extension.getInstance(e));
						}
						break;
				}
			}
			if (subject == null)
			{
				throw new Refusal(BAD_SUBJECTNAME, "no subject in the template");
			}
			if (key == null)
			{
				throw new Refusal(PROTOCOL_ERROR, "no public key in the template");
			}
		}
		else
		{
			throw new Refusal(PROTOCOL_ERROR, "unknown request format " + format);
		}
		if (snum > 0 && m_certs.containsKey(snum))
		{
			throw new Refusal(BAD_SERIAL_NUMBER, "serial number " + snum + " is in use");
		}
		return parts(Ber.cons(0, issue(name, subject, key, snum, notBefore, notAfter, exts).m_cert.toASN1Structure()));
	}

	/**
	 * LIST { OCTET STRING profile, INTEGER serial OPT, UTF8String subjectQuery OPT } answered
	 * with [0] { CertStatus... }.
	 */
	synchronized ASN1EncodableVector list(Vector<ASN1Primitive> req) throws Exception
	{
		String name = Ber.text(req.elementAt(0));
		int snum = 0;
		String query = null;
		for (int i = 1; i < req.size(); i++)
		{
			if (req.elementAt(i) instanceof ASN1Integer)
			{
				snum = Ber.integer(req.elementAt(i));
			}
			else
			{
				query = Ber.text(req.elementAt(i));
			}
		}
		checkName(name);
		ASN1EncodableVector stats = new ASN1EncodableVector();
		if (name.equals("CSR"))
		{
			for (Csr r : m_csrs.values())
			{
				if ((snum <= 0 || r.m_snum == snum) && matches(r.m_req.getSubject(), query))
				{
					stats.add(status(r));
				}
			}
		}
		else
		{
			if (!name.equals("*"))
			{
				profileOf(name, false);
			}
			for (Cert c : m_certs.values())
			{
				if ((name.equals("*") || name.equals(c.m_profile)) && (snum <= 0 || c.m_snum == snum) && matches(c.m_cert.getSubject(), query))
				{
					stats.add(status(c));
				}
			}
		}
		if (snum > 0 && stats.size() == 0)
		{
			throw new Refusal(NOSUCH_SERIAL_NUMBER, "no such serial number: " + snum);
		}
		return parts(Ber.cons(0, stats));
	}

	/**
	 * PROFILE { OCTET STRING profile, body } where the body's tag is the operation: view 0,
	 * add 1, delete 2, modify 3, extension view 4, add 5, delete 6, update 7, list 8.
	 */
	synchronized ASN1EncodableVector profile(Vector<ASN1Primitive> req) throws Exception
	{
		String name = Ber.text(req.elementAt(0));
		ASN1Primitive body = req.elementAt(1);
		int op = Ber.tagNo(body);
		if (op == 8)
		{
			ASN1EncodableVector names = new ASN1EncodableVector();
			for (String n : m_profiles.keySet())
			{
				names.add(new DEROctetString(n.getBytes("UTF-8")));
			}
			return parts(Ber.cons(2, names));
		}
		if (op == 1)
		{
			checkName(name);
			if (m_profiles.containsKey(name))
			{
				throw new Refusal(BAD_PROFILE, "profile exists: " + name);
			}
			Vector<ASN1Primitive> fields = Ber.items(body);
			String tmpl = (fields.size() > 0 && fields.elementAt(0) instanceof ASN1OctetString) ? Ber.text(fields.elementAt(0)) : null;
			Profile p = addProfile(name, CERTS);
			if (tmpl != null)
			{
				String suffix = " Profile template";
				Profile base = tmpl.endsWith(suffix) ? m_profiles.get(tmpl.substring(0, tmpl.length() - suffix.length())) : null;
				if (base == null)
				{
					apply(p, fields);
					throw new Refusal(NOSUCH_TEMPLATE, "no such template: " + tmpl);
				}
				p.m_kind = base.m_kind;
				p.m_fields.putAll(base.m_fields);
				p.m_times.putAll(base.m_times);
				p.m_exts.addAll(base.m_exts);
			}
			apply(p, fields);
			return parts();
		}
		Profile p = profileOf(name, false);
		switch (op)
		{
			case 0:
				TreeMap<Integer, ASN1Encodable> all = new TreeMap<Integer, ASN1Encodable>(p.m_fields);
				if (p.m_times.size() > 0)
				{
					all.put(2, Ber.cons(2, parts(p.m_times.values().toArray(new ASN1Encodable[0]))));
				}
				return parts(Ber.cons(0, parts(all.values().toArray(new ASN1Encodable[0]))));
			case 2:
				m_profiles.remove(name);
				return parts();
			case 3:
				apply(p, Ber.items(body));
				return parts();
			case 4:
				return parts(Ber.cons(1, parts(p.m_exts.toArray(new ASN1Encodable[0]))));
			case 5:
			case 7:
				Vector<ASN1Primitive> exts = Ber.items(body);
				for (ASN1Primitive e : exts)
				{
					if (op == 7 && indexOf(p, Extension.getInstance(e).getExtnId()) < 0)
					{
						throw new Refusal(NOSUCH_EXTENSION, "no such extension: " + Extension.getInstance(e).getExtnId());
					}
				}
				for (ASN1Primitive e : exts)
				{
					Extension x = Extension.getInstance(e);
					int i = indexOf(p, x.getExtnId());
					ASN1Sequence seq = new DERSequence(new ASN1Encodable[] { x.getExtnId(), ASN1Boolean.getInstance(x.isCritical()), x.getExtnValue() });
					if (i < 0)
					{
						p.m_exts.add(seq);
					}
					else
					{
						p.m_exts.set(i, seq);
					}
				}
				return parts();
			case 6:
				for (ASN1Primitive oid : Ber.items(body))
				{
					int i = indexOf(p, ASN1ObjectIdentifier.getInstance(oid));
					if (i >= 0)
					{
						p.m_exts.remove(i);
					}
				}
				return parts();
			default:
				throw new Refusal(PROTOCOL_ERROR, "unknown profile operation " + op);
		}
	}

	/**
	 * CERT { INTEGER serial, ENUMERATED op, [0] reason OPT, [1] PKCS#8 key OPT, [2] key password
	 * OPT }: update 0, revoke 1, unrevoke 2, export 3, key import 4, key export 5, key delete 6.
	 */
	synchronized ASN1EncodableVector cert(Vector<ASN1Primitive> req) throws Exception
	{
		int snum = Ber.integer(req.elementAt(0));
		int op = Ber.integer(req.elementAt(1));
		ASN1Primitive reason = Ber.find(req, 0);
		ASN1Primitive key = Ber.find(req, 1);
		ASN1Primitive pass = Ber.find(req, 2);
		Cert c = m_certs.get(snum);
		if (c == null)
		{
			throw new Refusal(NOSUCH_SERIAL_NUMBER, "no such serial number: " + snum);
		}
		switch (op)
		{
			case 0:
				Cert n = issue(c.m_profile, c.m_cert.getSubject(), c.m_cert.getSubjectPublicKeyInfo(), 0, null, null, null);
				return parts(Ber.cons(0, n.m_cert.toASN1Structure()));
			case 1:
				int why = (reason == null) ? 0 : Ber.integer(reason);
				if (c.m_revoked != null || why < 0 || why > 10)
				{
					throw new Refusal(BAD_REVOKATION, (c.m_revoked != null) ? "already revoked" : "bad reason " + why);
				}
				c.m_revoked = new Date();
				c.m_reason = why;
				return parts();
			case 2:
				c.m_revoked = null;
				c.m_reason = 0;
				return parts();
			case 3:
				return parts(Ber.cons(0, c.m_cert.toASN1Structure()));
			case 4:
				if (c.m_key != null)
				{
					throw new Refusal(KEY_EXIST, "a key is stored already");
				}
				if (key == null || !keyMatches(Ber.contents(key), c.m_cert))
				{
					throw new Refusal(KEY_UNMATCHED, "the key does not match the certificate");
				}
				c.m_key = Ber.contents(key);
				c.m_keyPass = (pass == null) ? "" : Ber.text(pass);
				return parts();
			case 5:
			case 6:
				if (c.m_key == null)
				{
					throw new Refusal(KEY_NOT_EXIST, "no key is stored");
				}
				if (!c.m_keyPass.equals((pass == null) ? "" : Ber.text(pass)))
				{
					throw new Refusal(KEY_BAD_PASSWORD, "bad key password");
				}
				byte[] der = c.m_key;
				if (op == 6)
				{
					c.m_key = null;
					return parts();
				}
				return parts(Ber.prim(1, der));
			default:
				throw new Refusal(PROTOCOL_ERROR, "unknown certificate operation " + op);
		}
	}

	/**
	 * CSR { ENUMERATED op, INTEGER acceptID, [0] serial OPT, [1] { CertificationRequest } OPT,
	 * [2] profile OPT, [3] reason OPT }: post 0, export 1, delete 2, issue 3, reject 4. Answered
	 * with INTEGER acceptID, INTEGER serial OPT (issue), [0] { CertificationRequest } OPT (export).
	 */
	synchronized ASN1EncodableVector csr(Vector<ASN1Primitive> req) throws Exception
	{
		int op = Ber.integer(req.elementAt(0));
		int id = Ber.integer(req.elementAt(1));
		if (op == 0)
		{
			ASN1Primitive sn = Ber.find(req, 0);
			ASN1Primitive body = Ber.find(req, 1);
			int snum = (sn == null) ? 0 : Ber.integer(sn);
			if (snum > 0 && !m_certs.containsKey(snum))
			{
				throw new Refusal(NOSUCH_SERIAL_NUMBER, "no such serial number: " + snum);
			}
			if (body == null)
			{
				throw new Refusal(REQUEST_BAD_CSR, "no CSR");
			}
			Csr r = new Csr();
			r.m_req = verify(Ber.items(body).elementAt(0).getEncoded(ASN1Encoding.DER));
			r.m_id = m_nextAccept++;
			m_csrs.put(r.m_id, r);
			return parts(new ASN1Integer(r.m_id));
		}
		Csr r = m_csrs.get(id);
		if (r == null)
		{
			throw new Refusal(REQUEST_BAD_ACCEPT_ID, "no such accept ID: " + id);
		}
		switch (op)
		{
			case 1:
				return parts(new ASN1Integer(id), Ber.cons(0, r.m_req.toASN1Structure()));
			case 2:
				m_csrs.remove(id);
				return parts(new ASN1Integer(id));
			case 3:
			case 4:
				if (r.m_status != 1)
				{
					throw new Refusal(REQUEST_OP_DONE, "request " + id + " is judged already");
				}
				if (op == 4)
				{
					r.m_status = 4;
					r.m_judged = new Date();
					return parts(new ASN1Integer(id));
				}
				ASN1Primitive prof = Ber.find(req, 2);
				String name = (prof == null) ? "" : Ber.text(prof);
				profileOf(name, true);
				Cert c = issue(name, r.m_req.getSubject(), r.m_req.getSubjectPublicKeyInfo(), 0, null, null, null);
				r.m_status = 2;
				r.m_snum = c.m_snum;
				r.m_judged = new Date();
				return parts(new ASN1Integer(id), new ASN1Integer(c.m_snum));
			default:
				throw new Refusal(PROTOCOL_ERROR, "unknown CSR operation " + op);
		}
	}

	/**
	 * CRL { OCTET STRING profile, ENUMERATED op } (issue 0, export 1) answered with
	 * [0] { CertificateList }.
	 */
	synchronized ASN1EncodableVector crl(Vector<ASN1Primitive> req) throws Exception
	{
		String name = Ber.text(req.elementAt(0));
		int op = Ber.integer(req.elementAt(1));
		checkName(name);
		Profile p = m_profiles.get(name);
		if (p == null || p.m_kind == CERTS)
		{
			throw new Refusal(NOSUCH_PROFILE, "no such CRL profile: " + name);
		}
		if (op != 0 && op != 1)
		{
			throw new Refusal(PROTOCOL_ERROR, "unknown CRL operation " + op);
		}
		X509CRLHolder crl = m_crls.get(name);
		if (op == 0 || crl == null)
		{
			Date now = new Date();
			X509v2CRLBuilder b = new X509v2CRLBuilder(m_caName, now);
			b.setNextUpdate(new Date(now.getTime() + 24L * 3600 * 1000));
			for (Cert c : m_certs.values())
			{
				if (c.m_revoked != null && (p.m_kind == CRL_ALL || c.m_ca == (p.m_kind == CRL_CA)))
				{
					b.addCRLEntry(BigInteger.valueOf(c.m_snum), c.m_revoked, c.m_reason);
				}
			}
			b.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(m_crlNumber++)));
			crl = b.build(signer());
			m_crls.put(name, crl);
		}
		return parts(Ber.cons(0, crl.toASN1Structure()));
	}

	/**
	 * SERVER { ENUMERATED op, UserInfo { OCTET STRING name, [0] password, [1] old password,
	 * [2] uid, [3] gid, [4] grant, [5] option } }: add 0, delete 1, modify 2, change password 3.
	 */
	synchronized ASN1EncodableVector server(Vector<ASN1Primitive> req) throws Exception
	{
		int op = Ber.integer(req.elementAt(0));
		Vector<ASN1Primitive> info = Ber.items(req.elementAt(1));
		String name = Ber.text(info.elementAt(0));
		if (name.length() == 0)
		{
			throw new Refusal(BAD_USERNAME, "no user name");
		}
		User u = m_users.get(name);
		if (op == 0)
		{
			if (u != null)
			{
				throw new Refusal(BAD_USERNAME, "user exists: " + name);
			}
			u = new User();
			m_users.put(name, u);
		}
		else if (u == null)
		{
			throw new Refusal(NOSUCH_USERNAME, "no such user: " + name);
		}
		switch (op)
		{
			case 1:
				m_users.remove(name);
				return parts();
			case 3:
				ASN1Primitive old = Ber.find(info, 1);
				ASN1Primitive pass = Ber.find(info, 0);
				if (old == null || !Ber.text(old).equals(u.m_pass))
				{
					throw new Refusal(BAD_OLDPASSWORD, "bad old password");
				}
				u.m_pass = (pass == null) ? u.m_pass : Ber.text(pass);
				return parts();
			case 0:
			case 2:
				for (ASN1Primitive f : info)
				{
					switch (Ber.tagNo(f))
					{
						case 0:
							u.m_pass = Ber.text(f);
							break;
						case 2:
							u.m_uid = Ber.integer(f);
							break;
						case 3:
							u.m_gid = Ber.integer(f);
							break;
						case 4:
							u.m_grant = Ber.integer(f);
							break;
						case 5:
							u.m_opt = Ber.text(f);
							break;
					}
				}
				return parts();
			default:
				throw new Refusal(PROTOCOL_ERROR, "unknown server operation " + op);
		}
	}

	/**
	 * EXTENDED { [0] OID text, [1] value OPT } answered with the same OID and value.
	 */
	ASN1EncodableVector extended(Vector<ASN1Primitive> req) throws Exception
	{
		ASN1Primitive oid = Ber.find(req, 0);
		ASN1Primitive val = Ber.find(req, 1);
		if (oid == null)
		{
			throw new Refusal(PROTOCOL_ERROR, "no OID");
		}
		ASN1EncodableVector ret = parts(Ber.prim(0, Ber.contents(oid)));
		if (val != null)
		{
			ret.add(Ber.prim(1, Ber.contents(val)));
		}
		return ret;
	}

	// ---- helpers

	private static ASN1EncodableVector parts(ASN1Encodable... elems)
	{
		ASN1EncodableVector ret = new ASN1EncodableVector();
		ret.addAll(elems);
		return ret;
	}

	private Profile addProfile(String name, int kind) throws IOException
	{
		Profile p = new Profile();
		p.m_kind = kind;
		if (kind == CERTS)
		{
			// every ProfContents field set: version, base number, start, end, update, key,
			// signature algorithm, subject template, policy flag
			p.m_fields.put(0, Ber.prim(0, new ASN1Integer(2)));
			p.m_fields.put(1, Ber.prim(1, new ASN1Integer(1000)));
			p.m_times.put(0, Ber.cons(0, DERNull.INSTANCE));
			p.m_times.put(1, Ber.cons(1, new ASN1Integer(365L * 24 * 3600)));
			p.m_times.put(2, Ber.cons(2, new ASN1Integer(30L * 24 * 3600)));
			p.m_fields.put(3, Ber.cons(3, parts(PKCSObjectIdentifiers.rsaEncryption, new ASN1Integer(2048))));
			p.m_fields.put(4, Ber.prim(4, PKCSObjectIdentifiers.sha256WithRSAEncryption));
			p.m_fields.put(5, new DERTaggedObject(false, 5, new X500Name("C=JP,O=testca").toASN1Primitive()));
			p.m_fields.put(6, Ber.prim(6, new DERBitString(new byte[] { (byte)0x90, 0x00 }, 0)));
		}
		m_profiles.put(name, p);
		return p;
	}

	/**
	 * Stores the ProfContents fields given (the template name is not a field).
	 */
	private static void apply(Profile p, Vector<ASN1Primitive> fields) throws IOException
	{
		for (ASN1Primitive f : fields)
		{
			int n = Ber.tagNo(f);
			if (n == 2)
			{
				for (ASN1Primitive t : Ber.items(f))
				{
					p.m_times.put(Ber.tagNo(t), t);
				}
			}
			else if (n >= 0)
			{
				p.m_fields.put(n, f);
			}
		}
	}

	private static void checkName(String name) throws Refusal
	{
		if (name.length() == 0 || name.length() > 64)
		{
			throw new Refusal(BAD_PROFILE, "bad profile name");
		}
	}

	private Profile profileOf(String name, boolean certs) throws Refusal
	{
		checkName(name);
		Profile p = m_profiles.get(name);
		if (p == null || (certs && p.m_kind != CERTS))
		{
			throw new Refusal(NOSUCH_PROFILE, "no such profile: " + name);
		}
		return p;
	}

	private static int indexOf(Profile p, ASN1ObjectIdentifier oid)
	{
		for (int i = 0; i < p.m_exts.size(); i++)
		{
			if (Extension.getInstance(p.m_exts.elementAt(i)).getExtnId().equals(oid))
			{
				return i;
			}
		}
		return -1;
	}

	private static ASN1Sequence ext(ASN1ObjectIdentifier oid, boolean critical, ASN1Encodable value) throws IOException
	{
		return new DERSequence(new ASN1Encodable[] { oid, ASN1Boolean.getInstance(critical), new DEROctetString(value.toASN1Primitive().getEncoded(ASN1Encoding.DER)) });
	}

	private static SubjectPublicKeyInfo spki(PublicKey key)
	{
		return SubjectPublicKeyInfo.getInstance(key.getEncoded());
	}

	private ContentSigner signer() throws Exception
	{
		return new JcaContentSignerBuilder("SHA256withRSA").build(m_caKey.getPrivate());
	}

	/**
	 * Builds a certificate signed by the CA key, valid from an hour ago for a year unless dates
	 * are given.
	 */
	private X509CertificateHolder build(X500Name subject, SubjectPublicKeyInfo key, BigInteger serial, Date notBefore, Date notAfter, Vector<Extension> exts) throws Exception
	{
		long now = System.currentTimeMillis();
		notBefore = (notBefore != null) ? notBefore : new Date(now - 3600L * 1000);
		notAfter = (notAfter != null) ? notAfter : new Date(now + 365L * 24 * 3600 * 1000);
		X509v3CertificateBuilder b = new X509v3CertificateBuilder(m_caName, serial, notBefore, notAfter, subject, key);
		for (Extension e : exts)
		{
			b.addExtension(e);
		}
		return b.build(signer());
	}

	/**
	 * Issues and keeps a certificate under a profile, carrying the profile's extensions and then
	 * the extra ones (which replace those with the same OID). serial 0 takes the next free one.
	 */
	private Cert issue(String profile, X500Name subject, SubjectPublicKeyInfo key, int serial, Date notBefore, Date notAfter, Vector<Extension> extra) throws Exception
	{
		LinkedHashMap<ASN1ObjectIdentifier, Extension> exts = new LinkedHashMap<ASN1ObjectIdentifier, Extension>();
		Profile p = m_profiles.get(profile);
		if (p != null)
		{
			for (ASN1Sequence e : p.m_exts)
			{
				exts.put(Extension.getInstance(e).getExtnId(), Extension.getInstance(e));
			}
		}
		if (extra != null)
		{
			for (Extension e : extra)
			{
				exts.put(e.getExtnId(), e);
			}
		}
		if (serial <= 0)
		{
			while (m_certs.containsKey(m_nextSerial))
			{
				m_nextSerial++;
			}
			serial = m_nextSerial++;
		}
		Cert c = new Cert();
		c.m_snum = serial;
		c.m_profile = profile;
		c.m_cert = build(subject, key, BigInteger.valueOf(serial), notBefore, notAfter, new Vector<Extension>(exts.values()));
		BasicConstraints bc = (c.m_cert.getExtensions() == null) ? null : BasicConstraints.fromExtensions(c.m_cert.getExtensions());
		c.m_ca = (bc != null && bc.isCA());
		m_certs.put(serial, c);
		return c;
	}

	/**
	 * Parses a PKCS#10 request and checks its signature.
	 */
	private static PKCS10CertificationRequest verify(byte[] der) throws Refusal
	{
		try
		{
			JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(der);
			if (csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getPublicKey())))
			{
				return csr;
			}
		}
		catch (Exception e)
		{
			throw new Refusal(REQUEST_BAD_CSR, "bad CSR: " + e);
		}
		throw new Refusal(REQUEST_BAD_CSR, "bad CSR signature");
	}

	/**
	 * True if the PKCS#8 private key signs what the certificate's public key verifies.
	 */
	private static boolean keyMatches(byte[] pkcs8, X509CertificateHolder cert)
	{
		try
		{
			PublicKey pub = jdk(cert).getPublicKey();
			PrivateKey prv = KeyFactory.getInstance(pub.getAlgorithm()).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
			Signature sig = Signature.getInstance(pub.getAlgorithm().equals("EC") ? "SHA256withECDSA" : "SHA256with" + pub.getAlgorithm());
			sig.initSign(prv);
			sig.update(pkcs8);
			byte[] s = sig.sign();
			sig.initVerify(pub);
			sig.update(pkcs8);
			return sig.verify(s);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	private static X509Certificate jdk(X509CertificateHolder cert) throws Exception
	{
		return new JcaX509CertificateConverter().getCertificate(cert);
	}

	/**
	 * A subject as an RFC 2253 string, e-mail addresses readable.
	 */
	private static String rfc2253(X500Name name) throws IOException
	{
		return new X500Principal(name.getEncoded()).getName(X500Principal.RFC2253, EMAIL);
	}

	/**
	 * True if the query is null or the subject (as RFC 2253 or as X500Principal.toString) holds
	 * it, ignoring case.
	 */
	private static boolean matches(X500Name name, String query) throws IOException
	{
		if (query == null)
		{
			return true;
		}
		String q = query.toLowerCase();
		return rfc2253(name).toLowerCase().contains(q) || new X500Principal(name.getEncoded()).toString().toLowerCase().contains(q);
	}

	private static Date date(String gentime)
	{
		try
		{
			return new ASN1GeneralizedTime(gentime).getDate();
		}
		catch (Exception e)
		{
			return null;
		}
	}

	private static DERGeneralizedTime time(Date d)
	{
		SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return new DERGeneralizedTime(f.format(d));
	}

	/**
	 * Status flags as a BIT STRING: flag bit n is BIT STRING bit n (bit 0 the high bit of the
	 * first octet).
	 */
	private static DERBitString bits(int flags)
	{
		byte[] b = new byte[2];
		for (int i = 0; i < 16; i++)
		{
			if ((flags & (1 << i)) != 0)
			{
				b[i / 8] |= (byte)(0x80 >> (i % 8));
			}
		}
		return new DERBitString(b, 0);
	}

	/**
	 * CertStatus of a certificate: flags CA 0, expired 1, revoked 2, key stored 8.
	 */
	private static ASN1Encodable status(Cert c) throws IOException
	{
		int flags = (c.m_ca ? 0x01 : 0) | (c.m_cert.getNotAfter().before(new Date()) ? 0x02 : 0) | ((c.m_revoked != null) ? 0x04 : 0) | ((c.m_key != null) ? 0x100 : 0);
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(bits(flags));
		v.add(new ASN1Integer(c.m_snum));
		v.add(new DERUTF8String(rfc2253(c.m_cert.getSubject())));
		v.add(time(c.m_cert.getNotBefore()));
		v.add(time(c.m_cert.getNotAfter()));
		if (c.m_revoked != null)
		{
			v.add(time(c.m_revoked));
			v.add(Ber.prim(1, new ASN1Integer(c.m_reason)));
		}
		return new DERSequence(v);
	}

	/**
	 * CertStatus of a CSR: flags waiting 0, issued 1, rejected 2; the issued serial or 0; the
	 * post and judge times; [0] the accept ID.
	 */
	private static ASN1Encodable status(Csr r) throws IOException
	{
		ASN1EncodableVector v = new ASN1EncodableVector();
		v.add(bits(r.m_status));
		v.add(new ASN1Integer(r.m_snum));
		v.add(new DERUTF8String(rfc2253(r.m_req.getSubject())));
		v.add(time(r.m_posted));
		v.add(time((r.m_judged != null) ? r.m_judged : r.m_posted));
		v.add(Ber.prim(0, new ASN1Integer(r.m_id)));
		return new DERSequence(v);
	}
}
