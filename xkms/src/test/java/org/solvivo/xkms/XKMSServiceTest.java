/*
 * Runs the XKMS client classes against a live XKMSService inside this JVM and checks its answers
 * for register, locate, validate and revoke, plus proof-of-possession checks, a CA missing from
 * the trust store, KeyValue parsing, mail to the administrator and license checks in authmode 1.
 * start() brings up the CA server and an Axis HTTP server once for the class. Before each test the
 * settings file under catalina.home/conf is rewritten from the shipped one, so a test that changes
 * settings() affects only itself. The CA keeps every certificate across tests, so newName() gives
 * each test its own subject names.
 */
package org.solvivo.xkms;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.configuration.FileProvider;
import org.apache.axis.message.MessageElement;
import org.apache.axis.message.SOAPBodyElement;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.apache.xml.security.Init;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Constants;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.solvivo.lcmpca.CAServer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;

/**
 * The XKMS jobs end to end: the client classes' call(url), Axis's SimpleAxisServer with the
 * shipped server-config.wsdd, XKMSService, LCMP and the CA stand-in, all in this JVM. The
 * service's catalina.home is a temporary folder whose conf/ holds the shipped settings pointed
 * at the stand-in.
 */
public class XKMSServiceTest {

  @TempDir
  static Path m_home;
  private static CAServer m_ca;
  private static SimpleAxisServer m_axis;
  private static String m_url;
  /**
   * Loaded from the CA's own truststore.jks so tests can check that the chain's first certificate
   * is the CA certificate.
   */
  private static KeyStore m_trust;
  /**
   * Static because JUnit makes a new instance per test; the count must keep rising across tests so
   * names never repeat.
   */
  private static int m_count = 0;

  @BeforeAll
  static void start() throws Exception {
    File ca = m_home.resolve("ca").toFile();
    // The CA writes its key files and truststore.jks into ca/; its port is read back with
    // getPort() in settings() rather than fixed.
    m_ca = CAServer.start(0, ca);
    m_trust = KeyStore.getInstance("JKS");
    try (InputStream in = new FileInputStream(new File(ca, "truststore.jks"))) {
      m_trust.load(in, "changeit".toCharArray());
    }
    // settings() writes conf/xkms-solvivo.properties under catalina.home, and FileOutputStream
    // fails if this folder is missing.
    m_home.resolve("conf").toFile().mkdir();
    // Set before the Axis server starts so the service finds its settings under this folder.
    System.setProperty("catalina.home", m_home.toString());

    // Port 0 lets the system choose a free port; the same socket is handed to Axis so the URL
    // below uses the port actually bound.
    ServerSocket ss = new ServerSocket(0);
    m_axis = new SimpleAxisServer();
    // Deploys the services listed in the working directory's server-config.wsdd, which XKMSService
    // is published under.
    m_axis.setMyConfig(new FileProvider("server-config.wsdd"));
    m_axis.setServerSocket(ss);
    m_axis.start(true);
    m_url = "http://localhost:" + ss.getLocalPort() + "/axis/services/XKMSService";
  }

  @AfterAll
  static void stop() {
    // Axis is stopped first, so no request is still reaching the CA when it goes down.
    m_axis.stop();
    m_ca.stop();
  }

  @BeforeEach
  void shippedSettings() throws Exception {
    // Restores the shipped settings so changes made by a test, such as authmode or trustCAStore,
    // do not leak into the next one.
    settings();
  }

