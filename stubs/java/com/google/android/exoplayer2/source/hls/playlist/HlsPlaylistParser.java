// Stand-in for ExoPlayer's HlsPlaylistParser: reads an HLS playlist's duration, keys, audio renditions and first variant.
package com.google.android.exoplayer2.source.hls.playlist;

import com.google.android.exoplayer2.source.TrackGroup;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HlsPlaylistParser {

    // Loads the playlist at url and each key it names; a master playlist is followed to its first
    // variant. Adds one group per audio rendition and returns the summed #EXTINF in ms.
    public long parse(URL url, List<TrackGroup> audioGroups) throws IOException {
        double seconds = 0;
        String variant = null;
        boolean streamInf = false;
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream(), "UTF-8"))) {
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (line.startsWith("#EXTINF:")) {
                    seconds += Double.parseDouble(line.substring(8).split(",")[0]);
                } else if (line.startsWith("#EXT-X-KEY:") && attribute(line, "URI") != null) {
                    readKey(new URL(url, attribute(line, "URI")));
                } else if (line.startsWith("#EXT-X-MEDIA:") && "AUDIO".equals(attribute(line, "TYPE"))) {
                    audioGroups.add(new TrackGroup(1));
                } else if (line.startsWith("#EXT-X-STREAM-INF:")) {
                    streamInf = true;
                } else if (streamInf && variant == null && !line.isEmpty() && !line.startsWith("#")) {
                    variant = line;
                }
            }
        }
        return variant != null ? parse(new URL(url, variant), audioGroups) : Math.round(seconds * 1000);
    }

    private static void readKey(URL url) throws IOException {
        try (InputStream in = url.openStream()) {
            byte[] buffer = new byte[64];
            while (in.read(buffer) != -1) {
                // The key is only fetched; the stand-in player decrypts nothing.
            }
        }
    }

    private static String attribute(String line, String name) {
        Matcher matcher = Pattern.compile("[:,]" + name + "=(\"([^\"]*)\"|[^,]*)").matcher(line);
        if (!matcher.find()) return null;
        return matcher.group(2) != null ? matcher.group(2) : matcher.group(1);
    }
}
