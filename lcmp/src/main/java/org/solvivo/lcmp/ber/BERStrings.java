package org.solvivo.lcmp.ber;

import java.nio.charset.StandardCharsets;

/**
 * Base of the BER character string types; the content is the string's UTF-8 bytes, whatever the
 * type's own alphabet.
 */
public abstract class BERStrings extends BERElement
{
	public BERStrings()
	{
	}

	public BERStrings(String value)
	{
		setValue(value);
	}

	public void setValue(String value)
	{
		// A null value throws NullPointerException.
		m_value = value.getBytes(StandardCharsets.UTF_8);
	}

	public String getValue()
	{
		// Malformed UTF-8 is replaced with U+FFFD rather than rejected.
		return new String(m_value, StandardCharsets.UTF_8);
	}
}
