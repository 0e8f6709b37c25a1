package org.solvivo.lcmp;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

// define error code
public class LCMPException extends Exception
{
	//General result codes
	public static final int SUCCESS            = 0x00;
	public static final int OPERATIONS_ERROR   = 0x01;
	public static final int PROTOCOL_ERROR     = 0x02;
	public static final int UNSUPPORTED_CTRL   = 0x03;
	public static final int UNSUPPORTED_OP     = 0x04;

	//Authentication result codes
	public static final int AUTH_ERROR         = 0x0a;
	public static final int UNSUPPORTED_AUTH   = 0x0b;
	public static final int PERMISSION_DENY    = 0x0c;

	//Integrity errors
	public static final int BAD_PROFILE        = 0x0f;
	public static final int BAD_SUBJECTNAME     = 0x10;
	public static final int BAD_SERIAL_NUMBER  = 0x11;
	public static final int BAD_EXTENSION      = 0x12;
	public static final int BAD_USERNAME       = 0x13;
	public static final int BAD_OLDPASSWORD    = 0x14;
	public static final int BAD_UPDTIMING      = 0x15;
	public static final int BAD_REVOKATION     = 0x16;

	//Names Records errors
	public static final int NOSUCH_PROFILE     = 0x19;
	public static final int NOSUCH_SUBJECT     = 0x1a;
	public static final int NOSUCH_SERIAL_NUMBER = 0x1b;
	public static final int NOSUCH_EXTENSION   = 0x1c;
	public static final int NOSUCH_TEMPLATE    = 0x1d;
	public static final int NOSUCH_USERNAME    = 0x1e;

	//Certification Request errors
	public static final int REQUEST_ACCEPTED   = 0x28;
	public static final int REQUEST_REJECTED   = 0x29;
	public static final int REQUEST_BAD_ACCEPT_ID = 0x2a;
	public static final int REQUEST_OP_DONE    = 0x2b;
	public static final int REQUEST_BAD_CSR    = 0x2c;

	//Keystore errors
	public static final int KEY_UNMATCHED      = 0x32;
	public static final int KEY_BAD_PASSWORD   = 0x33;
	public static final int KEY_NOT_EXIST      = 0x34;
	public static final int KEY_EXIST          = 0x35;

	//Others
	public static final int LICENSE_EXCEEDED   = 0x3c;
	public static final int LOCAL_ERROR        = 0x50;
	public static final int TLS_NOT_SUPPORTED  = 0x5a;

	protected int resultCode;
	protected Throwable rootException;
	protected String serverMessage;
	protected ResourceBundle resource;

	// Constructors

	/**
	* No args constructor.
	*/
	public LCMPException() {
		// -1 marks "no result code" and matches none of the constants above.
		this(null, -1, null, null);
	}

	/**
	* Constructs the LCMP exception with a message, result code,
	* and adds a serverMessage.
	*/
	public LCMPException(String message, int resultCode, String serverMessage) {
		this(message, resultCode, serverMessage, null);
	}

	/**
	* Constructs the LCMP Exception with a message, result code, serverMessage,
	* rootException.
    */
	protected LCMPException(String message, int resultCode,
			String serverMessage, Throwable rootException) {
		super(message);
		this.resultCode = resultCode;
		this.rootException = rootException;
		this.serverMessage = serverMessage;
		// This class never reads resource. Each resultCodeToString call loads its own bundle.
		resource = null;
	}

	/**
	 * Returns the original exception, if there is one.
	 */
	public Throwable getCause() {
		// Returns the root passed to the constructor. super(message) alone does not record it as
		// the cause.
		return rootException;
	}

	/**
	 * Gets a error message from the LCMP server.
	 * Not all LCMP exceptions have an LCMP error message.
	 */
	public String getLCMPErrorMessage() {
		return serverMessage;
	}

	/**
	 * Returns the LCMP result code for this LCMPException.
	 */
	public int getResultCode() {
		return resultCode;
	}

	// Convert resultCode to a string.

	/**
	 * Returns the a string error message associated with the the resultCode.
	 * This method returns the default locale error message.
	**/
	public String resultCodeToString() {
		return resultCodeToString(getResultCode());
	}

	/**
	 * Returns the string error message associated with the resultCode.
	 * This method returns the default locale error message.
	 * @param resultCode integer error code value.
	**/
	public static String resultCodeToString( int resultCode ) {
		String message;
		// Bundle keys are decimal strings of the code. For example, REQUEST_ACCEPTED (0x28) is
		// looked up as "40", not "0x28".
		String code = Integer.toString(resultCode);
		ResourceBundle resource =
			ResourceBundle.getBundle("org.solvivo.lcmp.resources.ErrorMessages");
		// Only a missing key is caught and gives null. If the bundle itself can't be found,
		// getBundle throws MissingResourceException to the caller.
		try {
			message = resource.getString(code);
		}
		catch (MissingResourceException e1) {
			message = null;
		}
		return message;
	}

	/**
	 * Returns the a string error message associated with the the resultCode.
	 * This method returns the supplied locale error message.
	**/
	public String resultCodeToString(Locale locale) {
		return resultCodeToString(getResultCode(), locale);
	}

	/**
	 * Returns the string error message associated with the resultCode.
	 * This method returns the supplied locale error message.
	 *
	 * @param resultCode integer error code value.
	**/
	public static String resultCodeToString( int resultCode,
			Locale locale) {
		String message;
		String code = Integer.toString(resultCode);
		// Same lookup as above, but the bundle is chosen for the given locale and falls back
		// through the usual ResourceBundle chain.
		ResourceBundle resource =
			ResourceBundle.getBundle("org.solvivo.lcmp.resources.ErrorMessages", locale);
		try {
			message = resource.getString(code);
		}
		catch (MissingResourceException e1) {
			message = null;
		}
		return message;
	}

}
