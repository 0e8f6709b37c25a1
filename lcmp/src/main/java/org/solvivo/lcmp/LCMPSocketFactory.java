package org.solvivo.lcmp;

import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * This is an interface for socket factory. LCMPTLSSocketFactory
 * implements this interface.
 *
 */
public interface LCMPSocketFactory {

  /**
   * create a socket for LCMP.
   *
   * @param host      host name of the LCMP server
   * @param port      port of the LCMP server
   * @return          socket created
   * @exception IOException   network error
   * @exception UnknownHostException  can't specify the host
   */
  abstract Socket createSocket(String host, int port)
            throws IOException, UnknownHostException ;

  /**
   * delivery of an environment socket or create a socket for LCMP.
   *
   * @param s            environment socket
   * @param host         host name of LCMP server
   * @param port         port of LCMP server
   * @param autoClose    if closes socket when client closes it
   * @return             socket created
   * @exception IOException  network error
   * @exception UnknownHostException  can't specify the host
   */
  abstract Socket createSocket(Socket s, String host, int port, boolean autoClose)
            throws IOException, UnknownHostException ;


    /**************************************************************************
     * methods for JSSE.
     *************************************************************************/

  /**
   * sets the secret key of a client.
   *
   * @param pkcs12    name of a PKCS #12 file to store the secret key
   * @param passwd    password of the private key
   * @exception Exception  failed to set the private key.
   */
  abstract void setClientPKCS12(String pkcs12, String passwd) throws Exception;
  
  /**
   * makes the factory accept any server certificate.
   */
  abstract void setTrustAll();
}
