/*
 * Runs the SDK's client against an in-process CA server on the default port. Most tests drive a
 * TLS operator connection bound by client certificate, while others use plain connections, a piped
 * listener, or pure codec and message lookups. The server is started once before all tests and
 * stopped after them, and the static socket factory is reset at the end because one test changes
 * it.
 */
package org.solvivo.lcmp;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.cert.Certificate;
import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.tests.LcmpAPITest;
import org.solvivo.lcmp.util.ProfContents;
import org.solvivo.lcmp.util.UserInfo;
import org.solvivo.lcmpca.CAServer;

/**
 * The SDK's jobs through LCMPConnection against the CA stand-in, run in-process on the default
 * port (LcmpAPITest connects to localhost:11411). Surefire runs in target/.
 */
class LCMPConnectionTest
{
	private static CAServer s_ca;
	private static final String P12 = "ca/0000002.p12";

	@BeforeAll
	static void startCA() throws Exception
	{
		// Starts the server and writes its client files, including the operator's PKCS#12, into
		// the ca folder read below.
		s_ca = CAServer.start(LCMPConnection.DEFAULT_PORT, new File("ca"));
		// LcmpAPITest reads the operator's PKCS#12 from this file name
		Files.copy(Paths.get(P12), Paths.get("d:\\0000002.p12"), StandardCopyOption.REPLACE_EXISTING);
	}

	@AfterAll
	static void stopCA()
	{
		// The socket factory is static, so it is cleared for whatever runs after this class.
		LCMPConnection.setSocketFactory(null);
		s_ca.stop();
	}

	private static LCMPConnection operator() throws Exception
	{
		// A TLS factory carrying the operator's client certificate and trusting any server
		// certificate; the two-argument bind uses that certificate, and the server then allows
		// every operation.
		LCMPSocketFactory ssf = new LCMPTLSSocketFactory();
		ssf.setClientPKCS12(P12, "abcde");
		ssf.setTrustAll();
		LCMPConnection con = new LCMPConnection(ssf);
		con.connect("localhost", LCMPConnection.DEFAULT_PORT);
		con.bind(2, "testca");
		return con;
	}

	@Test
	void lcmpApiSelfTest() throws Exception
	{
		LcmpAPITest.doTestLcmpAPI();
	}

	@Test
	void plainConnectionWithSimpleBindKeepsToItsGrants() throws Exception
	{
		LCMPConnection op = operator();
		UserInfo uinfo = new UserInfo("plainuser");
		// Grants only bind and list, so the profile list below must be refused.
		uinfo.setValue("plainuser", "secret", null, 1, 1, UserInfo.LCMP_GR_BIND | UserInfo.LCMP_GR_LIST);
		op.server(LCMPServer.ADD_USER, uinfo);
		op.disconnect();

		// A null factory gives a plain socket; the server tells it from TLS by its first byte.
		LCMPConnection con = new LCMPConnection(null);
		con.connect("localhost", LCMPConnection.DEFAULT_PORT);
		assertFalse(con.isTLS());
		Certificate[] cacerts = con.bind(2, "testca", "plainuser", "secret".getBytes());
		assertEquals(1, cacerts.length);
		assertEquals(1, con.list("Operators", 2).length);
		LCMPException e = assertThrows(LCMPException.class, () -> con.profileList());
		assertEquals(LCMPException.PERMISSION_DENY, e.getResultCode());
		con.disconnect();
		assertFalse(con.isConnected());

		LCMPConnection bad = new LCMPConnection(null);
		bad.connect("localhost", LCMPConnection.DEFAULT_PORT);
		// A wrong password for an existing user must give AUTH_ERROR rather than a permission
		// error.
		e = assertThrows(LCMPException.class, () -> bad.bind(2, "testca", "plainuser", "wrong".getBytes()));
		assertEquals(LCMPException.AUTH_ERROR, e.getResultCode());
		bad.disconnect();
	}

	@Test
	void asynchronousRequestsAreAnsweredByMessageID() throws Exception
	{
		LCMPConnection con = operator();
		// A null queue starts a new one, and the returned queue is passed on so all three requests
		// end up in it.
		LCMPResponseQueue queue = con.profileList((LCMPResponseQueue)null);
		queue = con.list("Operators", 2, queue);
		queue = con.crl("CRL", 1, queue);
		int[] ids = queue.getMessageIDs();
		assertEquals(3, ids.length);
		// taken out of order: the CRL first, the profile list last
		assertTrue(queue.getResponse(ids[2]) instanceof LCMPCrlResponse);
		assertEquals(2, ((LCMPListResponse)queue.getResponse(ids[1])).getCertStatus()[0].getSerialNumber());
		assertTrue(((LCMPProfileResponse)queue.getResponse(ids[0])).getProfileList().length > 0);
		// Each getResponse takes its ID out of the queue, so none is left and asking again is a
		// local error.
		assertEquals(0, queue.getMessageIDs().length);
		LCMPException e = assertThrows(LCMPException.class, () -> con.getMessageQueue().getResponse(ids[0]));
		assertEquals(LCMPException.LOCAL_ERROR, e.getResultCode());
		con.disconnect();
	}