  /**
   * Writes the shipped settings, pointed at the stand-in, into catalina.home with the given
   * key, value changes.
   */
  static void settings(String... kv) throws Exception {
    Properties p = new Properties();
    // A relative path, so it reads the shipped file from the working directory, not the copy under
    // catalina.home.
    try (InputStream in = new FileInputStream("conf/xkms-solvivo.properties")) {
      p.load(in);
    }
    // Ends with a separator so file names can be appended directly, as in ca + "0000002.p12".
    String ca = m_home.resolve("ca") + File.separator;
    p.setProperty("org.solvivo.xkms.caPort", "" + m_ca.getPort());
    p.setProperty("org.solvivo.xkms.opCertP12", ca + "0000002.p12");
    p.setProperty("org.solvivo.xkms.trustCAStore", ca + "truststore.jks");
    // Made absolute because the service resolves them from its own settings, not from this test's
    // working directory.
    p.setProperty("org.solvivo.xkms.license", new File("conf/license.txt").getAbsolutePath());
    p.setProperty("org.solvivo.xkms.acceptCsr2", new File("conf/acceptCsr2.txt").getAbsolutePath());
    // kv is read as key, value pairs with the prefix added; settings("authmode", "1") sets
    // org.solvivo.xkms.authmode=1. An odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < kv.length; i += 2) {
      p.setProperty("org.solvivo.xkms." + kv[i], kv[i + 1]);
    }
    try (OutputStream out = new FileOutputStream(m_home.resolve("conf/xkms-solvivo.properties").toFile())) {
      p.store(out, null);
    }
  }

  static String newName() {
    // Pads to three digits: the first call gives xkms-test-001, the twelfth xkms-test-012.
    return String.format("xkms-test-%03d", ++m_count);
  }

  /**
   * Every call makes a new 2048-bit RSA pair, so each registration has its own key.
   */
  static KeyPair newKey() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    return kpg.generateKeyPair();
  }

  /** Registers a fresh key for CN=name; gives the CA chain and the new certificate. */
  static X509Certificate[] register(String name) throws Exception {
    KeyPair kp = newKey();
    XKMSRegisterResult res = new XKMSRegister(kp.getPublic(), kp.getPrivate(),
                                              "CN=" + name + ", O=Solvivo, C=JP", null).call(m_url);
    // Fails the test unless the registration succeeded with no ResultMinor; element 0 of the
    // result is the CA certificate and element 1 the new one.
    assertResult("Success", null, res);
    return res.getX509Cert();
  }

  /**
   * Sends a RegisterRequest for kp built here, whose ProofOfPosession is kp's signature of ref;
   * with signed, the request as a whole is signed too, with another key.
   */
  static XKMSRegisterResult registerSigned(KeyPair kp, String ref, boolean signed) throws Exception {
    // Built by hand, not with XKMSRegister, so the test can choose what the ProofOfPosession
    // signature references.
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    XKMSMessage m = new XKMSMessage();
    Element root = m.getRequestRoot(doc, "RegisterRequest", m_url);
    doc.appendChild(root);
    m.appendStrArrayElement(doc, root, new String[] { "X509Cert", "X509Chain" }, "RespondWith");
    Element proto = (Element)root.appendChild(doc.createElement("PrototypeKeyBinding"));
    // The reference "#proto" in the proof of possession points at this Id.
    proto.setAttributeNS(null, "Id", "proto");
    m.appendKeyValue(doc, (Element)proto.appendChild(doc.createElement("KeyInfo")), kp.getPublic());
    Element use = (Element)proto.appendChild(doc.createElement("UseKeyWith"));
    use.setAttributeNS(null, "Application", "urn:ietf:rfc:2459");
    use.setAttributeNS(null, "Identifier", "CN=" + newName());
    // Signed first; the optional whole-request signature is then inserted as root's first child,
    // ahead of this element.
    sign(doc, (Element)root.appendChild(doc.createElement("ProofOfPosession")), ref, kp.getPrivate());
    if (signed) {
      // Made with a throwaway key and no KeyInfo; the test expects Success anyway, so the service
      // accepts the request with this extra signature.
      sign(doc, root, "", newKey().getPrivate());
    }
    Call call = (Call)new Service().createCall();
    call.setTargetEndpointAddress(new URL(m_url));
    // invoke with body elements returns the response body as a Vector of elements; the first one
    // is the RegisterResult, handed to XKMSRegisterResult as DOM.
    Vector<?> res = (Vector<?>)call.invoke(new SOAPBodyElement[] { new SOAPBodyElement(root) });
    return new XKMSRegisterResult(((MessageElement)res.get(0)).getAsDOM());
  }

  /** Puts into parent, first, an enveloped signature of ref made with key. */
  static void sign(Document doc, Element parent, String ref, PrivateKey key) throws Exception {
    // Initializes the XML Security library before any XMLSignature is built.
    Init.init();
    XMLSignature sig = new XMLSignature(doc, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1);
    // The Signature element is placed in the document before the reference is added, so the
    // enveloped transform can leave it out of its own digest.
    parent.insertBefore(sig.getElement(), parent.getFirstChild());
    Transforms t = new Transforms(doc);
    t.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
    t.addTransform(Transforms.TRANSFORM_C14N_OMIT_COMMENTS);
    // ref "" digests the whole document, "#proto" only the element with that Id; the digest is
    // SHA-1 and the signature RSA-SHA1.
    sig.addDocument(ref, t, Constants.ALGO_ID_DIGEST_SHA1);
    sig.sign(key);
  }

  /**
   * A null minor asserts that the result has no ResultMinor at all.
   */
  static void assertResult(String major, String minor, XKMSMessage res) {
    assertEquals(major, res.getResultMajor());
    assertEquals(minor, res.getResultMinor());
  }

  static void assertStatus(String status, String[] reasons, XKMSValidateResult res) {
    assertResult("Success", null, res);
    assertEquals(status, res.getStatus());
    // Valid results are checked against their ValidReason list, all others against InvalidReason;
    // the order counts for assertArrayEquals.
    assertArrayEquals(reasons, status.equals("Valid") ? res.getValidReason() : res.getInvalidReason());
  }

  /**
   * The four reasons in the order the service lists them for a good certificate.
   */
  static final String[] ALL_REASONS = { "Signature", "IssuerTrust", "RevocationStatus", "ValidityInterval" };
  static final String[] REVOKED = { "RevocationStatus" };

  @Test
  void registerGivesTheChainAndANewCertificate() throws Exception {
    KeyPair kp = newKey();
    String name = newName();
    XKMSRegisterResult res = new XKMSRegister(kp.getPublic(), kp.getPrivate(), "CN=" + name + ", O=Solvivo",
                                              name + "@example.com").call(m_url);
    assertResult("Success", null, res);
    assertEquals("Valid", res.getStatus());
    assertArrayEquals(ALL_REASONS, res.getValidReason());
    X509Certificate[] certs = res.getX509Cert();
    // Two certificates: the CA's, which must be in the trust store, and the new one, which the
    // CA's key must verify.
    assertEquals(2, certs.length);
    assertNotNull(m_trust.getCertificateAlias(certs[0]));
    certs[1].verify(certs[0].getPublicKey());
    assertEquals(kp.getPublic(), certs[1].getPublicKey());
    // The e-mail given to XKMSRegister comes back as an EMAILADDRESS attribute placed ahead of the
    // subject name.
    assertEquals(new X500Principal("EMAILADDRESS=" + name + "@example.com, CN=" + name + ", O=Solvivo"),
                 certs[1].getSubjectX500Principal());

    // the proof of possession made with another key than the one registered
    XKMSRegister other = new XKMSRegister(kp.getPublic(), newKey().getPrivate(), "CN=" + name, null);
    // The request carries kp's public key but a proof signed with an unrelated private key, so the
    // service refuses it.
    assertResult("Sender", "Refused", other.call(m_url));
  }

  @Test
  void theProofOfPossessionIsItsSignatureOfThePrototypeKeyBinding() throws Exception {
    // One key for both requests; only the signatures differ.
    KeyPair kp = newKey();
    // the request signed as a whole, ahead of the proof of possession
    assertResult("Success", null, registerSigned(kp, "#proto", true));
    // the proof of possession signing the whole request instead of the PrototypeKeyBinding
    assertResult("Sender", "Refused", registerSigned(kp, "", false));
  }

  @Test
  void aCAServerOutsideTheTrustStoreIsRefused() throws Exception {
    File other = m_home.resolve("other").toFile();
    // Started only to create another CA's truststore.jks in other/, then stopped at once.
    CAServer.start(0, other).stop();
    settings("trustCAStore", new File(other, "truststore.jks").toString());
    KeyPair kp = newKey();
    // The running CA is not in the store now named, so the service answers Receiver/Failure;
    // @BeforeEach restores the setting for the next test.
    assertResult("Receiver", "Failure",
                 new XKMSRegister(kp.getPublic(), kp.getPrivate(), "CN=" + newName(), null).call(m_url));
  }

  @Test
  void keyValueTakesIntegersWithoutALeadingZeroByte() throws Exception {
    RSAPublicKey pub = (RSAPublicKey)newKey().getPublic();
    Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    Element ki = doc.createElement("KeyInfo");
    XKMSMessage m = new XKMSMessage();
    m.appendKeyValue(doc, ki, pub);
    // a 2048-bit modulus has its top bit set: written here unsigned, as XML Signature has it
    byte[] mod = pub.getModulus().toByteArray();
    Node text = ki.getElementsByTagName("Modulus").item(0).getFirstChild();
    // toByteArray gives 257 bytes with a leading 0x00 for a 2048-bit modulus; dropping it leaves
    // the 256-byte unsigned form, which must still parse to the same key.
    text.setNodeValue(Base64.getEncoder().encodeToString(Arrays.copyOfRange(mod, 1, mod.length)));
    // Parses the first child that appendKeyValue put into ki.
    assertEquals(pub, m.parseKeyValue((Element)ki.getFirstChild()));
  }

  @Test
  void locateByNameAndByCertificate() throws Exception {
    String name = newName();
    X509Certificate cert = register(name)[1];
    XKMSLocateResult res = new XKMSLocate(name).call(m_url);
    assertResult("Success", null, res);
    // Locating by name returns just the certificate registered for it, not the CA's.
    assertArrayEquals(new X509Certificate[] { cert }, res.getX509Cert());

    res = new XKMSLocate(cert).call(m_url);
    assertResult("Success", null, res);
    assertEquals(cert.getPublicKey(), res.getKeyValue());

    res = new XKMSLocate(name, new String[] { "KeyValue" }, null).call(m_url);
    // Asking only for KeyValue by name is answered Sender/MessageNotSupported.
    assertResult("Sender", "MessageNotSupported", res);
  }

  @Test
  void validateThenRevokeByCertificate() throws Exception {
    String name = newName();
    X509Certificate[] chain = register(name);
    assertStatus("Valid", ALL_REASONS, new XKMSValidate(name).call(m_url));
    assertStatus("Valid", ALL_REASONS, new XKMSValidate(chain).call(m_url));

    // Revokes the issued certificate (index 1), not the CA's.
    assertResult("Success", null, new XKMSRevoke(chain[1]).call(m_url));
    assertStatus("Invalid", REVOKED, new XKMSValidate(chain).call(m_url));
    // Validating by name also sees the revocation, so it finds the same stored certificate.
    assertStatus("Invalid", REVOKED, new XKMSValidate(name).call(m_url));
  }

  @Test
  void revokeByNameRevokesEveryMatch() throws Exception {
    String name = newName();
    X509Certificate[] first = register(name);
    X509Certificate[] second = register(name);
    // Two certificates match the name, so validating by name gives Receiver/TooManyResponses
    // instead of picking one.
    assertResult("Receiver", "TooManyResponses", new XKMSValidate(name).call(m_url));

    // Revoking by the same name revokes both matches, which the two checks by chain confirm.
    assertResult("Success", null, new XKMSRevoke(name).call(m_url));
    assertStatus("Invalid", REVOKED, new XKMSValidate(first).call(m_url));
    assertStatus("Invalid", REVOKED, new XKMSValidate(second).call(m_url));
  }

  @Test
  void registerMailsTheAdministrator() throws Exception {
    // A dynamic port keeps it clear of other servers; the port is read back for the session below.
    GreenMail smtp = new GreenMail(ServerSetupTest.SMTP.dynamicPort());
    smtp.start();
    try {
      // smtpServer names the host only; javax.mail's default Session, which the service takes,
      // is made here first with the port of this SMTP server.
      Properties mp = new Properties();
      mp.put("mail.smtp.host", "localhost");
      mp.put("mail.smtp.port", "" + smtp.getSmtp().getPort());
      // javax.mail keeps the first default Session for the JVM and hands it out later, so the port
      // set here is the one the service uses.
      Session.getDefaultInstance(mp, null);
      settings("smtpServer", "localhost");

      KeyPair kp = newKey();
      String name = newName();
      XKMSRegister reg = new XKMSRegister(kp.getPublic(), kp.getPrivate(), "CN=" + name, name + "@example.com");
      // The value sent as NotBoundAuth comes back in the mail as the License ID.
      reg.setNotBoundAuth("sent-value");
      assertResult("Success", null, reg.call(m_url));

      // Waits up to 5000 ms for one message; the mail may arrive after the response.
      assertTrue(smtp.waitForIncomingEmail(5000, 1));
      MimeMessage msg = smtp.getReceivedMessages()[0];
      assertEquals("admin@localhost", msg.getAllRecipients()[0].toString());
      assertEquals("XKMS: a certificate was issued", msg.getSubject());
      String body = (String)msg.getContent();
      assertTrue(body.contains("License ID: sent-value"), body);
      assertTrue(body.contains("Profile:    SMIME user"), body);
      assertTrue(body.contains("Subject:    CN=" + name), body);
      assertTrue(body.contains("E-mail:     " + name + "@example.com"), body);
    }
    finally {
      // Stops the SMTP server even when an assertion fails.
      smtp.stop();
    }
  }

  @Test
  void authmodeOneWantsALicenseId() throws Exception {
    KeyPair kp = newKey();
    XKMSRegister reg = new XKMSRegister(kp.getPublic(), kp.getPrivate(), "CN=" + newName(), null);
    // Sent with every request below; no license list in this test holds it.
    reg.setLicenseKey("unknown-license-id");

    // the shipped license file, which holds none
    settings("authmode", "1");
    // With authmode 1 and the shipped license file, the unknown license ID is refused.
    assertResult("Sender", "NoAuthentication", reg.call(m_url));
    // Revoke takes no authentication, so any authmode but 0 refuses it
    assertResult("Sender", "NoAuthentication", new XKMSRevoke(newName()).call(m_url));

    // a directory with no license IDs
    Vector<String> filters = new Vector<String>();
    InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    cfg.addAdditionalBindCredentials("cn=admin", "secret");
    cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
    // Records every search filter the service sends, to show how it looks up the license ID.
    cfg.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
      public void processSearchRequest(InMemoryInterceptedSearchRequest req) {
        filters.add(req.getRequest().getFilter().toString());
      }
    });
    InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(cfg);
    // Only the base entry exists, so no search can find a license ID.
    ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
    ldap.startListening();
    try {
      settings("authmode", "1", "ldapServer", "localhost:" + ldap.getListenPort(), "ldapBase", "dc=example,dc=com",
               "ldapAdmin", "cn=admin", "ldapAdminPwd", "secret");
      // Still refused, now after a directory search.
      assertResult("Sender", "NoAuthentication", reg.call(m_url));
      assertEquals(1, filters.size());
      // Exactly one search, for the license ID in employeeNumber.
      assertTrue(filters.get(0).contains("(employeeNumber=unknown-license-id)"));
    }
    finally {
      // Shuts down the directory and closes open connections even if an assertion failed.
      ldap.shutDown(true);
    }
  }
}
