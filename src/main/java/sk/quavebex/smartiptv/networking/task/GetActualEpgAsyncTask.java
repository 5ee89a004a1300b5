/*
 * Loads current programme guide data in one of two modes chosen by the constructor. With an
 * activity and channel ids, it requests the actual programme for those ids and stores each new one
 * on the matching shared Channel. It then schedules the next guide refresh through the activity
 * and refreshes the adapters the channel fragment is showing. With a ProgrammeFragment, it
 * requests every TV channel with next set to 4 and parses each channel's programme list into
 * Channel.bigProgramme. It then tells the fragment to show that list or its no-data state. A null
 * fragment field is what marks the first mode throughout.
 */
package sk.quavebex.smartiptv.networking.task;

import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Channel;
import sk.quavebex.smartiptv.data.Device;
import sk.quavebex.smartiptv.data.Programme;
import sk.quavebex.smartiptv.data.ProgrammeFactory;
import sk.quavebex.smartiptv.fragments.ProgrammeFragment;

public class GetActualEpgAsyncTask extends AsyncTask<Void, Void, JSONObject> {

    private WeakReference<MainActivity> activityReference;
    private ProgrammeFragment fragment;
    /**
     * Set only by the activity constructor. The fragment mode leaves it null and reads
     * MainActivity.channelsTv instead.
     */
    private String[] channelIds;

    public GetActualEpgAsyncTask(MainActivity activity, String[] channelIds) {
        this.activityReference = new WeakReference<>(activity);

        this.channelIds = channelIds;
    }

    public GetActualEpgAsyncTask(ProgrammeFragment fragment) {
        this.activityReference = new WeakReference<>((MainActivity) fragment.getActivity());

        this.fragment = fragment;
    }

