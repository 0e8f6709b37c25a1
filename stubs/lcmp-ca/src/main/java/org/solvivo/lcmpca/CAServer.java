/*
 * Stand-in for the LCMP CA server, which cannot be had: a small program for the project's tests,
 * README and examples. It serves LCMPConnection with answers computed from its requests and its
 * in-memory state.
 */
package org.solvivo.lcmpca;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Vector;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1TaggedObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;

/**
 * The LCMP CA stand-in: one port on localhost (11411 by default) taking TLS and plain
 * connections alike (a TLS ClientHello starts with 0x16, a plain LCMP message with 0x30), one
 * thread per connection, requests answered in order.
 *
 * <pre>java -jar lcmp-ca-stub-4.1.jar [outputFolder [port]]</pre>
 *
 * writes the operator's PKCS#12 "0000002.p12" (password "abcde") and "truststore.jks" (password
 * "changeit") into the output folder (default "."). The port may also be given as the system
 * property lcmpca.port. Tests start it in-process with {@link #start(int, File)}.
 */
public class CAServer implements Runnable
{
	private CAState m_state;
	private SSLContext m_tls;
	private ServerSocket m_listen;
	private Thread m_thread;
	private Vector<Socket> m_socks = new Vector<Socket>();

	public static void main(String[] args) throws Exception
	{
		File dir = new File((args.length > 0) ? args[0] : ".");
		int port = (args.length > 1) ? Integer.parseInt(args[1]) : Integer.getInteger("lcmpca.port", 11411).intValue();
		CAServer srv = start(port, dir);
		System.out.println("LCMP CA stand-in listening on localhost:" + srv.getPort() + " (TLS and plain); client files in " + dir.getAbsolutePath());
		srv.m_thread.join();
	}

	/**
	 * Makes a new CA, writes the client files into outDir and listens on localhost:port (0 takes
	 * a free port).
	 */
	public static CAServer start(int port, File outDir) throws Exception
	{
		CAServer srv = new CAServer();
		srv.m_state = new CAState();
		srv.m_state.writeClientFiles(outDir);

		char[] pass = "changeit".toCharArray();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(srv.m_state.tlsKeyStore(pass), pass);
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry(CAState.CA_NAME, srv.m_state.caCertificate());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		srv.m_tls = SSLContext.getInstance("TLS");
		srv.m_tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		srv.m_listen = new ServerSocket(port, 50, InetAddress.getByName("localhost"));
		srv.m_thread = new Thread(srv, "LCMP CA stand-in");
		srv.m_thread.setDaemon(true);
		srv.m_thread.start();
		return srv;
	}

	public int getPort()
	{
		return m_listen.getLocalPort();
	}

	/**
	 * Stops listening and closes the open connections.
	 */
	public void stop()
	{
		try
		{
			m_listen.close();
		}
		catch (IOException e)
		{
		}
		for (Socket s : m_socks.toArray(new Socket[0]))
		{
			try
			{
				s.close();
			}
			catch (IOException e)
			{
			}
		}
	}

	public void run()
	{
		try
		{
			while (true)
			{
				Thread t = new Thread(new Session(m_listen.accept()), "LCMP CA stand-in connection");
				t.setDaemon(true);
				t.start();
			}
		}
		catch (IOException e)
		{
			// closed by stop()
		}
	}

	/**
	 * One connection: its bind state and its requests, answered in order.
	 */
	private class Session implements Runnable
	{
		private Socket m_sock;
		private X509Certificate m_peer = null;
		private boolean m_bound = false;
		// the user of a simple bind; null when bound by a client certificate (all grants)
		private String m_user = null;

		Session(Socket sock)
		{
			m_sock = sock;
		}

		public void run()
		{
			m_socks.add(m_sock);
			try
			{
				InputStream in = m_sock.getInputStream();
				int first = in.read();
				if (first < 0)
				{
					return;
				}
				InputStream head = new ByteArrayInputStream(new byte[] { (byte)first });
				Socket sock = m_sock;
				if (first == 0x16)
				{
					SSLSocket ssl = (SSLSocket)m_tls.getSocketFactory().createSocket(m_sock, head, true);
					ssl.setWantClientAuth(true);
					ssl.startHandshake();
					try
					{
						m_peer = (X509Certificate)ssl.getSession().getPeerCertificates()[0];
					}
					catch (SSLPeerUnverifiedException e)
					{
						m_peer = null;
					}
					sock = ssl;
					in = ssl.getInputStream();
				}
				else
				{
					in = new SequenceInputStream(head, in);
				}
				OutputStream out = sock.getOutputStream();
				ASN1InputStream ain = new ASN1InputStream(in);
				ASN1Primitive msg;
				while ((msg = ain.readObject()) != null)
				{
					ASN1Encodable resp = answer(msg);
					if (resp != null)
					{
						out.write(resp.toASN1Primitive().getEncoded(ASN1Encoding.DER));
						out.flush();
					}
				}
			}
			catch (Exception e)
			{
				// a read error or the end of the stream ends the connection quietly
			}
			finally
			{
				m_socks.remove(m_sock);
				try
				{
					m_sock.close();
				}
				catch (IOException e)
				{
				}
			}
		}

