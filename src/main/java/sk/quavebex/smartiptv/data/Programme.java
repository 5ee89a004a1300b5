/*
 * One EPG programme with its times, genres and flags. Its helpers format the start and stop in the
 * default locale and time zone, and turn the genres into a JSON array.
 */
package sk.quavebex.smartiptv.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;

public class Programme
{
	public String title;
	public String description;
	public Date start;
	public Date stop;
	public int duration;
	public int widthDuration;
	public ArrayList<String> genres;
	public String image;
	public boolean reminder;
	public boolean archived;

	public Programme() {
		this.archived = false;
	}

	/**
	 * Formats as 24-hour hours:minutes; start must be set.
	 */
	public String getStartTime()
	{
		final SimpleDateFormat date = new SimpleDateFormat("HH:mm", Locale.getDefault());
		return date.format(this.start);
	}

	public String getEndTime()
	{
		final SimpleDateFormat date = new SimpleDateFormat("HH:mm", Locale.getDefault());
		return date.format(this.stop);
	}

	public String getStartDate()
	{
		final SimpleDateFormat date = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());
		return date.format(this.start);
	}

	/**
	 * Returns null rather than an empty array when there are no genres; genres itself must not be
	 * null.
	 */
	public JSONArray getGenresJson()
	{
		JSONArray jsonGenres = new JSONArray();
		for (int i = 0; i < genres.size(); i++)
		{
			jsonGenres.put(genres.get(i));
		}
		return jsonGenres.length() == 0 ? null : jsonGenres;
	}
}
