/*
 * Subscription package whose validity bounds are kept both as strings and as Unix timestamps in
 * seconds. The helpers format those timestamps as day.month.year dates.
 */
package sk.quavebex.smartiptv.data;

import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Package
{
	public String name;
	public String validFrom;
	public long validFromTimestamp;
	public String validTo;
	public long validToTimestamp;
	public boolean hasOrder;
	public int id;

	/**
	 * Seconds are multiplied by 1000 for Date, so 86400 formats as 02.01.1970 in UTC. A zero
	 * timestamp shows "-".
	 */
	public String validFromString()
	{
		SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
		return validFromTimestamp != 0 ? date.format(new Date(validFromTimestamp * 1000)) : "-";
	}
	/**
	 * A zero end timestamp is shown as the locale's infinity symbol instead of a date.
	 */
	public String validToString()
	{
		SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
		return validToTimestamp != 0 ? date.format(new Date(validToTimestamp*1000)) : DecimalFormatSymbols.getInstance().getInfinity();
	}
}