    /**
     * Searches the TV, then radio, then cam lists linearly, and the first content_id match wins.
     * An id present in several lists therefore resolves to its TV entry. Own channels are not
     * searched, so their ids give null and onPostExecute skips them.
     */
    private Channel findChannel(String channelId) {

        for (Channel channel : MainActivity.channelsTv) {
            if(channelId.equals(channel.content_id)) {
                return channel;
            }
        }

        for (Channel channel : MainActivity.channelsRadio) {
            if(channelId.equals(channel.content_id)) {
                return channel;
            }
        }

        for (Channel channel : MainActivity.channelsCam) {
            if(channelId.equals(channel.content_id)) {
                return channel;
            }
        }

        return null;
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        if (activityReference.get() == null) return null;

        JSONObject request = new JSONObject();

        try {
            request.put("function", "ActualEpg");

            JSONArray jsonChannels = new JSONArray();

            // Stays 0 in the ids mode. The fragment mode sets it to 4 below, and its reply is then
            // read as an array of programmes per channel.
            int next = 0;

            if(fragment == null) {
                for (String channelId : channelIds) {
                    jsonChannels.put(channelId);
                }
            } else {
                for (Channel channel : MainActivity.channelsTv) {
                    jsonChannels.put(channel.content_id);
                }
                next = 4;
            }

            request.put("channels", jsonChannels);
            request.put("next", next);
            request.put("programme_desc", "all");
            request.put("device", Device.getDevice(activityReference.get()));

            return activityReference.get().getRequestHandler().handleRequest(request);
        } catch (JSONException | IOException e) {
        }

        return null;
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        // With the activity gone, nothing is updated and neither the toast nor a fragment callback
        // runs.
        if (activityReference.get() == null) return;

        if(result != null) {

            if(fragment == null) {
                // Creates the shared timer lazily, so the timer check further down finds it
                // non-null.
                if (activityReference.get().epgTimer == null) {
                    activityReference.get().epgTimer = new Timer();
                }

                try {
                    for (String channelId : channelIds) {
                        // Null when the reply has no current programme for this id, and such ids
                        // are skipped.
                        Programme programme = ProgrammeFactory.actualFromJSON(result, channelId);

                        if (programme != null) {
                            Channel channel = findChannel(channelId);

                            if(channel != null) {
                                if (channel.actual != null) {
                                    // Compares start times in milliseconds. A different start
                                    // means the channel has moved on, so the flag resets and the
                                    // new programme is stored below.
                                    if (channel.actual.start.getTime() != programme.start.getTime()) {
                                        channel.isActualEqual = false;
                                    } else {
                                        // The same programme has arrived again. The first repeat
                                        // sets the flag and schedules one retry 30 seconds after
                                        // the stored stop, so a stop at 20:00:00 gives a run at
                                        // 20:00:30. Later repeats, while the flag stays true,
                                        // schedule nothing, and continue keeps the existing
                                        // programme object.
                                        if (!channel.isActualEqual) {
                                            channel.isActualEqual = true;

                                            Date runDate = new Date(channel.actual.stop.getTime() + 30 * 1000);

                                            if (activityReference.get().epgTimer != null) {
                                                activityReference.get().scheduleUpdateEpg(runDate.getTime(), channelId);
                                            }
                                        }
                                        continue;
                                    }
                                }

                                // Reached for a channel with no previous programme or with a
                                // changed start. The next refresh is scheduled at the new
                                // programme's stop time.
                                channel.actual = programme;

                                activityReference.get().scheduleUpdateEpg(channel.actual.stop.getTime(), channelId);

                                //update view
                                if (channel.epgFragments != null) {
                                    // Only the first guide fragment of the channel gets the new
                                    // programme.
                                    channel.epgFragments.get(0).actual = channel.actual;
                                }
                            }
                        }
                    }

                    // Only the adapters for the channel fragment's current list or grid layout are
                    // notified. Null adapters have not been created yet.
                    if(activityReference.get().channelFragment.isList) {
                        if(MainActivity.tvListAdapter != null) {
                            MainActivity.tvListAdapter.notifyDataSetChanged();
                        }

                        if(MainActivity.radioListAdapter != null) {
                            MainActivity.radioListAdapter.notifyDataSetChanged();
                        }

                        if(MainActivity.camListAdapter != null) {
                            MainActivity.camListAdapter.notifyDataSetChanged();
                        }
                    } else {
                        if(MainActivity.tvGridAdapter != null) {
                            MainActivity.tvGridAdapter.notifyDataSetChanged();
                        }

                        if(MainActivity.radioGridAdapter != null) {
                            MainActivity.radioGridAdapter.notifyDataSetChanged();
                        }

                        if(MainActivity.camGridAdapter != null) {
                            MainActivity.camGridAdapter.notifyDataSetChanged();
                        }
                    }

                    // Receives every requested id, including the ones skipped above.
                    activityReference.get().updateEpgInDisplayChannel(channelIds);
                } catch (JSONException e) {
                }
            } else {

                try {
                    if(result.has("epg")) {

                        JSONObject jsonObject = result.getJSONObject("epg");

                        // Timestamps are parsed with an RFC 822 numeric zone offset at the end. A
                        // parse failure sends the fragment to its no-data state through the catch
                        // below.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
                        JSONArray jsonProgrammes;
                        ArrayList<Programme> programmes;

                        for (Channel channel : MainActivity.channelsTv) {
                            // Channels missing from the reply keep their previous bigProgramme.
                            if(jsonObject.has(channel.content_id)) {
                                jsonProgrammes = jsonObject.getJSONObject(channel.content_id).getJSONArray("epg");

                                programmes = new ArrayList<>();

                                for (int j = 0; j < jsonProgrammes.length(); j++) {
                                    JSONObject jsonProgramme = jsonProgrammes.getJSONObject(j);

                                    Programme programmeTmp = new Programme();
                                    programmeTmp.title = jsonProgramme.getString("title");
                                    programmeTmp.description = jsonProgramme.getString("desc");
                                    programmeTmp.start = sdf.parse(jsonProgramme.getString("start"));
                                    programmeTmp.stop = sdf.parse(jsonProgramme.getString("stop"));
                                    // Duration in whole seconds: a start at 20:00 and a stop at
                                    // 21:30 give 5400.
                                    programmeTmp.duration = (int) ((programmeTmp.stop.getTime() - programmeTmp.start.getTime()) / 1000L);

                                    programmes.add(programmeTmp);
                                }

                                // The new list replaces the channel's previous one entirely.
                                channel.bigProgramme = programmes;
                            }
                        }

                        fragment.setAdapter();
                    } else {
                        fragment.setNoData();
                    }
                } catch (JSONException | ParseException e) {
                    // One malformed entry aborts the whole parse. Channels processed before it
                    // keep their new lists.
                    fragment.setNoData();
                }
            }
        } else {
            // On a null reply, the activity mode shows a long toast and the fragment mode shows no
            // data.
            if(fragment == null) {
                Toast.makeText(activityReference.get(), activityReference.get().getString(R.string.toast_fail_load), Toast.LENGTH_LONG).show();
            } else {
                fragment.setNoData();
            }
        }
    }
}
