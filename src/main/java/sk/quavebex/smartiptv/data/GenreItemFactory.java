/*
 * Turns a JSON array of genre entries into GenreItem objects, classifying each entry by which
 * nested object it carries. fromJSON walks the array and passes each object, with the caller's
 * fallback title, to genreItemFromJSON. That method fills fields until the first missing key or
 * unparsable date, then returns whatever it has. Array elements that are not objects are skipped.
 */
package sk.quavebex.smartiptv.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenreItemFactory
{
	/**
	 * The type is ARCHIVE_ITEM_TYPE_SERIES when "type_series" is present, ARCHIVE_ITEM_TYPE_SEASON for
	 * "type_season", and ARCHIVE_ITEM_TYPE_PLAYABLE otherwise. Season items always take the passed
	 * title; playable items take it only when "title" is absent.
	 */
	private static GenreItem genreItemFromJSON(JSONObject json, String title)
	{
		GenreItem gi = new GenreItem();
		try
		{
			JSONObject series = json.optJSONObject("type_series");
			if (series != null)
			{
				gi.type = Constants.ARCHIVE_ITEM_TYPE_SERIES;
				gi.title = json.getString("title");
				gi.iconURL = json.getString("icon");
				gi.score = json.getDouble("score");
				gi.seriesId = series.getInt("id");
				gi.seasonCount = series.getInt("season_count");
				gi.programmeCount = series.getInt("programme_count");
			}
			else
			{
				JSONObject season = json.optJSONObject("type_season");
				if (season != null)
				{
					gi.type = Constants.ARCHIVE_ITEM_TYPE_SEASON;
					gi.seasonNumber = season.getInt("season_number");
					gi.programmeCount = season.getInt("programme_count");
					gi.iconURL = json.getString("icon");
					gi.score = json.getDouble("score");
					gi.title = title;
				}
				else
				{
					gi.type = Constants.ARCHIVE_ITEM_TYPE_PLAYABLE;
					// The Z pattern letter expects a numeric offset such as +0100; a value it
					// cannot parse leaves start and stop unset.
					SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
					gi.title = json.optString("title", null);
					if (gi.title == null)
						gi.title = title;
					gi.channel = json.getString("channel");
					gi.channel_id = json.getString("channel_id_content");
					gi.description = json.getString("description");
					gi.start = date.parse(json.getString("start"));
					gi.stop = date.parse(json.getString("stop"));
					gi.iconURL = json.getString("icon");
					gi.score = json.getDouble("score");
				}
			}
		}
		catch (JSONException | ParseException e)
		{
			// keep the partially filled item
		}
		// A key missing partway through leaves the earlier fields set and the rest at their
		// defaults, so an item can have a title but no score.
		return gi;
	}

	public static ArrayList<GenreItem> fromJSON(JSONArray jsonObjects, String title)
	{
		ArrayList<GenreItem> genreItems = new ArrayList<>(jsonObjects.length());
		for (int i = 0; i < jsonObjects.length(); i++)
		{
			try
			{
				// getJSONObject throws for an element that is not an object; the catch below then
				// skips just that element.
				JSONObject object = jsonObjects.getJSONObject(i);
				GenreItem gi = genreItemFromJSON(object, title);
				if (gi != null)
					genreItems.add(gi);
			}
			catch (JSONException e)
			{
				// do not add GenreItem
			}
		}
		return genreItems;
	}
}
