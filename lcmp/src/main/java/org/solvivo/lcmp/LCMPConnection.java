package org.solvivo.lcmp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.security.PrivateKey;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509Extension;
import java.util.Map;

import javax.net.ssl.SSLSocket;
import javax.security.auth.callback.CallbackHandler;

import org.solvivo.lcmp.ber.BERElement;
import org.solvivo.lcmp.pkcs.PKCS10CSR;
import org.solvivo.lcmp.util.CertStatus;
import org.solvivo.lcmp.util.CertTemplate;
import org.solvivo.lcmp.util.ProfContents;

/**
 * This class represents an LCMP session
 */
public class LCMPConnection
        implements Cloneable
{
    /**
     * Default port for LCMP.
     */
    public static final int DEFAULT_PORT = 11411;

    /**
     * SDK version information.
     */
    private static final String SdkVersion = "4.1";

    /**
     * The protocol version number
     */
    private static final Integer ProtocolVersion = new Integer(2);

    /**
     * supported security types.
     */
    private static final String SecurityVersion = "none,simple,ssl";

    /**
     * The protocol major version number
     */
    private int m_version = 3;

    /**
     * For easy use message id.
     */
    private static MsgID m_mid = new MsgID(1);

    /**
     * To bind flag.
     */
    protected boolean m_isBound = false;

    /**
     * To TLS flag.
     */
    protected boolean m_isTLS = false;

    /**
     * Hop cout of referalls.
     */
    protected int m_rhop = 10;

    /**
     * To store data that read from stream.
     */
    protected InputStream in_stream = null;

    /**
     * To store data that write to stream.
     */
    protected OutputStream out_stream = null;

    /**
     * To stroe the socket.
     */
    protected Socket m_sock = null;

    /**
     * Backup of socket.
     */
    protected Socket m_sockBk = null;

    /**
     * To store the listener.
     */
    protected LCMPListener m_lsn = null;

    /**
     * The number of objects sharing the socket: this one and its clones.
     */
    private int[] m_users = {1};

    /**
     * To store the socket factory.
     */
    protected static LCMPSocketFactory m_factory = null;

    /**
     * To store the LCMPResponseQueue(Used in synchronous mode.)
     */
    protected LCMPResponseQueue m_queue = null;

    /**
     * To store the LCMPConstraints.
     */
    public LCMPConstraints m_cons = new LCMPConstraints();

    /**
     * To store the LCMPControl[].
     */
    public LCMPControl[] m_ctrl = null;

    /**
     * The CA name to bind.
     */
    protected String m_caname = null;

    /**
     * The user name to bind.
     */
    protected String m_username = null;

    /**
     * The authentication mode.
     */
    protected int m_authmode = -1;

    /**
     * Contains environment properties.
     */
    protected Map m_props = null;

    /**
     * The handled of callback. Used for simple athentication.
     */
    protected CallbackHandler m_cbh = null;

    /**
     * The host name which the session is conncted.
     */
    protected String m_host = "";

    /**
     * The port number which the session is conncted.
     */
    protected int m_port = 389;

    //Public property
    /**
     * Authentication property(version)
     */
    public final static String LCMP_PROPERTY_SDK = "version.sdk";

    /**
     * Authentication property(protocol)
     */
    public final static String LCMP_PROPERTY_PROTOCOL = "version.protocol";

    /**
     * Authentication property(security)
     */
    public final static String LCMP_PROPERTY_SECURITY = "security.types";

    /**
     * Create a LCMPConnection
     */
    public LCMPConnection()
    {
        // The no-argument constructor hands the current static factory back to setSocketFactory,
        // so it leaves the shared factory as it was.
        this(m_factory);
    }

    /**
     * Create a LCMPConnection by LCMPSocketFactory
     *
     * @param factory a LCMPSocketFactory
     */
    public LCMPConnection(LCMPSocketFactory factory)
    {
        // setSocketFactory writes a static field, so the factory given here is used by every
        // LCMPConnection that connects afterwards, not only this one.
        setSocketFactory(factory);
    }

    /** Bind to a CA Server
     *
     * @param version the protocol version number
     * @param caname the CA to bind.
     * @return the ca certificate which used to client to verify.
     * @exception LCMPException Thrown on an abnormal condition
     */
    public Certificate[] bind(int version, String caname)
            throws LCMPException
    {
        // X.509 mode (1) is chosen with an empty user name and no password.
        return bind(version, caname, "", null, 1, m_cons);
    }

    /** Bind to a CA Server with Simple(password) authentication.
     *
     * @param version the protocol version number
     * @param caname the CA to bind.
     * @param username the user name for CA to bind
     * @param passwd the password for authentication
     * @return the ca certificate which used to client to verify.
     * @exception LCMPException Thrown on an abnormal condition
     */
    public Certificate[] bind(int version, String caname, String username, byte[] passwd)
            throws LCMPException
    {
        // Simple mode (0) sends the user name and password.
        return bind(version, caname, username, passwd, 0, m_cons);
    }

    /** Bind to a CA Server with Simple or X.509 authentication.
     *  X.509 is used when password is not specified.
     *
     * @param version the protocol version number
     * @param caname the CA to bind.
     * @param username the user name for CA to bind
     * @param passwd the password for authentication
     * @param authmode the authentication mode (0=Simple, 1=X.509)
     * @param cons constraints
     * @return the ca certificate which used to client to verify.
     * @exception LCMPException Thrown on an abnormal condition
     */
    public Certificate[] bind(int version, String caname, String username, byte[] passwd, int authmode, LCMPConstraints cons)
            throws LCMPException
    {
        // The asynchronous form returns the queue it was given, so once connected this assignment
        // leaves m_queue as the same object. Before connect, m_queue is null and the call fails
        // with code 80.
        m_queue = bind(version, caname, username, passwd, authmode, m_queue, cons);

        // m_mid is static and shared by all connections. get() returns the id most recently issued
        // to this thread by getUnique, which is the one assigned during the call above.
        LCMPBindResponse resp = (LCMPBindResponse)m_queue.getResponse(m_mid.get());
        // Controls are stored before the result code is checked, so getResponseControls also
        // returns the controls of a failed response.
        m_ctrl = resp.getControls();
        if (resp.getResultCode() != LCMPException.SUCCESS) {
            throw new LCMPException(resp.getErrorMessage(), resp.getResultCode(), null);
        }
        return resp.getCACertificates();
    }

    /** Bind to a CA Server asynchronously
     *
     * @param version the protocol version number
     * @param caname the CA to bind.
     * @param queue reference to LCMPResponseQueue
     * @return reference to LCMPResponseQueue
     * @exception LCMPException Thrown on an abnormal condition
     */
    public LCMPResponseQueue bind(int version, String caname, LCMPResponseQueue queue)
            throws LCMPException
    {
        return bind(version, caname, "", null, 1, queue, m_cons);
    }

    /** Bind to a CA Server asynchronously with Simple(password) authentication.
     *
     * @param version the protocol version number
     * @param caname the CA to bind.
     * @param username the user name for CA to bind
     * @param passwd the password for authentication
     * @param queue reference to LCMPResponseQueue
     * @return reference to LCMPResponseQueue
     * @exception LCMPException Thrown on an abnormal condition
     */
    public LCMPResponseQueue bind(int version, String caname, String username, byte[] passwd, LCMPResponseQueue queue)
            throws LCMPException
    {
        return bind(version, caname, username, passwd, 0, queue, m_cons);
    }

    /** Bind to a CA Server asynchronously with Simple or X.509 authentication.
     *  X.509 is used when password is not specified.
     *
     * @param version the protocol version number
     * @param caname the CA to bind.
     * @param username the user name for CA to bind
     * @param passwd the password for authentication
     * @param authmode the authentication mode (0=Simple, 1=X.509)
     * @param queue reference to LCMPResponseQueue
     * @param cons constraints
     * @return reference to LCMPResponseQueue
     * @exception LCMPException Thrown on an abnormal condition
     */
    public LCMPResponseQueue bind(int version, String caname, String username, byte[] passwd, int authmode, LCMPResponseQueue queue, LCMPConstraints cons)
            throws LCMPException
    {
        // With no queue given, the connection's own queue is used. That queue exists only after
        // connect.
        if (queue == null) {
            queue = m_queue;
        }
        try {
            LCMPBind lb = new LCMPBind(version, caname, username, passwd, authmode);
            if (cons != null) {
                lb.addControls(cons.getControls());
                // The time limit is set on the shared socket and stays in force for every later
                // read on it, including requests that pass null constraints, until another call
                // sets it again. A value of 0 makes reads wait without limit.
                m_sock.setSoTimeout(cons.getTimeLimit());
            }
            // The id is assigned before the send so it is encoded into the message. The same id is
            // then registered with the queue so the response can be matched to it.
            lb.setMessageID(m_mid.getUnique());
            lb.send(out_stream);

            queue.addMsgId(m_mid.get());
            // If queue is not same with m_queue, m_queue will merge to queue.
            if (queue != m_queue) {
                queue.merge(m_queue);
            }
        } catch (Exception e) {
            // Any failure in building, sending or registering is reported with result code 80.
            // This includes a null queue or an unconnected socket.
            throw new LCMPException("Bind operation error : " + e.toString(), LCMPException.LOCAL_ERROR, "", e);
        }
        // State is recorded once the request is sent, before any answer arrives. If the
        // synchronous form then throws on a non-zero result, m_isBound stays true and disconnect
        // will still send an unbind.
        m_isBound = true;
        m_caname = caname;
        m_authmode = authmode;
        m_username = username;

        return queue;
    }

    /** Certificate Request
     *
     * @param serialnum a certificate serial number to be requested.
     * @param operation 0:Get, 1:Revoke, 2:Recover
     * @return LCMP Certificate
     * @exception LCMPException Thrown on an abnormal condition
     */
    public Certificate cert(int serialnum, int operation)
            throws LCMPException
    {
        return cert(serialnum, operation, m_cons);
    }

    /** Certificate Request
     *
     * @param serialnum a certificate serial number to be requested.
     * @param operation 0:Get, 1:Revoke, 2:Recover
     * @param cons constrant
     * @return LCMP Certificate
     * @exception LCMPException Thrown on an abnormal condition
     */
    public Certificate cert(int serialnum, int operation, LCMPConstraints cons)
            throws LCMPException
    {
        // Reason -1 and no key material make this a plain certificate request.
        m_queue = cert(serialnum, operation, -1, null, null, m_queue, cons);

        LCMPCertResponse resp = (LCMPCertResponse)m_queue.getResponse(m_mid.get());
        m_ctrl = resp.getControls();
        if (resp.getResultCode() != LCMPException.SUCCESS) {
            throw new LCMPException(resp.getErrorMessage(), resp.getResultCode(), null);
        }
        return resp.getCert();
    }

    /** Certificate Request
     * assynchronous mode
     *
     * @param serialnum a certificate serial number to be requested.
     * @param operation 0:Get, 1:Revoke, 2:Recover
     * @param queue LCMPResponseQueue
     * @return LCMPResponseQueue
     * @exception LCMPException Thrown on an abnormal condition
     */
    public LCMPResponseQueue cert(int serialnum, int operation, LCMPResponseQueue queue)
            throws LCMPException
    {
        return cert(serialnum, operation, -1, null, null, queue, m_cons);
    }

    /** Certificate Revoke
     *
     * @param serialnum a certificate serial number to be revoked.
     * @param reason 1-6(X509CRLReason)
     * @exception LCMPException Thrown on an abnormal condition
     */
    public void certRevoke(int serialnum, int reason)
            throws LCMPException
    {
        certRevoke(serialnum, reason, m_cons);
    }

    /** Certificate Revoke
     *
     * @param serialnum a certificate serial number to be revoked.
     * @param reason 0-6(X509CRLReason)
     * @param cons constrant
     * @exception LCMPException Thrown on an abnormal condition
     */
    public void certRevoke(int serialnum, int reason, LCMPConstraints cons)
            throws LCMPException
    {
        // Operation 1 is revoke. The reason is passed through unchanged.
        m_queue = cert(serialnum, 1, reason, null, null, m_queue, cons);

        LCMPCertResponse resp = (LCMPCertResponse)m_queue.getResponse(m_mid.get());
        m_ctrl = resp.getControls();
        if (resp.getResultCode() != LCMPException.SUCCESS) {
            throw new LCMPException(resp.getErrorMessage(), resp.getResultCode(), null);
        }
    }

    /** Certificate Revoke
     * assynchronous mode
     *
     * @param serialnum a certificate serial number to be revoked.
     * @param reason 0-6(X509CRLReason)
     * @param queue LCMPResponseQueue
     * @return LCMPResponseQueue
     * @exception LCMPException Thrown on an abnormal condition
     */
    public LCMPResponseQueue certRevoke(int serialnum, int reason, LCMPResponseQueue queue)
            throws LCMPException
    {
        return cert(serialnum, 1, reason, null, null, queue, m_cons);
    }

    /** Certificate PrivateKey Request
     *
     * @param serialnum a certificate serial number to be requested.
     * @param operation 0:Get, 1:Revoke, 2:Recover
     * @param prv key encryption key
     * @param keypasswd private key password
     * @return LCMP PrivateKey
     * @exception LCMPException Thrown on an abnormal condition
     */
    public PrivateKey certKey(int serialnum, int operation, PrivateKey prv, String keypasswd)
            throws LCMPException
    {
        return certKey(serialnum, operation, prv, keypasswd, m_cons);
    }

    /** Certificate PrivateKey Request
     *
     * @param serialnum a certificate serial number to be requested.
     * @param operation 0:Get, 1:Revoke, 2:Recover
     * @param prv key encryption key
     * @param keypasswd private key password
     * @param cons constrant
     * @return LCMP PrivateKey
     * @exception LCMPException Thrown on an abnormal condition
     */
    public PrivateKey certKey(int serialnum, int operation, PrivateKey prv, String keypasswd, LCMPConstraints cons)
            throws LCMPException
    {
        // Only the key forms pass a key and password to the request.
        m_queue = cert(serialnum, operation, -1, prv, keypasswd, m_queue, cons);

        LCMPCertResponse resp = (LCMPCertResponse)m_queue.getResponse(m_mid.get());
        m_ctrl = resp.getControls();
        if (resp.getResultCode() != LCMPException.SUCCESS) {
            throw new LCMPException(resp.getErrorMessage(), resp.getResultCode(), null);
        }
        return resp.getKey();
    }

    /** Certificate Request with key encryption
     * assynchronous mode
     *
     * @param serialnum a certificate serial number to be requested.
     * @param operation 0:Get, 1:Revoke, 2:Recover
     * @param prv key encryption key
     * @param keypasswd private key password
     * @param queue LCMPResponseQueue
     * @return LCMPResponseQueue
     * @exception LCMPException Thrown on an abnormal condition
     */
    public LCMPResponseQueue certKey(int serialnum, int operation, PrivateKey prv, String keypasswd, LCMPResponseQueue queue)
            throws LCMPException
    {
        return cert(serialnum, operation, -1, prv, keypasswd, queue, m_cons);
    }

    /** Certificate Request
     *
     * @param serialnum a certificate serial number to be requested.
     * @param operation 0:Get, 1:Revoke, 2:Recover
     * @param reason 0-6(X509CRLReason)
     * @param prv a private key to be recovered
     * @param keypasswd a private key password
     * @param queue reference to LCMPResponseQueue
     * @param cons constrants
     * @return reference to LCMPResponseQueue
     * @exception LCMPException Thrown on an abnormal condition
     */
    public LCMPResponseQueue cert(int serialnum, int operation, int reason, PrivateKey prv, String keypasswd, LCMPResponseQueue queue, LCMPConstraints cons)
            throws LCMPException
    {
        // Same sequence as in bind: default queue, controls and timeout, id, send, register,
        // merge.
        if (queue == null) {
            queue = m_queue;
        }
        try {
            LCMPCert lb = new LCMPCert(serialnum, operation, reason, prv, keypasswd);
            if (cons != null) {
                lb.addControls(cons.getControls());
                m_sock.setSoTimeout(cons.getTimeLimit());
            }
            lb.setMessageID(m_mid.getUnique());
            lb.send(out_stream);

            queue.addMsgId(m_mid.get());
            // If queue is not same with m_queue, m_queue will merge to queue.
            if (queue != m_queue) {
                queue.merge(m_queue);
            }
            return queue;
        } catch (Exception e) {
            // Failures are reported with code 80, as in the other operations.
            throw new LCMPException("Cert operation error : " + e.toString(), LCMPException.LOCAL_ERROR, "", e);
        }
    }

    /** clone
     *
     * @return an LCMPConnection object.
     */
    public Object clone()
    {
        try {
            // super.clone already copies every field by reference. The assignments below restate
            // that copy.
            LCMPConnection ret = (LCMPConnection)super.clone();

            // These need not be cloned, just referenced.
            ret.m_authmode = m_authmode;
            ret.m_caname = m_caname;
            ret.m_username = m_username;
            ret.m_isBound = m_isBound;
            ret.m_isTLS = m_isTLS;

            // m_factory and m_mid are static, so these two lines assign the shared fields to
            // themselves.
            ret.m_factory = m_factory;
            // The clone shares socket, streams, listener and queue with this object, so both drive
            // one connection. Disconnecting either closes it for both; finalize closes it only
            // for the last of them.
            ret.m_sock = m_sock;
            ret.m_lsn = m_lsn;
            ret.in_stream = in_stream;
            ret.out_stream = out_stream;
            ret.m_queue = m_queue;
            ret.m_mid = m_mid;
            // clone
            ret.m_cons = (LCMPConstraints)m_cons.clone();
            ret.m_ctrl = (m_ctrl == null) ? null : m_ctrl.clone();
            synchronized (m_users) {
                m_users[0]++;
            }

            return ret;
        } catch (Exception e) {
            // Any failure, such as m_cons being null after setConstraints(null), yields null
            // rather than an exception.
            return null;
        }
	}

    /**
     * to connect to a CA Server (as in SocketFactory.class)
     * @param host the host name of a CA Server.
     * @param port the port number of a CA Server.
     * @exception LCMPException Thrown on an abnormal condition
     */
    public void connect(String host, int port)
            throws LCMPException
    {
        try {
            // Without a factory a plain, non-TLS socket is opened.
            if (m_factory == null) {
                // normal connection
                m_sock = new Socket(host, port);
            } else {
                // socket factory
                m_sock = m_factory.createSocket(host, port);
            }
            // m_host and m_port are stored, but getHost and getPort read from the socket instead.
            m_host = host;
            m_port = port;
            // These streams are fetched before the handshake. startHandshake replaces them
            // afterwards.
            in_stream = m_sock.getInputStream();
            out_stream = m_sock.getOutputStream();
            if (m_sock instanceof SSLSocket) {
                // The handshake must finish before the listener is created, so that the listener
                // reads from the stream in_stream holds after the handshake.
                startHandshake();
            }

            // A new listener and queue are made for each connect. Every synchronous call depends
            // on the m_queue set here.
            m_lsn = new LCMPListener(in_stream);
            m_queue = new LCMPResponseQueue(m_lsn);
            startListener();
            m_users = new int[] {1};
        } catch (IOException ioe) {
            throw new LCMPException("connect : " + ioe.toString(), LCMPException.LOCAL_ERROR, "", ioe);
        } finally {
            // With no listener made, a later step such as the handshake failed: a socket opened
            // above is closed again.
            if (m_lsn == null && m_sock != null) {
                try { m_sock.close(); } catch (IOException e) {}
                m_sock = null;
            }
        }
    }

    /**
     * CRL Operation
     * @param profilename
     * @param operation
     * @return LCMP CRL Object
     * @exception LCMPException
     */
    public CRL crl(String profilename, int operation)
            throws LCMPException
    {
        return crl(profilename, operation, m_cons);
    }

    /**
     * CRL Operation
     * @param profilename
     * @param operation
     * @param cons
     * @return LCMP CRL Object
     * @exception LCMPException
     */
    public CRL crl(String profilename, int operation, LCMPConstraints cons)
            throws LCMPException
    {
        // The CRL request passes the profile name and operation through unchanged.
        m_queue = crl(profilename, operation, m_queue, cons);
        LCMPCrlResponse resp = (LCMPCrlResponse)m_queue.getResponse(m_mid.get());
        m_ctrl = resp.getControls();
        if (resp.getResultCode() != LCMPException.SUCCESS) {
            throw new LCMPException(resp.getErrorMessage(), resp.getResultCode(), null);
        }
        return resp.getCRL();
    }

    /**
     * CRL Operation assynchronous mode
     * @param operation
     * @param profilename
     * @param queue assigned the queue to use
     * @return LCMPResponseQueue
     * @exception LCMPException
     */
    public LCMPResponseQueue crl(String profilename, int operation, LCMPResponseQueue queue)
            throws LCMPException
    {
        return crl(profilename, operation, queue, m_cons);
    }

    /**
     * CRL Operation assynchronous mode
     * @param operation
     * @param profilename
     * @param queue assigned the queue to use
     * @param cons
     * @return LCMPResponseQueue
     * @exception LCMPException
     */
    public LCMPResponseQueue crl(String profilename, int operation, LCMPResponseQueue queue, LCMPConstraints cons)
            throws LCMPException
    {
        if (queue == null) {
            queue = m_queue;
        }
        try {
            LCMPCrl lb = new LCMPCrl(profilename, operation);
            if (cons != null) {
                lb.addControls(cons.getControls());
                m_sock.setSoTimeout(cons.getTimeLimit());
            }
            lb.setMessageID(m_mid.getUnique());
            lb.send(out_stream);

            queue.addMsgId(m_mid.get());
            // If queue is not same with m_queue, m_queue will merge to queue.
            if (queue != m_queue) {
                queue.merge(m_queue);
            }
            return queue;
        } catch (Exception e) {
            throw new LCMPException("CRL operation error : " + e.toString(), LCMPException.LOCAL_ERROR, "", e);
        }
    }

    /**
     * CSR Operation
     * @param acceptID
     * @param op
     * @return PKCS10CSR object
     * @exception LCMPException
     */
    public PKCS10CSR csr(int acceptID, int op)
            throws LCMPException
    {
        return csr(acceptID, op, m_cons);
    }

    /**
     * CSR Operation
     * @param acceptID
     * @param op
     * @param cons
     * @return PKCS10CSR object
     * @exception LCMPException
     */
    public PKCS10CSR csr(int acceptID, int op, LCMPConstraints cons)
            throws LCMPException
    {
        // A CSR fetch sends serial number 0, no CSR, no profile and reason 0.
        m_queue = csr(acceptID, 0, op, null, null, 0, m_queue, cons);

        LCMPCsrResponse resp = (LCMPCsrResponse)m_queue.getResponse(m_mid.get());
        m_ctrl = resp.getControls();
        if (resp.getResultCode() != LCMPException.SUCCESS) {
            throw new LCMPException(resp.getErrorMessage(), resp.getResultCode(), null);
        }
        return resp.getCSR();
    }

    /**
     * CSR Operation with assynchronous mode
     * @param acceptID
     * @param op
     * @param queue assigned the queue to use
     * @return LCMPResponseQueue
     * @exception LCMPException
     */
    public LCMPResponseQueue csr(int acceptID, int op, LCMPResponseQueue queue)
        throws LCMPException
    {
        return csr(acceptID, 0, op, null, null, 0, queue, m_cons);
    }

    /**
     * CSR Post Operation
     * @param csr LCMP CSR
     * @param serialnum Revoke Certificate SerialNumber
     * @exception LCMPException
     */
    public int csrPost(PKCS10CSR csr, int serialnum)
            throws LCMPException
    {
        return csrPost(csr, serialnum, m_cons);
    }

    /**
     * CSR Post Operation
     * @param csr LCMP CSR
     * @param serialnum Revoke Certificate SerialNumber
     * @param cons
     * @exception LCMPException
     */
    public int csrPost(PKCS10CSR csr, int serialnum, LCMPConstraints cons)
            throws LCMPException
    {
        // A post sends accept ID 0 and op 0 together with the CSR. The accept ID comes back in the
        // response.
        m_queue = csr(0, serialnum, 0, csr, null, 0, m_queue, cons);

        LCMPCsrResponse resp = (LCMPCsrResponse)m_queue.getResponse(m_mid.get());
        m_ctrl = resp.getControls();
        if (resp.getResultCode() != LCMPException.SUCCESS) {
            throw new LCMPException(resp.getErrorMessage(), resp.getResultCode(), null);
        }
        return resp.getAcceptID();
    }

    /**
     * CSR Post Operation with assynchronous mode
     * @param csr LCMP CSR
     * @param serialnum Revoke Certificate SerialNumber
     * @param queue assigened the queue to use
     * @exception LCMPException
     */
    public LCMPResponseQueue csrPost(PKCS10CSR csr, int serialnum, LCMPResponseQueue queue)
            throws LCMPException
    {
        return csr(0, serialnum, 0, csr, null, 0, queue, m_cons);
    }

    /**
     * CSR Judge Operation
     * @param acceptID
     * @param op NULL is cancel, 0 is approve, 1 is reject
     * @param profileName Approval Profile Name
     * @param reason When op "approve": 0:unspecified,1:key compromise,2:CA compromise,3:affiliation changed,
     *                                   4:superseded,5:cessation of operation 6:certificate hold
     *               When "reject":          1:Insufficient information,2:Identity can not be verified,
     *                                   3:Identity is blocked,4:Password can not be determined,
     *                                   5:Policy Violation,6:Fraud expected
     * @return int
     * @exception LCMPException
     */
    public int csrJudge(int acceptID, int op, String profileName, int reason)
            throws LCMPException
    {
        return csrJudge(acceptID, op, profileName, reason, m_cons);
    }

    /**
     * CSR Judge Operation
     * @param acceptID
     * @param op NULL is cancel, 0 is approve, 1 is reject
     * @param profileName Approval Profile Name
     * @param reason When op "approve": 0:unspecified,1:key compromise,2:CA compromise,3:affiliation changed,
     *                                   4:superseded,5:cessation of operation 6:certificate hold
     *               When "reject":          1:Insufficient information,2:Identity can not be verified,
     *                                   3:Identity is blocked,4:Password can not be determined,
     *                                   5:Policy Violation,6:Fraud expected
     * @param cons
     * @return int
     * @exception LCMPException
     */
    public int csrJudge(int acceptID, int op, String profileName, int reason, LCMPConstraints cons)
            throws LCMPException
    {
        // A judge sends serial number 0 and no CSR. The op, profile name and reason are passed
        // through.
        m_queue = csr(acceptID, 0, op, null, profileName, reason, m_queue, cons);

        LCMPCsrResponse resp = (LCMPCsrResponse)m_queue.getResponse(m_mid.get());
        m_ctrl = resp.getControls();
        if (resp.getResultCode() != LCMPException.SUCCESS) {
            throw new LCMPException(resp.getErrorMessage(), resp.getResultCode(), null);
        }
        return resp.getSerialNumber();
    }

    /**
     * CSR Judge Operation with assynchronous mode
     * @param acceptID
     * @param op NULL is cancel, 0 is approve, 1 is reject
     * @param profileName Approval Profile Name
     * @param reason When op "approve": 0:unspecified,1:key compromise,2:CA compromise,3:affiliation changed,
     *                                   4:superseded,5:cessation of operation 6:certificate hold
     *               When "reject":          1:Insufficient information,2:Identity can not be verified,
     *                                   3:Identity is blocked,4:Password can not be determined,
     *                                   5:Policy Violation,6:Fraud expected
     * @param queue assigened the queue to use
     * @return LCMPResponseQueue
     * @exception LCMPException
     */
    public LCMPResponseQueue csrJudge(int acceptID, int op, String profileName, int reason, LCMPResponseQueue queue)
            throws LCMPException
    {
        return csr(acceptID, 0, op, null, profileName, reason, queue, m_cons);
    }

    /**
     * CSR Operation
     * @param acceptID
     * @param serialnum
     * @param op NULL is Post, 0 is Cancel, 1 is Approve, 2 is Reject
     * @param csr PKCS10 CSR object
     * @param profileName Approval Profile Name
     * @param reason When op "approve": 0:unspecified,1:key compromise,2:CA compromise,3:affiliation changed,
     *                                   4:superseded,5:cessation of operation 6:certificate hold
     *               When "reject":          1:Insufficient information,2:Identity can not be verified,
     *                                   3:Identity is blocked,4:Password can not be determined,
     *                                   5:Policy Violation,6:Fraud expected
     * @param queue assigend the queue to use
     * @param cons
     * @return LCMPResponseQueue
     * @exception LCMPException
     */
    public LCMPResponseQueue csr(int acceptID, int serialnum, int op, PKCS10CSR csr, String profileName, int reason, LCMPResponseQueue queue, LCMPConstraints cons)
            throws LCMPException
    {
        if (queue == null) {
            queue = m_queue;
        }
        try {
            LCMPCsr lb = new LCMPCsr(acceptID, serialnum, op, csr, profileName, reason);
            if (cons != null) {
                lb.addControls(cons.getControls());
                m_sock.setSoTimeout(cons.getTimeLimit());
            }
            lb.setMessageID(m_mid.getUnique());
            lb.send(out_stream);

            queue.addMsgId(m_mid.get());
            // If queue is not same with m_queue, m_queue will merge to queue.
            if (queue != m_queue) {
                queue.merge(m_queue);
            }
            return queue;
        } catch (Exception e) {
            throw new LCMPException("CSR operation error : " + e.toString(), LCMPException.LOCAL_ERROR, "", e);
        }
    }

    /**
     * to disconnect to the CA Server
     * @exception LCMPException Thrown on an abnormal condition
     */
    public void disconnect()
            throws LCMPException
    {
        disconnect(null);
    }

    /**
     * to disconnect to the CA Server
     * @param cons constraints for unbind
     * @exception LCMPException Thrown on an abnormal condition
     */
    public void disconnect(LCMPConstraints cons)
            throws LCMPException
    {
        // Unbind runs first, while the socket is still open. unbind itself tolerates a peer that
        // has already closed; any other failure of it is thrown once the socket is closed.
        LCMPException unbindError = null;
        if (m_isBound) {
            try {
                unbind(cons);
            } catch (LCMPException e) {
                unbindError = e;
            }
        }
        try {
            // Requires an earlier connect: m_sock and m_lsn are used without null checks, and only
            // IOException is converted.
            m_sock.close();
            // The socket is closed before the listener is stopped.
            stopListener();
            // Responses still held in the listener's queue are dropped.
            m_lsn.m_queue.removeAllElements();
        } catch (IOException ioe) {
            throw new LCMPException("disconnect : " + ioe.toString(), LCMPException.LOCAL_ERROR, "", ioe);
        }
        // After this, isConnected reports false.
        m_lsn = null;
        m_sock = null;
        if (unbindError != null) {
            throw unbindError;
        }
    }

    /**
     * ExtendedOperation
     *
     * @param op LCMP ExtendedOperation
     * @exception LCMPException
     */
    public LCMPExtendedResponse extendedOperation(LCMPExtendedOperation op)
        throws LCMPException
    {
        return extendedOperation(op, m_cons);
    }

    /**
     * ExtendedOperation
     *
     * @param op LCMP ExtendedOperation
     * @param cons LCMP Controls
     * @exception LCMPException
     */
    public LCMPExtendedResponse extendedOperation(LCMPExtendedOperation op, LCMPConstraints cons)
        throws LCMPException
    {
        m_queue = extendedOperation(op, cons, m_queue);
        LCMPExtendedResponse resp = (LCMPExtendedResponse)m_queue.getResponse(m_mid.get());
        m_ctrl = resp.getControls();
        if (resp.getResultCode() != LCMPException.SUCCESS) {
            throw new LCMPException(resp.getErrorMessage(), resp.getResultCode(), null);
        }
        return resp;
    }

    /**
     * ExtendedOperation
     *
     * @param op LCMP ExtendedOperation
     * @param queue LCMP Result Queue
     * @exception LCMPException
     */
    public LCMPResponseQueue extendedOperation(LCMPExtendedOperation op, LCMPResponseQueue queue)
        throws LCMPException
    {
        return extendedOperation(op, m_cons, queue);
    }

    /**
     * ExtendedOperation asynchronous mode
     *
     * @param op LCMP ExtendedOperation
     * @param cons LCMP Controls
     * @param queue LCMP Result Queue
     * @return LCMP Result Queue
     * @exception LCMPException
     */
    public LCMPResponseQueue extendedOperation(LCMPExtendedOperation op, LCMPConstraints cons, LCMPResponseQueue queue)
        throws LCMPException
    {
        // Unlike the other asynchronous forms, a null queue is not replaced by m_queue. It fails
        // inside the try and is reported as code 80.
        try {
            if (cons != null) {
                op.addControls(cons.getControls());
                m_sock.setSoTimeout(cons.getTimeLimit());
            }

            op.setMessageID(m_mid.getUnique());
            op.send(out_stream);
            queue.addMsgId(m_mid.get());
            if (queue != m_queue) {
                queue.merge(m_queue);
            }

            return queue;
        } catch (Exception e) {
            throw new LCMPException("Extended operation error : " + e.toString(), LCMPException.LOCAL_ERROR, "", e);
        }
    }
    /**
     * free the reference of objects
     * @exception LCMPException Thrown on an abnormal condition
     */
    protected void finalize()
            throws LCMPException
    {
        // disconnect can throw an LCMPException. The JVM ignores exceptions thrown from finalize,
        // so in that case the resets below do not run. A clone still in use keeps the socket.
        int users;
        synchronized (m_users) {
            users = --m_users[0];
        }
        if (m_sock != null && users == 0) {
            disconnect();
        }

        in_stream = null;
        out_stream = null;
        m_sock = null;
        m_lsn = null;
        m_queue = null;
        m_cons = null;
        m_ctrl = null;
        m_caname = null;
        m_username = null;
        m_authmode = -1;
    }

    /**
     * Get the CA Name
     *
     * @return the CA Name
     */
    public String getCAName()
    {
        return m_caname;
    }

    /**
     * Get the authentication mode
     *
     * @return the authentication mode(Simple or X.509)
     */
    public int getAuthMode()
    {
        return m_authmode;
    }

    /**
     * Get the constraints.
     *
     * @return the constraints.
     */
    public LCMPConstraints getConstraints()
    {
        return m_cons;
    }

    /**
     * Get the host name which session connects
     *
     * @return the host name
     */
    public String getHost()
    {
        if (m_sock != null) {
            // This returns the name of the peer address rather than m_host, and may involve a
            // reverse lookup.
            return m_sock.getInetAddress().getHostName();
        } else {
            return null;
        }
    }

    /**
     * Get the port number which session connects
     *
     * @return the port number
     */
    public int getPort()
    {
        if (m_sock != null) {
            return m_sock.getPort();
        } else {
            // When not connected this returns DEFAULT_PORT, not m_port.
            return DEFAULT_PORT;
        }
    }

    /**
     * Get the property of the Session
     *
     * @return the property object
     */
    public Object getProperty(String name)
    {
        // name must not be null. Property names are matched case-insensitively.
        if (name.equalsIgnoreCase(LCMP_PROPERTY_SDK)) {
            return SdkVersion;

        } else if (name.equalsIgnoreCase(LCMP_PROPERTY_PROTOCOL)) {
            // This is the constant 2, separate from the m_version returned by getProtocolVersion.
            return ProtocolVersion;

        } else if (name.equalsIgnoreCase(LCMP_PROPERTY_SECURITY)) {
            return SecurityVersion;
        } else {
            return null;

        }
    }

    /**
     * Get the lcmp protocol version supported
     *
     * @return the lcmp protocol version supported
     */
    public int getProtocolVersion()
    {
        // This returns m_version (3), not the ProtocolVersion constant reported by getProperty.
        return m_version;
    }

    /**
     * Get the LCMPControls responsed from the CA Server
     *
     * @return the LCMPControls responsed from the CA Server
     */
    public LCMPControl[] getResponseControls()
    {
        return m_ctrl;
    }

    /**
     * Get the socket factory
     *
     * @return the socket factory
     */
    public LCMPSocketFactory getSocketFactory()
    {
        return m_factory;
    }

    /**
     * Get the Bound Flag
     *
     * @return true bound, false not bound
     */
    public boolean isBound()
    {
        return m_isBound;
    }

    /**
     * Get the Connected Flag
     *
     * @return true connected, false not connected
     */
    public boolean isConnected()
    {
        // Only m_sock being set is checked. A socket closed by the remote side still counts as
        // connected until disconnect runs.
        if (m_sock != null) {
            return true;
        }
        return false;
    }

    /**
     * Get the TLS Handshake Flag
     *
     * @return true TLS handshake, false not TLS handshake
     */
    public boolean isTLS()
    {
        return m_isTLS;
    }

    /**
     * List Operation
     *
     * @param profilename LCMP Profile name
     * @return CertStatus object array
     * @exception LCMPException Thrown on an abnormal condition.
     */
    public CertStatus[] list(String profilename)
        throws LCMPException
    {
        // List forms without a serial number or query pass 0 and null.
        return list(profilename, 0, null, m_cons);
    }

    /**
     * List Operation
     *
     * @param profilename LCMP Profile name
     * @param serialnum LCMP Certificate Serial number
     * @return CertStatus object array
     * @exception LCMPException Thrown on an abnormal condition.
     */
    public CertStatus[] list(String profilename, int serialnum)
        throws LCMPException
    {
        return list(profilename, serialnum, null, m_cons);
    }

    /**
     * List Operation
     *
     * @param profilename LCMP Profile name
     * @param query LCMP query
     * @return CertStatus object array
     * @exception LCMPException Thrown on an abnormal condition.
     */
    public CertStatus[] list(String profilename, String query)
            throws LCMPException
    {
        return list(profilename, 0, query, m_cons);
    }

    /**
     * List Operation
     *
     * @param profilename LCMP Profile name
     * @param serialnum LCMP Certificate Serial number
     * @param query LCMP query
     * @param cons LCMP Control
     * @return CertStatus object array
     * @exception LCMPException Thrown on an abnormal condition.
     */
    public CertStatus[] list(String profilename, int serialnum, String query, LCMPConstraints cons)
        throws LCMPException
    {
        // As elsewhere, m_ctrl is updated before the result code is checked.
        m_queue = list(profilename, serialnum, query, m_queue, cons);

        LCMPListResponse resp = (LCMPListResponse)m_queue.getResponse(m_mid.get());
        m_ctrl = resp.getControls();
        if (resp.getResultCode() != LCMPException.SUCCESS) {
            throw new LCMPException(resp.getErrorMessage(), resp.getResultCode(), null);
        }
        return resp.getCertStatus();
    }

    /**
     * List asynchronous Operation
     *
     * @param profilename LCMP Profile name
     * @param queue queue to be keept response.
     * @return LCMPResponseQueue
     * @exception LCMPException Thrown on an abnormal condition
     */
    public LCMPResponseQueue list(String profilename, LCMPResponseQueue queue)
        throws LCMPException
    {
        return list(profilename, 0, null, queue, m_cons);
    }

    /**
     * List asynchronous Operation
     *
     * @param profilename LCMP Profile name
     * @param serialnum LCMP Certificate Serial number
     * @param queue queue to be keept response.
     * @return LCMPResponseQueue
     * @exception LCMPException Thrown on an abnormal condition
     */
    public LCMPResponseQueue list(String profilename, int serialnum, LCMPResponseQueue queue)
        throws LCMPException
    {
        return list(profilename, serialnum, null, queue, m_cons);
    }

    /**
     * List asynchronous Operation
     *
     * @param profilename LCMP Profile name
     * @param query LCMP query
     * @param queue queue to be keept response.
     * @return LCMPResponseQueue
     * @exception LCMPException Thrown on an abnormal condition
     */
    public LCMPResponseQueue list(String profilename, String query, LCMPResponseQueue queue)
            throws LCMPException
    {
        return list(profilename, 0, query, queue, m_cons);
    }

    /**
     * List asynchronous Operation
     *
     * @param profilename LCMP Profile name
     * @param serialnum LCMP Certificate Serial number
     * @param query LCMP query
     * @param queue queue to be keept response.
     * @param cons LCMP Control
     * @return LCMPResponseQueue
     * @exception LCMPException Thrown on an abnormal condition
     */
    public LCMPResponseQueue list(String profilename, int serialnum, String query, LCMPResponseQueue queue, LCMPConstraints cons)
            throws LCMPException
    {
        if (queue == null) {
            queue = m_queue;
        }

        try {
            LCMPList lb = new LCMPList(profilename, serialnum, query);
            if (cons != null) {
                lb.addControls(cons.getControls());
                m_sock.setSoTimeout(cons.getTimeLimit());
            }

            lb.setMessageID(m_mid.getUnique());
            lb.send(out_stream);
            queue.addMsgId(m_mid.get());
            if (queue != m_queue) {
                queue.merge(m_queue);
            }

            return queue;
        } catch (Exception e) {
            throw new LCMPException("List operation error : " + e.toString(), LCMPException.LOCAL_ERROR, "", e);
        }
    }

    /**
     * Get the ProfileList
     *
     * @return Array of profile name
     * @exception LCMPException Thrown on an abnormal condition
     */
    public String[] profileList()
            throws LCMPException
    {
        // Profile name "*" with operation 8 (getL) asks for the list. A non-zero result has
        // already thrown inside profile.
        LCMPProfileResponse rsp = profile("*", LCMPProfile.PROFILE_LIST, null, null, m_cons);
        return rsp.getProfileList();
    }

    /**
     * Get the Profile Contents
     *
     * @param profilename a profile name
     * @return a ProfContents
     * @exception LCMPException Thrown on an abnormal condition
     */
    public ProfContents profileView(String profilename)
            throws LCMPException
    {
        // Operation 0 is view.
        LCMPProfileResponse rsp = profile(profilename, LCMPProfile.VIEW_PROFILE, null, null, m_cons);
        return rsp.getProfileContents();
    }

    /**
     * Get the extension OID of a Profile
     *
     * @param profilename a profile name
     * @return a X509Extension
     * @exception LCMPException Thrown on an abnormal condition
     */
    public X509Extension profileExtension(String profilename)
            throws LCMPException
    {
        // Operation 4 is getO.
        LCMPProfileResponse rsp = profile(profilename, LCMPProfile.VIEW_EXTENSION, null, null, m_cons);
        return rsp.getProfileExtension();
    }

    /**
     * Profile Operation
     *
     * @param profilename a profile name
     * @param operation 0:view, 1:setOID, 2:delOID, 3:setF, 4:getO, 8:getL
     * @param contents a profileContents to set
     * @param exts a ExtOIDs to set or get
     * @param cons control
     * @return a LCMPProfileResponse
     * @exception LCMPException Thrown on an abnormal condition
     */
    public LCMPProfileResponse profile(String profilename, int operation, ProfContents contents, X509Extension exts,  LCMPConstraints cons)
            throws LCMPException
    {
        // The profile response itself is returned, so callers pick the field that matches the
        // operation they sent.
        m_queue = profile(profilename, operation, contents, exts, cons, m_queue);

        LCMPProfileResponse resp = (LCMPProfileResponse)m_queue.getResponse(m_mid.get());
        m_ctrl = resp.getControls();
        if (resp.getResultCode() != LCMPException.SUCCESS) {
            throw new LCMPException(resp.getErrorMessage(), resp.getResultCode(), null);
        }
        return resp;
    }

    /**
     * Get the ProfileList
     *
     * @param queue - LCMP Result Queue
     * @return LCMP Result Queue
     * @exception LCMPException Thrown on an abnormal condition
     */
    public LCMPResponseQueue profileList(LCMPResponseQueue queue)
            throws LCMPException
    {
        return profile("*", LCMPProfile.PROFILE_LIST, null, null, m_cons, queue);
    }

    /**
     * Get the Profile Contents
     *
     * @param profilename a profile name
     * @param queue - LCMP Result Queue
     * @return LCMP Result Queue
     * @exception LCMPException Thrown on an abnormal condition
     */
    public LCMPResponseQueue profileView(String profilename, LCMPResponseQueue queue)
            throws LCMPException
    {
        return profile(profilename, LCMPProfile.VIEW_PROFILE, null, null, m_cons, queue);
    }

    /**
     * Get the extension OID of a Profile
     *
     * @param profilename a profile name
     * @param queue - LCMP Result Queue
     * @return LCMP Result Queue
     * @exception LCMPException Thrown on an abnormal condition
     */
    public LCMPResponseQueue profileExtension(String profilename, LCMPResponseQueue queue)
            throws LCMPException
    {
        return profile(profilename, LCMPProfile.VIEW_EXTENSION, null, null, m_cons, queue);
    }



    /**
     * Profile Operation
     *
     * @param profilename a profile name
     * @param operation 0:view, 1:setOID, 2:delOID, 3:setF, 4:getO, 8:getL
     * @param contents a profileContents to set
     * @param exts a ExtOIDs to set or get
     * @param cons a Constraints
     * @param queue - LCMP Result Queue
     * @return LCMP Result Queue
     * @exception LCMPException Thrown on an abnormal condition
     */
    public LCMPResponseQueue profile(String profilename, int operation, ProfContents contents, X509Extension exts,  LCMPConstraints cons, LCMPResponseQueue queue)
            throws LCMPException
    {
        // Same sequence as the other asynchronous operations.
        if (queue == null) {
            queue = m_queue;
        }

        try {
            LCMPProfile lb = new LCMPProfile(profilename, operation, contents, exts);
            if (cons != null) {
                lb.addControls(cons.getControls());
                m_sock.setSoTimeout(cons.getTimeLimit());
            }
            lb.setMessageID(m_mid.getUnique());
            lb.send(out_stream);

            queue.addMsgId(m_mid.get());
            // If queue is not same with m_queue, m_queue will merge to queue.
            if (queue != m_queue) {
                queue.merge(m_queue);
            }
            return queue;
        } catch (Exception e) {
            throw new LCMPException("Profile operation error : " + e.toString(), LCMPException.LOCAL_ERROR, "", e);
        }
    }

    /**
     * Server Operation
     * @param operation operation code.
     * @param optinfo additional value.
     * @return the content of the server response.
     * @exception LCMPException Thrown on an abnormal condition
     */
    public byte[] server(int operation, Object optinfo)
            throws LCMPException
    {
        return server(operation, optinfo, m_cons);
    }

    /**
     * Server Operation
     * @param operation operation code.
     * @param optinfo additional value.
     * @param cons constraints
     * @return the content of the server response.
     * @exception LCMPException Thrown on an abnormal condition
     */
    public byte[] server(int operation, Object optinfo, LCMPConstraints cons)
            throws LCMPException
    {
        // The content bytes are returned as the server sent them. Interpreting optinfo and the
        // reply is left to the request and response types.
        m_queue = server(operation, optinfo, m_queue, cons);

        LCMPServerResponse resp = (LCMPServerResponse)m_queue.getResponse(m_mid.get());
        m_ctrl = resp.getControls();
        if (resp.getResultCode() != LCMPException.SUCCESS) {
            throw new LCMPException(resp.getErrorMessage(), resp.getResultCode(), null);
        }
        return resp.getContent();
    }

    /**
     * Server Operation asssynchronous mode
     * @param operation operation code.
     * @param optinfo additional value.
     * @param queue assigned the queue to use.
     * @return LCMPResponseQueue
     * @exception LCMPException Thrown on an abnormal condition
     */
    public LCMPResponseQueue server(int operation, Object optinfo, LCMPResponseQueue queue)
            throws LCMPException
    {
        return server(operation, optinfo, queue, m_cons);
    }

    /**
     * Server Operation asssynchronous mode
     * @param operation operation code.
     * @param optinfo additional value.
     * @param queue assigned the queue to use.
     * @param cons constraints
     * @return LCMPResponseQueue
     * @exception LCMPException Thrown on an abnormal condition
     */
    public LCMPResponseQueue server(int operation, Object optinfo, LCMPResponseQueue queue, LCMPConstraints cons)
            throws LCMPException
    {
        if (queue == null) {
            queue = m_queue;
        }
        try {
            LCMPServer lb = new LCMPServer(operation, optinfo);
            if (cons != null) {
                lb.addControls(cons.getControls());
                m_sock.setSoTimeout(cons.getTimeLimit());
            }
            lb.setMessageID(m_mid.getUnique());
            lb.send(out_stream);
            queue.addMsgId(m_mid.get());
            if (queue != m_queue) {
                queue.merge(m_queue);
            }

            return queue;
        } catch (Exception e) {
            throw new LCMPException("Server operation error : " + e.toString(), LCMPException.LOCAL_ERROR, "", e);
        }
    }

    /**
     * Set the constraints for the session.
     *
     * @param cons the constraints for the session
     */
    public void setConstraints(LCMPConstraints cons)
    {
        // With null constraints, later default calls send no controls and leave the socket timeout
        // unchanged, and clone returns null.
        m_cons = cons;
    }

    /**
     * Sets the socket factory.
     * If the homebrew socket factory doesn't set, the Socket convectional method is used.
     *
     * @param factory the homebrew scket factory
     */
    public static void setSocketFactory(LCMPSocketFactory factory)
    {
        // This affects only sockets created by later connect calls, on all instances. Sockets
        // already open keep their type.
        m_factory = factory;
    }

    /**
     * CSR Operation
     *
     * @param profileName LCMP CSR profile name
     * @param csr PKCSCSR object
     * @return Certificate object
     * @exception LCMPException Thrown on an abnormal condition
     */
    public Certificate sign(String profileName, PKCS10CSR csr, int serialNum)
            throws LCMPException
    {
        return sign(profileName, csr, serialNum, m_cons);
    }

    /**
     * CSR Operation
     *
     * @param profileName LCMP CSR profile name
     * @param csr PKCSCSR object
     * @param cons constraints
     * @return Certificate object
     * @exception LCMPException Thrown on an abnormal condition
     */
    public Certificate sign(String profileName, PKCS10CSR csr, int serialNum, LCMPConstraints cons)
            throws LCMPException
    {
        // Format 0 sends the encoded PKCS#10 request. getEncoded runs before the try, so a null
        // csr is not converted to an LCMPException.
        m_queue = sign(profileName, serialNum, LCMPSign.PKCS10CSR, csr.getEncoded(), m_queue, cons);

        LCMPSignResponse resp = (LCMPSignResponse)m_queue.getResponse(m_mid.get());
        m_ctrl = resp.getControls();
        if (resp.getResultCode() != LCMPException.SUCCESS) {
            throw new LCMPException(resp.getErrorMessage(), resp.getResultCode(), null);
        }
        return resp.getCertificate();
    }

    /**
     * CSR Operation
     *
     * @param profileName LCMP CSR profile name
     * @param csr PKCSCSR object
     * @param queue LCMP Reponse queue
     * @return LCMPResponseQueue
     * @exception LCMPException Thrown on an abnormal condition
     */
    public LCMPResponseQueue sign(String profileName, PKCS10CSR csr, int serialNum, LCMPResponseQueue queue)
            throws LCMPException
    {
        return sign(profileName, serialNum, LCMPSign.PKCS10CSR, csr.getEncoded(), queue, m_cons);
    }


    /**
     * Sign Operation
     *
     * @param profileName LCMP CSR profile name
     * @param template CertTemplate object
     * @return Certificate object
     * @exception LCMPException Thrown on an abnormal condition
     */
    public Certificate sign(String profileName, CertTemplate template)
            throws LCMPException
    {
        return sign(profileName, template, m_cons);
    }

    /**
     * Sign Operation
     *
     * @param profileName LCMP CSR profile name
     * @param template CertTemplate object
     * @param cons constraints
     * @return Certificate object
     * @exception LCMPException Thrown on an abnormal condition
     */
    public Certificate sign(String profileName, CertTemplate template, LCMPConstraints cons)
            throws LCMPException
    {
        // Format 1 sends the encoded template with serial number 0. A null template is not
        // converted to an LCMPException either.
        m_queue = sign(profileName, 0, LCMPSign.CERTTEMPLATE, template.getEncoded(), m_queue, cons);

        LCMPSignResponse resp = (LCMPSignResponse)m_queue.getResponse(m_mid.get());
        m_ctrl = resp.getControls();
        if (resp.getResultCode() != LCMPException.SUCCESS) {
            throw new LCMPException(resp.getErrorMessage(), resp.getResultCode(), null);
        }
        return resp.getCertificate();
    }

    /**
     * Sign Operation
     *
     * @param profileName LCMP CSR profile name
     * @param template CertTemplate object
     * @param queue LCMP Reponse queue
     * @return LCMPResponseQueue
     * @exception LCMPException Thrown on an abnormal condition
     */
    public LCMPResponseQueue sign(String profileName, CertTemplate template, LCMPResponseQueue queue)
            throws LCMPException
    {
        return sign(profileName, 0, LCMPSign.CERTTEMPLATE, template.getEncoded(), queue, m_cons);
    }

    /**
     * SignOperation asynchronous mode
     *
     * @param profileName LCMP profile name
     * @param serialNum certificate serial number
     * @param format 0: PKCS#10 CSR, 1: CertTemplate
     * @param body content data
     * @param queue LCMP Reponse queue
     * @param cons constraints
     * @return LCMP Result Queue
     * @exception LCMPException Thrown on an abnormal condition
     */
    public LCMPResponseQueue sign(String profileName, int serialNum, int format, byte[] body, LCMPResponseQueue queue, LCMPConstraints cons)
            throws LCMPException
    {
        // Same sequence as the other asynchronous operations.
        if (queue == null) {
            queue = m_queue;
        }
        try {
            LCMPSign lb = new LCMPSign(profileName, serialNum, format, body);
            if (cons != null) {
                lb.addControls(cons.getControls());
                m_sock.setSoTimeout(cons.getTimeLimit());
            }
            lb.setMessageID(m_mid.getUnique());
            lb.send(out_stream);
            queue.addMsgId(m_mid.get());
            if (queue != m_queue) {
                queue.merge(m_queue);
            }

            return queue;
        } catch (Exception e) {
            throw new LCMPException("Sign operation error : " + e.toString(), LCMPException.LOCAL_ERROR, "", e);
        }
    }

    /**
     * to start TLS connection with the server
     *
     * @exception LCMPException Thrown on an abnormal condition
     */
    public void startHandshake()
            throws LCMPException
    {
        // connect calls this only for an SSLSocket. On any other socket the cast fails and the
        // error is reported with code 90.
        try {
            // 1. do TLS handshake (SSLSocket#startHandshake())
            ((SSLSocket)m_sock).startHandshake();

            // 2. get stream again to save reference to input and output stream
            //    in SSL mode.
            out_stream = m_sock.getOutputStream();
            in_stream = m_sock.getInputStream();
        } catch (Exception e) {
            throw new LCMPException("start TLS operation error : " + e.toString(), LCMPException.TLS_NOT_SUPPORTED, "", e);
        }
        // The flag is set only after both the handshake and the stream refresh succeed.
        m_isTLS = true;
    }

    /**
     * to unbind to a CA Server
     *
     * @exception LCMPException Thrown on an abnormal condition
     */
    public void unbind()
            throws LCMPException
    {
        unbind(m_cons);
    }

    /**
     * to unbind to a CA Server
     *
     * @param cons LCMPConstraints for unbind()
     * @exception LCMPException Thrown on an abnormal condition
     */
    public void unbind(LCMPConstraints cons)
            throws LCMPException
    {
        try {
            // The unbind message is built with fixed arguments, independent of the version and CA
            // name used by bind.
            LCMPBind lb = new LCMPBind(2, "", -1);
            BERElement be = null;
            if (cons != null) {
                lb.addControls(cons.getControls());
                m_sock.setSoTimeout(cons.getTimeLimit());
            }
            lb.setMessageID(m_mid.getUnique());
            // The encoding is written directly rather than through send, and no id is registered
            // with any queue, so no reply is waited for or matched.
            be = lb.getBer(lb.getUbBer());
            // do not read response.
            be.write(out_stream);

        } catch (SocketException e) {
            // "already disconnected" exception is OK.
            if (!"Connection closed by remote host".equalsIgnoreCase(e.getMessage())) {
                throw new LCMPException("Unbind operation error : " + e.toString(), LCMPException.LOCAL_ERROR, "", e);
            }
        } catch (Exception e) {
            // Every other failure, including a missing socket or stream, is reported with code 80,
            // and the bound state is left as it was.
            throw new LCMPException("Unbind operation error : " + e.toString(), LCMPException.LOCAL_ERROR, "", e);
        }
        // These are cleared only when the unbind was written or the peer had already closed.
        m_isBound = false;
        m_caname = null;
        m_authmode = -1;
    }

    /**
     * To get the LCMP Message Queue
     *
     * @return The LCMPMessageQueue
     */
    public LCMPMessageQueue getMessageQueue()
    {
        return m_queue;
    }

    /**
     * To start the listener when connected
     */
    public void startListener()
    {
        // connect calls this once after creating the listener. m_lsn must not be null.
        m_lsn.start();
    }

    /**
     * To stop the listener before disconnected
     */
    public void stopListener()
    {
        // Clearing m_run and calling doRecv happen while holding the listener's monitor, so other
        // code synchronizing on the listener sees both as one step.
        synchronized (m_lsn) {
            m_lsn.m_run = false;
            m_lsn.doRecv();
        }
    }
}
