package org.solvivo.lcmp;

import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The trust manager that LCMPTLSSocketFactory.setTrustAll installs: it accepts any server
 * certificate.
 */
public class LCMPTrustManager implements X509TrustManager
{
	public void checkClientTrusted(X509Certificate[] chain, String authType)
	{
	}

	/**
	 * Returning without an exception is how an X509TrustManager accepts a chain.
	 */
	public void checkServerTrusted(X509Certificate[] chain, String authType)
	{
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		// Empty array, never null.
		return new X509Certificate[0];
	}
}
