package org.solvivo.lcmp.ber;

import java.io.IOException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * BER GeneralizedTime (0x18): "YYYYMMDDhhmmss" in local time, or with a trailing "Z" in UTC.
 */
public class BERGeneralizedTime extends BERStrings
{
	public BERGeneralizedTime()
	{
		m_tag = 0x18;
	}

	public BERGeneralizedTime(String value)
	{
		super(value);
		m_tag = 0x18;
	}

	/**
	 * A calendar in the default time zone is written as local time, any other one as UTC, so
	 * that toCalendar gives back a calendar in the same zone.
	 */
	public void setValue(Calendar c)
	{
		boolean local = c.getTimeZone().equals(TimeZone.getDefault());
		GregorianCalendar g = new GregorianCalendar(local ? c.getTimeZone() : TimeZone.getTimeZone("GMT"));
		// Only the instant is copied; the fields are then read in the chosen zone.
		g.setTimeInMillis(c.getTimeInMillis());
		setValue(format(g) + (local ? "" : "Z"));
	}

	public GregorianCalendar toCalendar() throws IOException
	{
		return genToCalender(getValue());
	}

	/**
	 * Parses "YYYYMMDDhhmmss[.fff][Z]": with "Z" into a GMT calendar, without it into one in the
	 * default time zone. A fraction of a second is dropped.
	 */
	public static GregorianCalendar genToCalender(String gentime) throws IOException
	{
		// Offsets such as +0100 do not match and throw.
		if (gentime == null || !gentime.matches("\\d{14}([.,]\\d+)?Z?"))
			throw new IOException("BER: bad GeneralizedTime " + gentime);
		GregorianCalendar ret = new GregorianCalendar(gentime.endsWith("Z") ?
			TimeZone.getTimeZone("GMT") : TimeZone.getDefault());
		// This clears fields left from the current time, so the milliseconds come out zero.
		ret.clear();
		// Calendar months are zero-based.
		ret.set(Integer.parseInt(gentime.substring(0, 4)), Integer.parseInt(gentime.substring(4, 6)) - 1,
			Integer.parseInt(gentime.substring(6, 8)), Integer.parseInt(gentime.substring(8, 10)),
			Integer.parseInt(gentime.substring(10, 12)), Integer.parseInt(gentime.substring(12, 14)));
		return ret;
	}

	// "YYYYMMDDhhmmss" of the calendar's own fields
	static String format(Calendar c)
	{
		// Locale.ROOT keeps the digits ASCII whatever the default locale is.
		return String.format(Locale.ROOT, "%04d%02d%02d%02d%02d%02d", c.get(Calendar.YEAR),
			c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY),
			c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
	}
}
