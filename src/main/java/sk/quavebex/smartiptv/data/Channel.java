/*
 * Holds one channel's metadata, its streams and its display flags, and builds the per-day
 * programme-guide fragments for it. ChannelFactory calls createFragments for non-plugin channels.
 * It creates 15 SmallEpgFragment objects for day offsets 0 to 14 and 10 archive fragments for
 * offsets -10 to -1, each tied to content_id. toString treats an empty id as the marker of a
 * placeholder channel.
 */
package sk.quavebex.smartiptv.data;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

import sk.quavebex.smartiptv.fragments.SmallEpgFragment;

/**
 * Class structure for channel model
 */
public class Channel {

    public String id;
    public String name;
    public boolean adult;

    public String logo;
    public String snapshot;
    public String description;
    public String content_id;


    public ListOfStreams streams;

    public Programme actual;
    public boolean isActualEqual = false;

    public boolean isShow = true;
    public ArrayList<SmallEpgFragment> epgFragments;
    public ArrayList<SmallEpgFragment> archiveFragments;
    public ArrayList<Programme> bigProgramme;
    public boolean isPromo;
    public boolean isPlugin;
    public String addonId;
    public String addonName;
    public String addonDescription;
    public String addonCreated;

    public boolean archive;

    /**
     * ChannelFactory fills this from the JSON "promo" key, and uses Long.MIN_VALUE when the key is
     * absent.
     */
    public long limit;

    public Channel() {
        // Creating the list here lets ChannelFactory add streams without a null check.
        streams = new ListOfStreams();
    }

    @Override
    public String toString() {
        // The separator channel that ChannelFactory inserts has an empty id and prints as "null".
        // Any other channel reads its first stream, so its list needs at least one entry.
        if ("".equals(this.id)) {
            return "null";
        } else {
            return "id: " + this.content_id + "; Name: "
                    + this.name + "; Logo: " + this.logo + "; Stream URL: "
                    + this.streams.streams.get(0).getUrl();
        }
    }

    void createFragments() {
        epgFragments = new ArrayList<>();
        SmallEpgFragment smallEpgFragment;
        // Offsets 0 to 14 give 15 fragments, in increasing day order.
        for (int i = 0; i < 15; i++) {
            smallEpgFragment = new SmallEpgFragment();
            smallEpgFragment.channelID = this.content_id;
            smallEpgFragment.plusDays = i;
            SimpleDateFormat smallEpgFormat = new SimpleDateFormat(Constants.API_DATE_FORMAT, new Locale("sk"));
            try {
                // The request date string from the fragment is parsed back into a Date. If parsing
                // fails, date stays null and the fragment is still added.
                smallEpgFragment.date = smallEpgFormat.parse(smallEpgFragment.createRequestDate(i));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            epgFragments.add(smallEpgFragment);
        }

        archiveFragments = new ArrayList<>();
        // Offsets -10 to -1 give 10 archive fragments, oldest first.
        for (int i = -10; i < 0; i++) {
            smallEpgFragment = new SmallEpgFragment();
            smallEpgFragment.channelID = this.content_id;
            smallEpgFragment.plusDays = i;
            SimpleDateFormat smallEpgFormat = new SimpleDateFormat(Constants.API_DATE_FORMAT, new Locale("sk"));
            try {
                smallEpgFragment.date = smallEpgFormat.parse(smallEpgFragment.createRequestDate(i));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            archiveFragments.add(smallEpgFragment);
        }


    }
}
