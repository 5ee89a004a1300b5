/*
 * Shows the current programme of TV channels and keeps their progress bars moving. On view
 * creation it passes itself to TvNetworking.getActualEpg when online, or shows the no-data text
 * otherwise; setAdapter and setNoData are the two places that hide the loading bar. setAdapter
 * lists the channels of MainActivity.channelsTv that have a bigProgramme and starts a loop that
 * redraws the list every three seconds. The loop is stopped in onPause and while the list scrolls,
 * and restarted in onResume and when scrolling ends.
 */
package sk.quavebex.smartiptv.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;

import java.util.ArrayList;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.adapters.ProgrammeChannelArrayAdapter;
import sk.quavebex.smartiptv.data.Channel;
import sk.quavebex.smartiptv.networking.TvNetworking;
import sk.quavebex.smartiptv.utils.NetworkUtils;

/**
 * Fragment that realize programme loading and showing.
 */

public class ProgrammeFragment extends Fragment {

    private View rootView;
    private ProgrammeChannelArrayAdapter adapter;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_programme, container, false);

        if (getContext() != null && NetworkUtils.isOnline(getContext())) {
            TvNetworking.getActualEpg(this);
        } else {
            setNoData();
        }

        return rootView;
    }

    /**
     * Created with the looper of the thread that builds the fragment, so each redraw runs on that
     * thread.
     */
    private Handler handler = new Handler();
    /**
     * Reschedules itself after each redraw and reads adapter, so it is posted only once setAdapter
     * has made one: onResume checks for it, and the scroll listener is set in setAdapter.
     */
    private Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            adapter.notifyDataSetChanged();
            handler.postDelayed(this, 3000);
        }
    };

    /**
     * Stop refreshing progress bars on list when fragment is paused.
     */

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(updateProgress);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The loop stopped in onPause starts again once the list has its adapter.
        if (adapter != null) {
            // Removing before posting keeps a single loop when onResume follows setAdapter without
            // an onPause in between.
            handler.removeCallbacks(updateProgress);
            handler.post(updateProgress);
        }
    }

    /**
     * Fill adapter with actual epg to listView in xml file.
     */

    public void setAdapter() {

        rootView.findViewById(R.id.loading_progressBar).setVisibility(View.GONE);

        ArrayList<Channel> channels = new ArrayList<>();

        // Channels without a bigProgramme are skipped, so the list can be shorter than channelsTv.
        for (Channel channel : MainActivity.channelsTv) {
            if (channel.bigProgramme != null) {
                channels.add(channel);
            }
        }

        ListView programmeListView = rootView.findViewById(R.id.programme_listView);
        adapter = new ProgrammeChannelArrayAdapter(getContext(), channels);

        programmeListView.setAdapter(adapter);
        programmeListView.setOnScrollListener(onScrollListener);

        // The first redraw comes two seconds after filling, then one every three seconds.
        handler.removeCallbacks(updateProgress);
        handler.postDelayed(updateProgress, 2000);
    }

    /**
     * Stop refreshing while list is scrolled, resume when it is idle.
     */

    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // When scrolling ends the loop is posted at once instead of waiting three seconds.
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                handler.post(updateProgress);
            } else {
                handler.removeCallbacks(updateProgress);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { }
    };

    /**
     * No epg for selected channels. Action after error.
     */

    public void setNoData() {

        // The list gets no adapter here, so no redraw loop is started.
        rootView.findViewById(R.id.loading_progressBar).setVisibility(View.GONE);
        rootView.findViewById(R.id.no_epg_textView).setVisibility(View.VISIBLE);
    }
}