		/**
		 * Answers one message SEQUENCE { INTEGER id, op, [0] controls OPT } with SEQUENCE { id,
		 * [type+1] { ENUMERATED result, OCTET STRING message, parts... } }; null for an unbind.
		 */
		private ASN1Encodable answer(ASN1Primitive msg) throws IOException
		{
			ASN1Sequence seq = ASN1Sequence.getInstance(msg);
			ASN1Integer id = ASN1Integer.getInstance(seq.getObjectAt(0));
			ASN1TaggedObject op = ASN1TaggedObject.getInstance(seq.getObjectAt(1));
			int type = op.getTagNo();
			if (type == 2)
			{
				m_bound = false;
				m_user = null;
				return null;
			}
			if (type != 0 && (type < 3 || type > 17 || type % 2 == 0))
			{
				throw new IOException("not a request: " + type);
			}
			int code = 0;
			String text = "";
			ASN1EncodableVector parts;
			try
			{
				parts = dispatch(type, Ber.items(op));
			}
			catch (CAState.Refusal r)
			{
				code = r.m_code;
				text = r.getMessage();
				parts = new ASN1EncodableVector();
			}
			catch (IOException | RuntimeException e)
			{
				code = CAState.PROTOCOL_ERROR;
				text = "bad request: " + e;
				parts = new ASN1EncodableVector();
			}
			catch (Exception e)
			{
				code = CAState.OPERATIONS_ERROR;
				text = e.toString();
				parts = new ASN1EncodableVector();
			}
			if (code != 0 && type == 11)
			{
				// the CSR answer always carries an accept ID
				parts.add(new ASN1Integer(0));
			}
			ASN1EncodableVector body = new ASN1EncodableVector();
			body.add(new ASN1Enumerated(code));
			body.add(new DEROctetString(text.getBytes(StandardCharsets.UTF_8)));
			for (int i = 0; i < parts.size(); i++)
			{
				body.add(parts.get(i));
			}
			return new DERSequence(new ASN1Encodable[] { id, Ber.cons(type + 1, body) });
		}

		private ASN1EncodableVector dispatch(int type, Vector<ASN1Primitive> req) throws Exception
		{
			if (type == 0)
			{
				return bind(req);
			}
			if (!m_bound)
			{
				throw new CAState.Refusal(CAState.AUTH_ERROR, "not bound");
			}
			int op = 0;
			if (type == 7)
			{
				op = Ber.tagNo(req.elementAt(1));
			}
			else if (type == 9 || type == 13)
			{
				op = Ber.integer(req.elementAt(1));
			}
			else if (type == 11 || type == 15)
			{
				op = Ber.integer(req.elementAt(0));
			}
			if (m_user != null && (m_state.grantOf(m_user) & grant(type, op)) == 0)
			{
				throw new CAState.Refusal(CAState.PERMISSION_DENY, "operation not granted to " + m_user);
			}
			switch (type)
			{
				case 3:
					return m_state.sign(req);
				case 5:
					return m_state.list(req);
				case 7:
					return m_state.profile(req);
				case 9:
					return m_state.cert(req);
				case 11:
					return m_state.csr(req);
				case 13:
					return m_state.crl(req);
				case 15:
					return m_state.server(req);
				default:
					return m_state.extended(req);
			}
		}

		/**
		 * BIND { INTEGER version, OCTET STRING caName, ENUMERATED authMode, OCTET STRING
		 * userName, [0] password OPT }: mode 1 takes the TLS client certificate, mode 0 a user's
		 * name and password.
		 */
		private ASN1EncodableVector bind(Vector<ASN1Primitive> req) throws Exception
		{
			String ca = Ber.text(req.elementAt(1));
			int mode = Ber.integer(req.elementAt(2));
			String user = (req.size() > 3 && Ber.tagNo(req.elementAt(3)) < 0) ? Ber.text(req.elementAt(3)) : "";
			ASN1Primitive pass = Ber.find(req, 0);
			m_bound = false;
			m_user = null;
			if (!ca.equals(CAState.CA_NAME))
			{
				throw new CAState.Refusal(CAState.AUTH_ERROR, "no such CA: " + ca);
			}
			if (mode == 1)
			{
				if (m_peer == null || !m_state.issuedByCA(m_peer))
				{
					throw new CAState.Refusal(CAState.AUTH_ERROR, "no client certificate issued by " + ca);
				}
			}
			else if (mode == 0)
			{
				m_state.checkUser(user, (pass == null) ? "" : Ber.text(pass));
				if ((m_state.grantOf(user) & 0x1) == 0)
				{
					throw new CAState.Refusal(CAState.PERMISSION_DENY, "bind not granted to " + user);
				}
				m_user = user;
			}
			else
			{
				throw new CAState.Refusal(CAState.UNSUPPORTED_AUTH, "unknown authentication mode " + mode);
			}
			m_bound = true;
			return m_state.bindAnswer();
		}
	}

	/**
	 * The grant bit (util/UserInfo) an operation needs.
	 */
	private static int grant(int type, int op)
	{
		switch (type)
		{
			case 3:
				return 0x02;
			case 5:
				return 0x04;
			case 7:
				return 0x08 << op;
			case 9:
				return 0x1000 << op;
			case 11:
				return (op < 3) ? 0x100000 << op : 0x800000;
			case 13:
				return 0x1000000 << op;
			case 15:
				return (op == 3) ? 0x20000000 : 0x10000000;
			default:
				return 0x40000000;
		}
	}
}
