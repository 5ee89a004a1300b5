/*
 * Wraps one stream entry from a JSON response: the URL, type id and quality label, optional
 * cache-server details and a numeric quality mark. The constructor reads everything once, and the
 * getters only return the stored values. ChannelCacheDialog reads the server, service, distance
 * and coordinates, and treats NaN and null as unknown.
 */
package sk.quavebex.smartiptv.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Stream {

    private String url;
    private String quality;
    public int typeId;
    private String server;
    private double distance;
    private String service;
    private int qualityMark;
    private double latitude;
    private double longitude;

    /**
     * The url key is required and getString throws JSONException without it; typeId falls back to
     * 0 and quality to an empty string when their keys are absent.
     */
    Stream(final JSONObject streamJson) throws JSONException {
        this.url = streamJson.getString("url");
        this.typeId = streamJson.optInt("type_id");
        this.quality = streamJson.optString("quality_human");

        // Inside cache, name and service are required, while the numeric keys use optDouble and
        // become NaN when missing or not numeric.
        if (streamJson.has("cache")) {
            final JSONObject cacheJson = streamJson.getJSONObject("cache");
            this.distance = cacheJson.optDouble("distance");
            this.server = cacheJson.getString("name");
            this.service = cacheJson.getString("service");
            this.latitude = cacheJson.optDouble("latitude");
            this.longitude = cacheJson.optDouble("longitude");
        } else {
            // NaN and null are the markers for unknown, which ChannelCacheDialog checks before
            // showing a value.
            this.distance = Double.NaN;
            this.server = null;
            this.service = null;
            this.latitude = Double.NaN;
            this.longitude = Double.NaN;
        }

        // When quality_id is present, resolution is required too; otherwise getInt throws.
        if (streamJson.has("quality_id")) {
            final int qualityId = streamJson.getInt("quality_id");
            final int resolution = streamJson.getInt("resolution");

            // Resolution 1080 adds 1 and any other value adds 0; quality_id 2 adds 2 and 3 adds 4,
            // so id 3 at 1080 gives 5 and id 2 at 720 gives 2.
            int quality = 0;
            if (resolution == 720) {
                quality += 0;
            } else if (resolution == 1080) {
                quality += 1;
            }

            // unknown quality ids leave the mark unchanged
            switch (qualityId) {
                case 1:
                    this.qualityMark = quality;
                    break;
                case 2:
                    quality += 2;
                    this.qualityMark = quality;
                    break;
                case 3:
                    quality += 4;
                    this.qualityMark = quality;
                    break;
                default:
                    break;
            }
        } else {
            // A mark of -1 means no quality_id, which is below every mark computed above (0 to 5).
            this.qualityMark = -1;
        }
    }

    public String getUrl() {
        return url;
    }

    public String getQuality() {
        return quality;
    }

    public String getServer() {
        return server;
    }

    public double getDistance() {
        return distance;
    }

    public String getService() {
        return service;
    }

    public int getQualityMark() {
        return qualityMark;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
