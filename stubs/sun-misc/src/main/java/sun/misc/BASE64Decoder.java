/*
 * Stand-in for the JDK 8 class sun.misc.BASE64Decoder, which JDK 17 no longer has. Only the member
 * the project calls is here; it hands on to java.util.Base64's MIME coder. Patched into the JDK
 * module jdk.unsupported with --patch-module at compile and run time.
 */
package sun.misc;

import java.io.IOException;
import java.util.Base64;

public class BASE64Decoder
{
	public byte[] decodeBuffer(String str) throws IOException
	{
		try
		{
			return Base64.getMimeDecoder().decode(str);
		}
		catch (IllegalArgumentException e)
		{
			throw new IOException(e.toString());
		}
	}
}
