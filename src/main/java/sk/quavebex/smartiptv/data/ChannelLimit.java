/*
 * One channel's elapsed time for a promo value on a date, convertible to ContentValues keyed by
 * column name.
 */
package sk.quavebex.smartiptv.data;

import android.content.ContentValues;

public class ChannelLimit {

	public String channelId;
	public int promo;
	public long date;
	public long elapsedTime;

	/**
	 * id is left out of getContentValues, so an insert never sets it.
	 */
	public long id; // database only

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();
		values.put("channel_id", channelId);
		values.put("date", date);
		values.put("elapsed_time", elapsedTime);
		values.put("promo", promo);

		return values;
	}

}
