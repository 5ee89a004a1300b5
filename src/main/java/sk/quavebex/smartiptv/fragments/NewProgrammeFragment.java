/*
 * Builds a 24-hour programme guide: a header row of hour labels, a vertical marker at the current
 * time, and a RecyclerView of per-channel rows. onCreateView lays out the timeline, positions the
 * marker and the scroll, fills multiEpgs from MainActivity.channelsTv, attaches the adapter and
 * asks TvNetworking for EPG data from today's midnight to tomorrow's. When the data arrives, epg
 * hides the loading layout and refreshes the adapter. Every horizontal position is a multiple of
 * the minute_width dimension, one step per minute.
 */
package sk.quavebex.smartiptv.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.adapters.NewProgrammeAdapter;
import sk.quavebex.smartiptv.data.MultiEpg;
import sk.quavebex.smartiptv.data.MyHorizontalScrollView;
import sk.quavebex.smartiptv.networking.TvNetworking;

public class NewProgrammeFragment extends Fragment {
    public MyHorizontalScrollView horizontalScrollView;

    public List<MultiEpg> multiEpgs;
    public RecyclerView programmeRecyclerView;

    private NewProgrammeAdapter newProgrammeAdapter;
    private View rootView;

    public NewProgrammeFragment() { }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_new_programme, container, false);

        horizontalScrollView = rootView.findViewById(R.id.horizontalScrollView);

        // Vytvorenie Timeline
        LinearLayout timeline_layout = rootView.findViewById(R.id.timeline_layout);
        // Runs before setTimeLine so the header content already exists when the scroll offset is
        // applied.
        createTimeline(timeline_layout);

        // Nastavenie zvislej ciary na platnom case
        setTimeLine();

        // Prvotna priprava EPG Adaptera, pred nacitanim dat
        programmeRecyclerView = rootView.findViewById(R.id.programme_recyclerView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        programmeRecyclerView.setLayoutManager(mLayoutManager);

        // multiEpgs must be filled before getEpgData, which receives this list directly, and
        // before the adapter is attached.
        createMultiEpgs();
        newProgrammeAdapter = new NewProgrammeAdapter(this);
        programmeRecyclerView.setAdapter(newProgrammeAdapter);

        TvNetworking.getEpgData(this, multiEpgs, createRequestDate(0), createRequestDate(1));

        return rootView;
    }

    public void createTimeline(LinearLayout layout) {
        // Adds a divider and then a label for each hour, so the layout ends up with 48 children in
        // hour order.
        for (int i = 0; i < 24; i++) {
            View view = new View(getContext());

            if (getContext() != null)
                view.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));

            view.setLayoutParams(new ViewGroup.LayoutParams(getResources().getDimensionPixelSize(R.dimen.timeline_divider_width),
                    getResources().getDimensionPixelSize(R.dimen.timeline_height)));

            TextView timeTextView = new TextView(getContext());
            // Pads single-digit hours: 7 becomes "07:00", while 15 stays "15:00".
            timeTextView.setText(i < 10 ? "0" + i + ":00" : i + ":00");
            timeTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.timeline_text_size));
            timeTextView.setWidth(getResources().getDimensionPixelSize(R.dimen.timeline_width));
            timeTextView.setHeight(getResources().getDimensionPixelSize(R.dimen.timeline_height));

            layout.addView(view);
            layout.addView(timeTextView);
        }
    }

    public void setTimeLine() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // The scroll puts the hour before now at the left edge. At 14:30 with minute_width w, the
        // scroll x is 13*60*w = 780w and the marker's start margin is (14*60+30)*w = 870w, so the
        // marker appears 1.5 hours into the visible area.
        int minute = calendar.get(Calendar.MINUTE);

        // Nastavenie HORIZONTAL scrollview kam sa ma zobrazit, once it is laid out and can scroll
        final int scrollX = (hour - 1) * 60 * getResources().getDimensionPixelOffset(R.dimen.minute_width);
        horizontalScrollView.post(new Runnable() {
            @Override
            public void run() {
                horizontalScrollView.scrollTo(scrollX, 0);
            }
        });

        // Nastavenie pozicie ukazovatela casu
        View timelineView = rootView.findViewById(R.id.timeline_view);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) timelineView.getLayoutParams();
        params.setMarginStart((hour * 60 + minute) * getResources().getDimensionPixelOffset(R.dimen.minute_width));
        timelineView.setLayoutParams(params);
        timelineView.setVisibility(View.VISIBLE);
    }

    /**
     * Called with the EPG response. The loading layout is hidden whether or not the response is
     * null, but the adapter is refreshed only for a non-null response.
     */
    public void epg(JSONObject epgResponseObject) {
        if (rootView.findViewById(R.id.loading_layout).getVisibility() == View.VISIBLE)
            rootView.findViewById(R.id.loading_layout).setVisibility(View.GONE);

        if (epgResponseObject != null) {
            newProgrammeAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns midnight of today plus increasedDay days in local time, formatted with the zone
     * offset. 0 gives the start of today and 1 the start of tomorrow, so the two calls in
     * onCreateView cover exactly one calendar day.
     */
    public String createRequestDate(int increasedDay) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // Adding the days after the time fields are zeroed lets Calendar roll over month and year
        // ends.
        calendar.add(Calendar.DATE, increasedDay);
        return simpleDateFormat.format(calendar.getTime());
    }

    /**
     * Replaces multiEpgs with a new list holding one entry per channel in MainActivity.channelsTv,
     * in the same order; an empty channel list gives an empty list.
     */
    public void createMultiEpgs() {
        multiEpgs = new ArrayList<>();

        for (int x = 0; x < MainActivity.channelsTv.size(); x++) {

            MultiEpg multiEpg = new MultiEpg();
            multiEpg.channelId = MainActivity.channelsTv.get(x).content_id;
            multiEpg.channelName = MainActivity.channelsTv.get(x).name;
            multiEpg.channelLogo = MainActivity.channelsTv.get(x).logo;
            multiEpg.actual = MainActivity.channelsTv.get(x).actual;

            multiEpgs.add(multiEpg);
        }
    }
}
