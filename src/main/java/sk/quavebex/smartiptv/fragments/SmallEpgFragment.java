/*
 * Shows one channel's programme guide for a single day as a list, fetching it over the network
 * when the fragment resumes without a held list and reusing the held list otherwise. The nested
 * task builds a "ChannelEpg" request from channelID and plusDays and sends it through the
 * activity's request handler off the main thread. Back on the main thread it parses the reply,
 * flags programmes that have reminders, attaches an adapter and scrolls to the programme matching
 * actual. Callers set channelID, plusDays, actual and date from outside before the fragment is
 * shown, and tapping a row hands that programme to the activity's TV fragment.
 */
package sk.quavebex.smartiptv.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.adapters.ProgrammeAdapter;
import sk.quavebex.smartiptv.data.Device;
import sk.quavebex.smartiptv.data.Programme;
import sk.quavebex.smartiptv.data.ProgrammeFactory;

public class SmallEpgFragment extends Fragment implements AdapterView.OnItemClickListener {

    private ListView programmeList;
    /**
     * Null until a fetch parses successfully; onResume uses it to choose between rebuilding the
     * adapter and starting a new fetch.
     */
    private List<Programme> epg;
    private View rootView;
    /**
     * Programme whose start time picks the highlighted row in scrollList; when null, no row is
     * selected.
     */
    public Programme actual;
    public ProgrammeAdapter adapter;
    public String channelID;
    private ProgressBar progressBar;
    private EPGAsyncTask epgAsyncTask;
    public Date date;
    /**
     * Day offset from today used for the request window, so 0 means today and 1 means tomorrow.
     */
    public int plusDays;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_small_epg, container, false);

        programmeList = rootView.findViewById(R.id.channel_epg_listView);
        progressBar = rootView.findViewById(R.id.progressBar);

        // Clearing the held list here makes onResume fetch again after the view is recreated.
        this.epg = null;

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // When the list is still held, the adapter is rebuilt for the current view without another
        // network call.
        if (this.epg != null) {
            adapter = new ProgrammeAdapter(getActivity(), this.epg);
            programmeList.setAdapter(adapter);
            programmeList.setOnItemClickListener(this);
            scrollList();
        } else {
            epgAsyncTask = new EPGAsyncTask(this);
            epgAsyncTask.execute();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // Cancelling an unfinished fetch keeps its result from reaching onPostExecute after the
        // fragment has stopped; passing true also interrupts the background thread.
        if (epgAsyncTask.isRunning) {
            epgAsyncTask.cancel(true);
        }
    }

    /**
     * Static, so it carries no implicit outer reference; the activity is held weakly and the
     * fragment directly.
     */
    private static class EPGAsyncTask extends AsyncTask<Void, Void, JSONObject> {

        private WeakReference<MainActivity> activityReference;
        private SmallEpgFragment fragment;
        /**
         * Set in onPreExecute and cleared once a parsed list has been shown; onStop reads it to
         * decide whether to cancel.
         */
        boolean isRunning = false;

        EPGAsyncTask(SmallEpgFragment fragment) {
            activityReference = new WeakReference<MainActivity>((MainActivity) fragment.getActivity());
            this.fragment = fragment;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            fragment.progressBar.setVisibility(View.VISIBLE);
            isRunning = true;
        }

        @Override
        protected JSONObject doInBackground(Void... nothing) {
            JSONObject response = null;
            try {
                JSONObject request = new JSONObject();
                request.put("function", "ChannelEpg");
                request.put("channel_id", fragment.channelID);
                // The window runs from local midnight of the chosen day to local midnight of the
                // following day; with plusDays 1 that is from tomorrow 00:00 to the day after at
                // 00:00.
                request.put("from", fragment.createRequestDate(fragment.plusDays));
                request.put("to", fragment.createRequestDate(fragment.plusDays + 1)); //next day 00:00
                request.put("device", Device.getDevice(activityReference.get()));
                response = activityReference.get().getRequestHandler().handleRequest(request);
            } catch (JSONException | IOException e) {
                // Any JSON or I/O failure becomes null, which onPostExecute shows as the no-data
                // message.
                response = null;
            }
            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response) {

            fragment.progressBar.setVisibility(View.GONE);
            TextView noData = fragment.rootView.findViewById(R.id.no_data_textView);

            if (response != null) {
                fragment.epg = ProgrammeFactory.fromJSON(response);
                // The factory can return null, which is treated the same as a missing response.
                if (fragment.epg != null) {
                    // Reminder flags are set before the adapter is built, so rows are drawn with
                    // them already applied.
                    fragment.setReminders();
                    fragment.adapter = new ProgrammeAdapter(activityReference.get(), fragment.epg);
                    fragment.programmeList.setAdapter(fragment.adapter);
                    fragment.programmeList.setOnItemClickListener(fragment);
                    fragment.scrollList();
                    isRunning = false;
                    noData.setVisibility(View.GONE);
                } else {
                    noData.setVisibility(View.VISIBLE);
                }
            } else {
                noData.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Truncates the current local time to midnight and then adds plusDays days, letting Calendar
     * roll over month and year ends. A negative offset such as -1 gives yesterday's midnight, and
     * the Z pattern appends the numeric zone offset, for example +0100.
     */
    public String createRequestDate(int plusDays) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.set(java.util.Calendar.HOUR_OF_DAY, 0);
        cal.set(java.util.Calendar.MINUTE, 0);
        cal.set(java.util.Calendar.SECOND, 0);
        cal.set(java.util.Calendar.MILLISECOND, 0);
        cal.add(java.util.Calendar.DAY_OF_MONTH, plusDays);

        SimpleDateFormat sdf =
                new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        return sdf.format(cal.getTime());
    }

    /**
     * Formats date as a short weekday, day and month, such as "Mon, 5.Jan" in an English locale;
     * date must be set first.
     */
    public String getFormatedDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, d.MMM", Locale.getDefault());
        return format.format(date);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Programme p = adapter.getItem(position);
        if (getActivity() != null && p != null) {
            ((MainActivity) getActivity()).tvFragment.showProgrammeInfo(p, this);
        }
    }

    /**
     * Compares start times rather than object identity. Because the loop does not stop at a match,
     * the last programme sharing actual's start wins, and adapter must already be set.
     */
    public void scrollList() {
        if (epg != null) {
            for (int i = 0; i < epg.size(); i++) {
                Programme p = epg.get(i);
                if (this.actual != null && this.actual.start.compareTo(p.start) == 0) {
                    adapter.selected = i;
                    adapter.notifyDataSetChanged();
                    programmeList.setSelection(i);
                }
            }
        }
    }

    /**
     * For each reminder on this channel, flags the first programme whose start time equals the
     * reminder's. The break only ends the inner search, so every reminder is still checked; epg
     * and channelID must be non-null.
     */
    public void setReminders() {
        if (getActivity() != null) {
            for (int j = 0; j < ((MainActivity) getActivity()).reminderList.size(); j++) {
                if (channelID.equals(((MainActivity) getActivity()).reminderList.get(j).channelId)) {
                    for (int i = 0; i < epg.size(); i++) {
                        if (((MainActivity) getActivity()).reminderList.get(j).programme.start.compareTo(epg.get(i).start) == 0) {
                            epg.get(i).reminder = true;
                            break;
                        }
                    }
                }
            }
        }
    }
}
