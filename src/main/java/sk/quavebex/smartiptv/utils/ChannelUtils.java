/*
 * Restores a stored channel order and visibility for each category and applies it to the channel
 * lists held in static fields of MainActivity. setChannelsOrder parses JSON arrays from shared
 * preferences into the four order lists. Each entry in those lists has only content_id and isShow
 * set. Each getChannelList method then rebuilds its category list in place to follow its order
 * list, copies isShow from the order entries onto matching channels, and returns (position,
 * channel) pairs. A stored order can only take effect after setChannelsOrder has run, and the
 * getters also append unseen channels to the order lists, so both sides are shared state that
 * grows.
 */
package sk.quavebex.smartiptv.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.v4.util.Pair;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.data.Channel;

public class ChannelUtils {
    //nastavi poradie kanalov
    public static void setChannelsOrder(MainActivity activity) {
        // The preferences are opened in private mode under a fixed file name, so any code that
        // saves the order must use the same name for these keys to be found.
        SharedPreferences sharedPrefs = activity.getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);

        // The expected value is a JSON array of objects such as {"content_id":"x","is_show":true}.
        // Both fields are required, because getString and getBoolean throw when either one is
        // missing.
        String data = sharedPrefs.getString("channelsTvOrder", null);
        if (data != null) {
            try {
                JSONArray jsonArray = new JSONArray(data);
                // The list is replaced before the loop. A malformed element therefore stops
                // parsing and keeps only the elements read before it, while a string that is not a
                // JSON array fails at the constructor and keeps the old list.
                MainActivity.channelsTvOrder = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    Channel channel = new Channel();
                    // Only content_id and isShow are filled, so these bare Channel objects serve
                    // just as keys for matching in the getChannelList methods.
                    channel.content_id = object.getString("content_id");
                    channel.isShow = object.getBoolean("is_show");
                    MainActivity.channelsTvOrder.add(channel);
                }
            } catch (JSONException ignored) {
            }
        }
        // The same parsing is applied to the radio order.
        data = sharedPrefs.getString("channelsRadioOrder", null);
        if (data != null) {
            try {
                JSONArray jsonArray = new JSONArray(data);
                MainActivity.channelsRadioOrder = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    Channel channel = new Channel();
                    channel.content_id = object.getString("content_id");
                    channel.isShow = object.getBoolean("is_show");
                    MainActivity.channelsRadioOrder.add(channel);
                    }
            } catch (JSONException ignored) {
            }
        }
        // The same parsing is applied to channelsCamOrder.
        data = sharedPrefs.getString("channelsCamOrder", null);
        if (data != null) {
            try {
                JSONArray jsonArray = new JSONArray(data);
                MainActivity.channelsCamOrder = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    Channel channel = new Channel();
                    channel.content_id = object.getString("content_id");
                    channel.isShow = object.getBoolean("is_show");
                    MainActivity.channelsCamOrder.add(channel);
                }
            } catch (JSONException ignored) {
            }
        }
        // The same parsing is applied to channelsOwnOrder.
        data = sharedPrefs.getString("channelsOwnOrder", null);
        if (data != null) {
            try {
                JSONArray jsonArray = new JSONArray(data);
                MainActivity.channelsOwnOrder = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject object = jsonArray.getJSONObject(i);
                    Channel channel = new Channel();
                    channel.content_id = object.getString("content_id");
                    channel.isShow = object.getBoolean("is_show");
                    MainActivity.channelsOwnOrder.add(channel);
                }
            } catch (JSONException ignored) {
            }
        }
    }
    /**
     * Returns channelsTv as (index, channel) pairs, where each key is the channel's position in
     * channelsTv after this call. Both channelsTv and channelsTvOrder must be non-null.
     */
    public static ArrayList<Pair<Long, Channel>> getChannelListTv() {
        ArrayList<Pair<Long, Channel>> list = new ArrayList<>();
        // With no order yet, the current list order is kept and used to seed the order list. The
        // seeded entries are the same Channel objects as in channelsTv, not copies.
        if (MainActivity.channelsTvOrder.size() == 0) {
            for (int i = 0; i < MainActivity.channelsTv.size(); i++) {
                // Promo channels and channels whose id is the empty string are never put into the
                // order list, though they are still returned.
                if (!MainActivity.channelsTv.get(i).isPromo && !"".equals(MainActivity.channelsTv.get(i).id)) {
                    MainActivity.channelsTvOrder.add(MainActivity.channelsTv.get(i));
                }
                list.add(new Pair<>((long) i, MainActivity.channelsTv.get(i)));
            }
        } else {
            // Channels are moved out of a copy into the cleared list, so channelsTv ends up in
            // order-list sequence. Matching is by content_id, not by id.
            ArrayList<Channel> tmpChannels = new ArrayList<>(MainActivity.channelsTv);
            MainActivity.channelsTv.clear();
            for (int j = 0; j < MainActivity.channelsTvOrder.size(); j++) {
                for (int i = 0; i < tmpChannels.size(); i++) {
                    // For example, with order [B, A] and channelsTv [A, B, C], B and then A are
                    // placed at 0 and 1, and C is left over and placed at 2, giving channelsTv [B,
                    // A, C].
                    if (MainActivity.channelsTvOrder.get(j).content_id.equals(tmpChannels.get(i).content_id)) {
                        if (!tmpChannels.get(i).isPromo) {
                            // The stored visibility from the order entry overrides the channel's
                            // own isShow.
                            tmpChannels.get(i).isShow = MainActivity.channelsTvOrder.get(j).isShow;
                            MainActivity.channelsTv.add(tmpChannels.get(i));
                            tmpChannels.remove(tmpChannels.get(i));
                            // After the removal, index i in the copy names a different channel, so
                            // the pair reads the placed channel back from the end of channelsTv.
                            list.add(new Pair<>((long) MainActivity.channelsTv.size() - 1, MainActivity.channelsTv.get(MainActivity.channelsTv.size() - 1)));
                        }
                        // The search stops at the first channel with a matching content_id even
                        // when that channel is promo. A promo channel matched this way stays in
                        // the copy and is placed among the leftovers.
                        break;
                    }
                }
            }
            // Leftover channels are new or promo, or the blank separator. New ones are appended to
            // the order list, so the next call keeps them at the end, before the separator.
            if (tmpChannels.size() != 0) {
                for (int i = 0; i < tmpChannels.size(); i++) {
                    MainActivity.channelsTv.add(tmpChannels.get(i));
                    // Blank-id and promo leftovers are still returned but not recorded, so each
                    // call places them after all ordered channels again.
                    if (!tmpChannels.get(i).isPromo && !"".equals(tmpChannels.get(i).id)) {
                        MainActivity.channelsTvOrder.add(tmpChannels.get(i));
                    }
                    // The key is the leftover's new index in channelsTv. For example, with 3
                    // placed channels, the first leftover gets 3 and the second gets 4.
                    list.add(new Pair<>((long) MainActivity.channelsTv.size() - 1, tmpChannels.get(i)));
                }
            }
        }
        return list;
    }
    /**
     * Applies the same algorithm as getChannelListTv to channelsRadio and channelsRadioOrder. Keys
     * are positions in the reordered channelsRadio.
     */
    public static ArrayList<Pair<Long, Channel>> getChannelListRadio() {
        ArrayList<Pair<Long, Channel>> list = new ArrayList<>();
        if (MainActivity.channelsRadioOrder.size() == 0) {
            for (int i = 0; i < MainActivity.channelsRadio.size(); i++) {
                if (!MainActivity.channelsRadio.get(i).isPromo && !"".equals(MainActivity.channelsRadio.get(i).id)) {
                    MainActivity.channelsRadioOrder.add(MainActivity.channelsRadio.get(i));
                }
                list.add(new Pair<>((long) i, MainActivity.channelsRadio.get(i)));
            }
        } else {
            ArrayList<Channel> tmpChannels = new ArrayList<>(MainActivity.channelsRadio);
            MainActivity.channelsRadio.clear();
            for (int j = 0; j < MainActivity.channelsRadioOrder.size(); j++) {
                for (int i = 0; i < tmpChannels.size(); i++) {
                    // Entries loaded by setChannelsOrder carry only content_id, so this comparison
                    // is the only link between a stored entry and a current channel.
                    if (MainActivity.channelsRadioOrder.get(j).content_id.equals(tmpChannels.get(i).content_id)) {
                        if (!tmpChannels.get(i).isPromo) {
                            tmpChannels.get(i).isShow = MainActivity.channelsRadioOrder.get(j).isShow;
                            MainActivity.channelsRadio.add(tmpChannels.get(i));
                            tmpChannels.remove(tmpChannels.get(i));
                            list.add(new Pair<>((long) MainActivity.channelsRadio.size() - 1, MainActivity.channelsRadio.get(MainActivity.channelsRadio.size() - 1)));
                        }
                        // Breaking right after the removal matters, because continuing the inner
                        // loop with the shifted index would skip the next element of the copy.
                        break;
                    }
                }
            }
            // Unmatched channels other than promo ones and the blank separator join the order
            // list, so they stay at the end on later calls.
            if (tmpChannels.size() != 0) {
                for (int i = 0; i < tmpChannels.size(); i++) {
                    MainActivity.channelsRadio.add(tmpChannels.get(i));
                    if (!tmpChannels.get(i).isPromo && !"".equals(tmpChannels.get(i).id)) {
                        MainActivity.channelsRadioOrder.add(tmpChannels.get(i));
                    }
                    // Leftovers keep the relative order they had in channelsRadio before this
                    // call.
                    list.add(new Pair<>((long) MainActivity.channelsRadio.size() - 1, tmpChannels.get(i)));
                }
            }
        }
        return list;
    }
    /**
     * Applies the same algorithm to channelsCam and channelsCamOrder.
     */
    public static ArrayList<Pair<Long, Channel>> getChannelListCam() {
        ArrayList<Pair<Long, Channel>> list = new ArrayList<>();
        // On a call with an empty order list, no isShow values are changed. Only the other branch
        // copies stored visibility.
        if (MainActivity.channelsCamOrder.size() == 0) {
            for (int i = 0; i < MainActivity.channelsCam.size(); i++) {
                if (!MainActivity.channelsCam.get(i).isPromo && !"".equals(MainActivity.channelsCam.get(i).id)) {
                    MainActivity.channelsCamOrder.add(MainActivity.channelsCam.get(i));
                }
                list.add(new Pair<>((long) i, MainActivity.channelsCam.get(i)));
            }
        } else {
            ArrayList<Channel> tmpChannels = new ArrayList<>(MainActivity.channelsCam);
            MainActivity.channelsCam.clear();
            for (int j = 0; j < MainActivity.channelsCamOrder.size(); j++) {
                for (int i = 0; i < tmpChannels.size(); i++) {
                    // Each order entry scans the remaining copy from its start, so the work grows
                    // with the product of the two list sizes.
                    if (MainActivity.channelsCamOrder.get(j).content_id.equals(tmpChannels.get(i).content_id)) {
                        if (!tmpChannels.get(i).isPromo) {
                            tmpChannels.get(i).isShow = MainActivity.channelsCamOrder.get(j).isShow;
                            MainActivity.channelsCam.add(tmpChannels.get(i));
                            tmpChannels.remove(tmpChannels.get(i));
                            list.add(new Pair<>((long) MainActivity.channelsCam.size() - 1, MainActivity.channelsCam.get(MainActivity.channelsCam.size() - 1)));
                        }
                        break;
                    }
                }
            }
            // Unmatched channels other than promo ones and the blank separator join the order
            // list, so they stay at the end on later calls.
            if (tmpChannels.size() != 0) {
                for (int i = 0; i < tmpChannels.size(); i++) {
                    MainActivity.channelsCam.add(tmpChannels.get(i));
                    if (!tmpChannels.get(i).isPromo && !"".equals(tmpChannels.get(i).id)) {
                        MainActivity.channelsCamOrder.add(tmpChannels.get(i));
                    }
                    // A leftover added here to channelsCamOrder is the channel object itself, so
                    // later changes to its isShow are also seen through the order list.
                    list.add(new Pair<>((long) MainActivity.channelsCam.size() - 1, tmpChannels.get(i)));
                }
            }
        }
        return list;
    }
    /**
     * Applies the same algorithm to channelsOwn and channelsOwnOrder.
     */
    public static ArrayList<Pair<Long, Channel>> getChannelListOwn() {
        ArrayList<Pair<Long, Channel>> list = new ArrayList<>();
        if (MainActivity.channelsOwnOrder.size() == 0) {
            for (int i = 0; i < MainActivity.channelsOwn.size(); i++) {
                if (!MainActivity.channelsOwn.get(i).isPromo && !"".equals(MainActivity.channelsOwn.get(i).id)) {
                    MainActivity.channelsOwnOrder.add(MainActivity.channelsOwn.get(i));
                }
                list.add(new Pair<>((long) i, MainActivity.channelsOwn.get(i)));
            }
        } else {
            ArrayList<Channel> tmpChannels = new ArrayList<>(MainActivity.channelsOwn);
            MainActivity.channelsOwn.clear();
            for (int j = 0; j < MainActivity.channelsOwnOrder.size(); j++) {
                for (int i = 0; i < tmpChannels.size(); i++) {
                    // An order entry whose content_id matches no current channel does nothing here
                    // but stays in channelsOwnOrder, so the order list can hold more entries than
                    // the channel list.
                    if (MainActivity.channelsOwnOrder.get(j).content_id.equals(tmpChannels.get(i).content_id)) {
                        if (!tmpChannels.get(i).isPromo) {
                            tmpChannels.get(i).isShow = MainActivity.channelsOwnOrder.get(j).isShow;
                            MainActivity.channelsOwn.add(tmpChannels.get(i));
                            tmpChannels.remove(tmpChannels.get(i));
                            list.add(new Pair<>((long) MainActivity.channelsOwn.size() - 1, MainActivity.channelsOwn.get(MainActivity.channelsOwn.size() - 1)));
                        }
                        break;
                    }
                }
            }
            // Unmatched channels other than promo ones and the blank separator join the order
            // list, so they stay at the end on later calls.
            if (tmpChannels.size() != 0) {
                for (int i = 0; i < tmpChannels.size(); i++) {
                    MainActivity.channelsOwn.add(tmpChannels.get(i));
                    if (!tmpChannels.get(i).isPromo && !"".equals(tmpChannels.get(i).id)) {
                        MainActivity.channelsOwnOrder.add(tmpChannels.get(i));
                    }
                    // With an empty channelsOwn, the returned list is empty in either branch and
                    // the order list is left unchanged.
                    list.add(new Pair<>((long) MainActivity.channelsOwn.size() - 1, tmpChannels.get(i)));
                }
            }
        }
        // The returned pairs follow the same sequence as channelsOwn after the call.
        return list;
    }
}
