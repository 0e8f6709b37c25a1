package org.solvivo.lcmp.ber;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * BER UTCTime (0x17): "YYMMDDhhmmssZ", always in UTC.
 */
public class BERUTCTime extends BERStrings
{
	public BERUTCTime()
	{
		m_tag = 0x17;
	}

	public BERUTCTime(String value)
	{
		super(value);
		m_tag = 0x17;
	}

	public void setValue(Calendar c)
	{
		GregorianCalendar g = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		g.setTimeInMillis(c.getTimeInMillis());
		// This drops the century, so only 1950 to 2049 read back to the same year.
		setValue(BERGeneralizedTime.format(g).substring(2) + "Z");
	}

	/**
	 * Gives a GMT calendar; a year YY below 50 is 20YY, otherwise 19YY. Seconds may be left out.
	 */
	public GregorianCalendar toCalendar() throws IOException
	{
		String s = getValue();
		if (!s.matches("\\d{10}(\\d\\d)?Z"))
			throw new IOException("BER: bad UTCTime " + s);
		// Eleven characters means the seconds are missing; they become 00.
		if (s.length() == 11)
			s = s.substring(0, 10) + "00Z";
		// This is a lexicographic compare on the leading digits: "49..." becomes 2049, and "50..."
		// becomes 1950.
		return BERGeneralizedTime.genToCalender((s.compareTo("50") < 0 ? "20" : "19") + s);
	}
}
