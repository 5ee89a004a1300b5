/*
 * Parses an array of genre objects into Genre instances. Elements that are not objects are
 * skipped. A missing id or title is swallowed, so the genre is still kept with that field null.
 */
package sk.quavebex.smartiptv.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GenreFactory {
	private static Genre genreFromJSON(JSONObject jsonObject) {
		Genre genre = new Genre();
		try {
			genre.id = jsonObject.getString("id");
			genre.title = jsonObject.getString("title");
		} catch (JSONException ignored) {
		}
		return genre;
	}

	public static ArrayList<Genre> fromJSON(JSONArray jsonObjects) {
		ArrayList<Genre> genres = new ArrayList<Genre>(jsonObjects.length());

		JSONObject genreJSON;
		Genre genre;

		for (int i = 0; i < jsonObjects.length(); i++) {
			try {
				genreJSON = jsonObjects.getJSONObject(i);
			} catch (JSONException e) {
				continue;
			}

			genre = GenreFactory.genreFromJSON(genreJSON);
			// genreFromJSON returns a genre on every path, so this check always passes.
			if (genre != null) {
				genres.add(genre);
			}
		}
		return genres;
	}
}
