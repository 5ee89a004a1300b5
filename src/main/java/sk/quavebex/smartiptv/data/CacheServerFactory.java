/*
 * Builds CacheServer objects from JSON. fromJSON walks an array, parses each element with
 * serverFromJSON, and keeps only the servers that parse. The time field is never set here, so it
 * stays 0.
 */
package sk.quavebex.smartiptv.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheServerFactory {

	/**
	 * A missing key gives null, which fromJSON leaves out of its list.
	 */
	public static CacheServer serverFromJSON(JSONObject jsonObject) {
		CacheServer server = new CacheServer();
		try {
			server.name = jsonObject.getString("name");
			server.url = jsonObject.getString("url");
			server.testUrl = jsonObject.getString("test");
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
		return server;
	}

	public static ArrayList<CacheServer> fromJSON(JSONArray jsonArray) {
		// The capacity equals the array length, which is the most entries the list can receive.
		ArrayList<CacheServer> servers = new ArrayList<>(jsonArray.length());

		JSONObject serverJSON;
		CacheServer server;

		for (int i = 0; i < jsonArray.length(); i++) {
			try {
				serverJSON = jsonArray.getJSONObject(i);
			} catch (JSONException e) {
				// An element that is not a JSON object is skipped after its stack trace is
				// printed.
				e.printStackTrace();
				continue;
			}

			server = CacheServerFactory.serverFromJSON(serverJSON);
			if (server != null)
			{
				servers.add(server);
			}
		}
		return servers;
	}
}