	@Test
	void connectionsInTwoThreadsGetTheirOwnAnswers() throws Exception
	{
		LCMPConnection a = operator();
		LCMPConnection b = operator();
		// The timeout turns a deadlock between the two connections into a failure; each loop
		// checks that replies carry the right type and data for its own requests.
		assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
			FutureTask<Object> other = new FutureTask<Object>(() -> {
				for (int i = 0; i < 300; i++) {
					assertTrue(b.profileList().length > 0);
				}
				return null;
			});
			new Thread(other).start();
			for (int i = 0; i < 300; i++) {
				assertEquals(2, a.list("Operators", 2)[0].getSerialNumber());
			}
			// get waits for the other thread and rethrows its assertion failure wrapped in an
			// ExecutionException.
			other.get();
		});
		a.disconnect();
		b.disconnect();
	}

	@Test
	void listenerReadsAgainWhenAskedDuringARead() throws Exception
	{
		PipedOutputStream out = new PipedOutputStream();
		LCMPListener lsn = new LCMPListener(new PipedInputStream(out));
		lsn.start();
		// A seven-octet SEQUENCE holding INTEGER 7 and an empty [2] element, split 3 and 4 to stop
		// the listener mid-message.
		byte[] msg = {0x30, 0x05, 0x02, 0x01, 0x07, (byte)0xa2, 0x00};
		lsn.doRecv();
		out.write(msg, 0, 3);
		Thread.sleep(200);
		// asked for the next message while the first one is half read
		lsn.doRecv();
		out.write(msg, 3, 4);
		out.write(msg);
		// Waits up to about two seconds for both messages to be queued.
		for (int i = 0; i < 200 && lsn.m_queue.size() < 2; i++) {
			Thread.sleep(10);
		}
		assertEquals(2, lsn.m_queue.size());
		out.close();
	}

	@Test
	void aDroppedCloneLeavesTheConnectionOpen() throws Exception
	{
		LCMPConnection con = operator();
		WeakReference<Object> clone = new WeakReference<Object>(con.clone());
		// Calls gc up to 50 times, 20 ms apart, until the only reference to the clone, a weak one,
		// is cleared.
		for (int i = 0; i < 50 && clone.get() != null; i++) {
			System.gc();
			Thread.sleep(20);
		}
		assertNull(clone.get());
		// Runs any pending finalizer of the clone before the original is used, so a clone that
		// closed the connection would fail the list call.
		System.runFinalization();
		assertEquals(2, con.list("Operators", 2)[0].getSerialNumber());
		con.disconnect();
	}

	@Test
	void disconnectClosesTheSocketWhenUnbindFails() throws Exception
	{
		LCMPConnection con = operator();
		Socket sock = con.m_sock;
		// With output shut down the unbind cannot be sent, so disconnect throws but must still
		// close the socket.
		sock.shutdownOutput();
		assertThrows(LCMPException.class, () -> con.disconnect());
		assertTrue(sock.isClosed());
		assertFalse(con.isConnected());
	}

	@Test
	void profileContentsReadBackTheirTemplate() throws Exception
	{
		ProfContents pc = new ProfContents();
		pc.setProfileTemplate("SMIME user Profile template");
		pc.setVersion(2);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// A round trip through the encoded bytes; the template name and version must survive.
		pc.getBer(1).write(bout);
		BERElement ber = BERElement.getElement(new ByteArrayInputStream(bout.toByteArray()), new int[1]);
		ProfContents back = ProfContents.parseBer(ber);
		assertEquals("SMIME user Profile template", back.getProfileTemplate());
		assertEquals(2, back.getVersion());
	}

	@Test
	void extendedOperationCarriesOidAndValue() throws Exception
	{
		LCMPConnection con = operator();
		byte[] val = {1, 2, 3, (byte)0xff};
		LCMPExtendedResponse rsp = con.extendedOperation(new LCMPExtendedOperation("1.3.6.1.4.1.99.1", val));
		assertEquals("1.3.6.1.4.1.99.1", rsp.getID());
		assertArrayEquals(val, rsp.getValue());
		con.disconnect();
	}

	@Test
	void bindErrorsAreReported() throws Exception
	{
		LCMPConnection.setSocketFactory(null);
		LCMPConnection con = new LCMPConnection();
		// no connection yet: a local error
		LCMPException e = assertThrows(LCMPException.class, () -> con.bind(2, "testca"));
		assertEquals(LCMPException.LOCAL_ERROR, e.getResultCode());
		con.connect("localhost", LCMPConnection.DEFAULT_PORT);
		// X.509 mode without a client certificate, and a CA the server doesn't have
		assertThrows(LCMPException.class, () -> con.bind(2, "testca"));
		assertThrows(LCMPException.class, () -> con.bind(2, "nosuchca", "x", "y".getBytes()));
		con.disconnect();
	}

	@Test
	void resultCodesReadInEnglishAndJapanese()
	{
		assertEquals("No Such Profile", LCMPException.resultCodeToString(LCMPException.NOSUCH_PROFILE, Locale.ENGLISH));
		assertEquals("操作権限不足", LCMPException.resultCodeToString(LCMPException.PERMISSION_DENY, Locale.JAPANESE));
		// A code with no text gives null.
		assertNull(LCMPException.resultCodeToString(5, Locale.ENGLISH));
	}
}
