/*
 * A programme reminder for one channel that can be turned into ContentValues for storage.
 */
package sk.quavebex.smartiptv.data;

import android.content.ContentValues;

public class Reminder
{
	public long id;
	public String channelId;
	public String channel;
	public Programme programme;

	/**
	 * Stores the start as epoch milliseconds and the genres as JSON text; id is not included.
	 * programme and its start must be set. The genre list must be non-empty, because getGenresJson
	 * returns null for no genres.
	 */
	public ContentValues getContentValues()
	{
		ContentValues values = new ContentValues();
		values.put("channel_id", channelId);
		values.put("channel", channel);
		values.put("epg_title", programme.title);
		values.put("epg_description", programme.description);
		values.put("epg_duration", programme.duration);
		values.put("epg_start", programme.start.getTime());
		values.put("epg_genres", programme.getGenresJson().toString());
		values.put("epg_image", programme.image);
		return values;
	}
}
