package org.solvivo.lcmp;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * LCMPTLSSocketFactory is the socket factory for communication with a specified network
 * encryption using TLS.
 *
 */
public class LCMPTLSSocketFactory implements LCMPSocketFactory {

    /**************************************************************************
     *
     *    Data for TLS Socket Factory
     *
     *************************************************************************/

    private SSLSocketFactory m_sf =     null;
    private TrustManager[]   m_tms =    null;
    private KeyManagerFactory m_kmf =   null;

    /**
     * creates a socket for LCMP.
     *
     * @param host      host name of the LCMP server
     * @param port      port of the LCMP server
     * @return                socket created
     * @exception IOException  network error
     * @exception UnknownHostException  can't specify the host
     */
    public Socket createSocket(String host, int port)
            throws IOException, UnknownHostException {
        return createSocket(null, host, port, false);
    }

    /**
     * deliveries of the environment socket or creates a socket for LCMP.
     *
     * @param s            environment socket
     * @param host         host name of the LCMP server
     * @param port         port of the LCMP server
     * @param autoClose    if closes socket when client closes it
     * @return             socket created
     * @exception IOException  network error
     * @exception UnknownHostException  can't specify the host
     */
    public Socket createSocket(Socket sock, String host, int port, boolean autoClose)
            throws IOException, UnknownHostException {

        // create a SSLSocketFactory
        try {
            // A new context is built on every call, so setter calls made after earlier sockets
            // apply only to later ones.
            SSLContext sslc = SSLContext.getInstance("TLS");
            // Null key or trust managers make SSLContext.init fall back to the platform defaults.
            sslc.init((m_kmf == null)? null : m_kmf.getKeyManagers(), m_tms, null);
            m_sf = sslc.getSocketFactory();
        } catch(Exception e) {
            // Only the message text survives; the original exception is not attached as the cause.
            throw new IOException(e.toString());
        }

        // create new socket which can be connected with SSL
        if (sock == null) {
            sock = m_sf.createSocket(host, port);
        } else {
            // Layers TLS over an already connected socket. autoClose decides whether closing the
            // TLS socket also closes sock.
            sock = m_sf.createSocket(sock, host, port, autoClose);
        }

        return sock;
    }

    /**
     * sets a client's private key.
     *
     * @param pkcs12    name of a PKCS #12 file to store a private key
     * @param passwd    password of the private key
     * @exception Exception  failed to set the private key
     */
    public void setClientPKCS12(String pkcs12, String passwd) throws Exception{
        KeyStore keystore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(pkcs12)) {
            // The same password opens the store and the private key, so both must share it. A null
            // passwd throws NullPointerException.
            keystore.load(in, passwd.toCharArray());
        }
        m_kmf = KeyManagerFactory.getInstance("SunX509");
        m_kmf.init(keystore, passwd.toCharArray());
    }


    /**
     * Sets the TrustAll.
     * Installs LCMPTrustManager as trust manager, if none is set yet.
     */
    public void setTrustAll() {
        // Has no effect once trust managers are set, including after setTrustStore. A later
        // setTrustStore call replaces it.
        if(m_tms == null)
          m_tms = new TrustManager[]{ new LCMPTrustManager() }; 
    }

    /**
     * sets the trusted CA certificates.
     * Installs trust managers that accept only a server certificate chaining to one of them.
     *
     * @param jks       name of a JKS file to store the CA certificates
     * @param passwd    password of the JKS file
     * @exception Exception  failed to set the CA certificates
     */
    public void setTrustStore(String jks, String passwd) throws Exception {
        KeyStore keystore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(jks)) {
            keystore.load(in, passwd.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(keystore);
        m_tms = tmf.getTrustManagers();
    }
}
