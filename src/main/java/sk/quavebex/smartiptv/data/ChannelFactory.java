/*
 * Turns the server's channel arrays into Channel objects. fromJSON parses the regular array first.
 * If a non-empty promo array is given, it then appends one empty separator channel followed by the
 * promo channels, each flagged isPromo. channelFromJSON reads required keys with get*, which
 * throw, and optional ones with opt*, which default.
 */
package sk.quavebex.smartiptv.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChannelFactory {

    /**
     * On a JSONException the partly filled channel is still returned. Fields read before the
     * failing key are set, later ones keep their defaults, and createFragments may not have run.
     */
    private static Channel channelFromJSON(JSONObject jsonObject) {
        Channel channel = new Channel();
        try {
            channel.id = jsonObject.getString("id");
            channel.name = jsonObject.getString("name");
            channel.logo = jsonObject.optString("logo");
            channel.archive = jsonObject.optBoolean("archive", false);
            channel.adult = jsonObject.getBoolean("adult");

            channel.limit = jsonObject.optLong("promo", Long.MIN_VALUE);

            JSONObject snapshot = jsonObject.optJSONObject("snapshot");
            if (snapshot != null) {
                channel.snapshot = snapshot.optString("url");
            }
            JSONArray streams = jsonObject.getJSONArray("stream");
            JSONObject streamJSON;

            for (int j = 0; j < streams.length(); j++) {
                streamJSON = streams.getJSONObject(j);
                channel.streams.streams.add(new Stream(streamJSON));
            }

            // content_id must be set before createFragments runs, because every fragment copies
            // it.
            channel.content_id = jsonObject.getString("id_content");
            channel.description = jsonObject.optString("description");

            // The presence of addonId marks a plugin. Plugin channels get the addon fields and no
            // fragments, so epgFragments and archiveFragments stay null for them.
            channel.isPlugin = jsonObject.has("addonId");
            if(channel.isPlugin){
                channel.addonId = jsonObject.getString("addonId");
                channel.addonName = jsonObject.getString("addonName");
                channel.addonDescription = jsonObject.getString("addonDescription");
                channel.addonCreated = jsonObject.getString("addonCreated");
            } else {
                channel.createFragments();
            }



        } catch (JSONException e) {
            return channel;
        }
        return channel;
    }

    public static ArrayList<Channel> fromJSON(JSONArray jsonArray, JSONArray jsonPromoArray) {
        int sizeOfArray = jsonArray.length();
        if (jsonPromoArray != null && jsonPromoArray.length() > 0) {
            // The extra 1 is for the separator. For example, 40 regular and 5 promo channels give
            // a capacity of 40 + 5 + 1 = 46.
            sizeOfArray += jsonPromoArray.length() + 1;
        }

        ArrayList<Channel> channels = new ArrayList<Channel>(sizeOfArray);

        JSONObject channelJSON;
        Channel channel;

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                channelJSON = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                continue;
            }

            channel = channelFromJSON(channelJSON);
            // channelFromJSON returns a channel on every path, so this check always passes.
            if(channel != null) {
                channel.isPromo = false;
            }
            channels.add(channel);
        }

        if (jsonPromoArray != null && jsonPromoArray.length() > 0) {
            // The separator has empty id, content_id and name, and it marks where the promo
            // channels begin in the list.
            channel = new Channel();
            channel.id = "";
            channel.content_id = "";
            channel.name = "";
            channels.add(channel);

            for (int i = 0; i < jsonPromoArray.length(); i++) {
                try {
                    channelJSON = jsonPromoArray.getJSONObject(i);
                } catch (JSONException e) {
                    continue;
                }

                channel = channelFromJSON(channelJSON);
                if(channel != null){
                    channel.isPromo = true;
                }
                channels.add(channel);
            }
        }
        return channels;
    }
}
