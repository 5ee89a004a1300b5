/*
 * Parses EPG responses into Programme objects. fromJSON reads a full listing from the "epg" array
 * after checking "count", using programmeFromJSON for each entry. actualFromJSON takes only the
 * current programme for one channel out of a per-channel map.
 */
package sk.quavebex.smartiptv.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgrammeFactory
{
	/**
	 * Returns null when count is zero or negative, but an empty or partial list when parsing stops
	 * on an error, so callers must handle both. A programme missing a required field, or whose
	 * start or stop does not parse, ends the loop, dropping it and every later entry.
	 */
	public static List<Programme> fromJSON(JSONObject json)
	{
		List<Programme> programmes = new ArrayList<>();
		try
		{
			int count = json.getInt("count");
			if (count <= 0)
				return null;
			JSONArray jsonProgrammes = json.getJSONArray("epg");
			for (int i = 0; i < jsonProgrammes.length(); i++)
			{
				Programme prog = programmeFromJSON(jsonProgrammes.getJSONObject(i));
				programmes.add(prog);
			}
		}
		catch (JSONException e)
		{
			// return the programmes parsed so far
		}
		return programmes;
	}

	/**
	 * title, description, duration and genres are required and throw when absent. archived
	 * defaults to false, and image falls back to optString's default.
	 */
	private static Programme programmeFromJSON(JSONObject jsonProgramme) throws JSONException
	{
		final Programme programme = new Programme();
		programme.title = jsonProgramme.getString("title");
		programme.description = jsonProgramme.getString("description");
		programme.duration = jsonProgramme.getInt("duration");
		programme.genres = getGenres(jsonProgramme.getJSONArray("genres"));
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
		// An unparsable start or stop is taken as a missing field, so no programme is left without
		// its times.
		try {
			programme.start = date.parse(jsonProgramme.getString("start"));
			programme.stop = date.parse(jsonProgramme.getString("stop"));
		} catch (ParseException e) { throw new JSONException(e.getMessage()); }
		programme.archived = jsonProgramme.optBoolean("archived", false);
		programme.image = jsonProgramme.optString("image");

		return programme;
	}

	private static ArrayList<String> getGenres(JSONArray jsonArray) throws JSONException
	{
		ArrayList<String> genres = new ArrayList<>();
		for (int i = 0; i < jsonArray.length(); i++)
		{
			String value = jsonArray.getString(i);
			genres.add(value);
		}
		return genres;
	}


	/**
	 * Expects epg, then channelId, then an epg array, and takes the array's first element as the
	 * current programme. Returns null when the outer map or the channel entry is missing, or when
	 * its start or stop does not parse. An empty inner array throws JSONException.
	 */
	public static Programme actualFromJSON(final JSONObject jsonProgrammes, final String channelId) throws JSONException {
		final JSONObject jsonProgrammesList = jsonProgrammes.optJSONObject("epg");
		if(jsonProgrammesList != null){
			JSONObject jsonProgrammeList = jsonProgrammesList.optJSONObject(channelId);
			if(jsonProgrammeList == null){
				return null;
			}
			final JSONArray jsonProgramme = jsonProgrammeList.getJSONArray("epg");
			final JSONObject jsonActual = jsonProgramme.getJSONObject(0);
			final Programme actual = new Programme();
			actual.title = jsonActual.optString("title");
			actual.description = jsonActual.optString("desc");
			final SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
			try {
				actual.start = date.parse(jsonActual.getString("start"));
				actual.stop = date.parse(jsonActual.getString("stop"));
				// One second is added to stop, so a stop of 20:59:59 becomes 21:00:00.
				actual.stop.setTime(actual.stop.getTime()+1000);
			} catch (ParseException e) { return null; }

			// Duration is in seconds: 20:00:00 to 21:00:00 after the adjustment gives 3600.
			actual.duration = (int) ((actual.stop.getTime()-actual.start.getTime())/1000);
			return actual;
		}
		return null;
	}
}
