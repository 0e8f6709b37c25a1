/*
 * Stand-in for the JDK 8 class sun.misc.BASE64Encoder, which JDK 17 no longer has. Only the member
 * the project calls is here; it hands on to java.util.Base64's MIME coder. Patched into the JDK
 * module jdk.unsupported with --patch-module at compile and run time.
 */
package sun.misc;

import java.util.Base64;

public class BASE64Encoder
{
	public String encode(byte[] buf)
	{
		// Lines end in \r\n here, not the platform line separator the JDK 8 class used.
		return Base64.getMimeEncoder().encodeToString(buf);
	}
}
