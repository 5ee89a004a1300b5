/*
 * Shows one of four channel sets (TV, radio, cam or own, picked by the "mode" argument) in a
 * DragListView as a list or a grid, with pull-to-refresh and drag-to-reorder. The channel data and
 * the built adapters live in static MainActivity fields, and the scroll position to restore lives
 * in MainActivity fields that itemClick sets. When a drag ends, the mode's Order list is changed
 * and saved as JSON from getChannelsJson. onCreateView must run first: it creates the handler,
 * reads the mode, and sets the layout manager and promoPosition before setListView builds the
 * adapter.
 */
package sk.quavebex.smartiptv.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.woxthebox.draglistview.DragListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.adapters.ChannelGridAdapter;
import sk.quavebex.smartiptv.adapters.ChannelListAdapter;
import sk.quavebex.smartiptv.data.Channel;
import sk.quavebex.smartiptv.data.Constants;
import sk.quavebex.smartiptv.utils.ChannelUtils;

public class ChannelListFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Read once from the "mode" argument in onCreateView and 0 when there are no arguments; every
     * switch here branches on it, and a value matching no constant leaves the list, JSON and promo
     * search empty.
     */
    private int mode;
    /**
     * Index of the first channel with an empty id in this mode's channel list, or -1; it is
     * computed once in onCreateView, so later setListView calls still use the value found at view
     * creation.
     */
    private int promoPosition;
    /**
     * -1 means not yet computed; getGridHeight fills it on first call and returns the cached value
     * after that.
     */
    private int gridItemHeight = -1;
    private DragListView dragListView;
    private TextView emptyListTextView;
    /**
     * Kept disabled while an item is being dragged; see dragListListener.
     */
    public SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Created in onCreateView; it runs updateGrid and is used by onPause and onResume to cancel
     * it.
     */
    private Handler handler;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_channel_list, container, false);

        // Must exist before setListView, which posts updateGrid on it in TV mode.
        handler = new Handler();

        if (getArguments() != null) {
            mode = getArguments().getInt("mode");
        }

        dragListView = view.findViewById(R.id.dragListView);
        dragListView.setDragListListener(dragListListener);
        dragListView.setCanDragHorizontally(false);
        // The layout manager is set before any adapter exists; its span lookup reads the grid
        // adapter fields only at layout time, so it still finds the adapter that setListView
        // creates below.
        setLayoutManager();
        emptyListTextView = view.findViewById(R.id.empty_list_textView);
        // promoPosition has to be known before setListView decides whether to install the drag
        // limits.
        promoPosition = findPromoStart();

        swipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener(this);
        // The colour is only set while attached, because ContextCompat.getColor needs a context.
        if (getContext() != null) swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(getContext(), R.color.colorPrimary));

        setListView();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The grid update stopped in onPause starts again; only the TV list runs it.
        if (mode == Constants.MODE_TV) {
            handler.removeCallbacks(updateGrid);
            handler.postDelayed(updateGrid, 2000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the repeating grid update; it is posted again each time setListView runs for mode
        // 0, and on resume.
        handler.removeCallbacks(updateGrid);
    }

    // nastavi listview adapter
    public void setListView() {
        // update list
        if (getActivity() != null) {
            // A list shown empty before shows its channels once they are loaded.
            dragListView.setVisibility(View.VISIBLE);
            emptyListTextView.setVisibility(View.GONE);
            // Each case takes the same steps for its mode: show the empty text when the mode has
            // no channels, otherwise build an adapter, limit dragging when there is a promo
            // position, and scroll back to a saved position.
            switch (mode) {
                case Constants.MODE_TV:
                    if (MainActivity.channelsTv.size() > 0) {
                        if (((MainActivity) getActivity()).channelFragment.isList) {
                            // List or grid is chosen by channelFragment.isList, not by the
                            // "channelsDisplay" preference that setLayoutManager reads. A new
                            // adapter is built on each call and replaces the one in the static
                            // MainActivity field, and it gets a reference to this fragment.
                            MainActivity.tvListAdapter = new ChannelListAdapter(MainActivity.channelListTv, R.layout.item_channel_big, R.id.item_channel_layout, true);
                            dragListView.setAdapter(MainActivity.tvListAdapter, true);
                            dragListView.setCanDragHorizontally(false);
                            MainActivity.tvListAdapter.fragment = this;

                        } else {
                            // The TV grid takes its data from ChannelUtils.getChannelListTv(),
                            // while the TV list uses MainActivity.channelListTv. Horizontal
                            // dragging is allowed only in grid form, where items move across
                            // columns.
                            MainActivity.tvGridAdapter = new ChannelGridAdapter(ChannelUtils.getChannelListTv(), R.layout.item_channel_grid, R.id.parent_layout, true, Constants.MODE_TV);
                            dragListView.setAdapter(MainActivity.tvGridAdapter, true);
                            dragListView.setCanDragHorizontally(true);
                            MainActivity.tvGridAdapter.fragment = this;
                        }
                        // pre reklamy - posunutie kvoli reklame
                        if (promoPosition != -1) {
                            // Without this callback (promoPosition -1), items can be dragged and
                            // dropped at every position.
                            dragListView.setDragListCallback(dragListCallbackAdapter);
                        }

                        // update gridu na aktualny stav casu TVProgramu
                        handler.postDelayed(updateGrid, 2000);

                        // ak bol prepnuty rezim front/back, je potreba posunut scroll view na poslednu
                        // sledovanu poziciu
                        if (((MainActivity) getActivity()).tvPosition != -1) {
                            // The target was saved by itemClick before it opened the channel. It
                            // is reset to -1 so the scroll happens only on the first rebuild
                            // afterwards.
                            dragListView.getRecyclerView().scrollToPosition(((MainActivity) getActivity()).tvPosition);
                            ((MainActivity) getActivity()).tvPosition = -1;
                        }
                    } else {
                        // No channels: the list is hidden and the empty-list text is shown
                        // instead.
                        dragListView.setVisibility(View.GONE);
                        emptyListTextView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Same steps as the TV case, but no grid update is posted.
                case Constants.MODE_RADIO:
                    if (MainActivity.channelsRadio.size() > 0) {
                        if (((MainActivity) getActivity()).channelFragment.isList) {
                            MainActivity.radioListAdapter = new ChannelListAdapter(MainActivity.channelListRadio, R.layout.item_channel_big, R.id.item_channel_layout, true);
                            dragListView.setAdapter(MainActivity.radioListAdapter, true);
                            dragListView.setCanDragHorizontally(false);
                            MainActivity.radioListAdapter.fragment = this;

                        } else {
                            MainActivity.radioGridAdapter = new ChannelGridAdapter(MainActivity.channelListRadio, R.layout.item_channel_grid, R.id.parent_layout, true, Constants.MODE_RADIO);
                            dragListView.setAdapter(MainActivity.radioGridAdapter, true);
                            dragListView.setCanDragHorizontally(true);
                            MainActivity.radioGridAdapter.fragment = this;
                        }
                        // pre reklamy - posunutie kvoli reklame
                        if (promoPosition != -1)
                            dragListView.setDragListCallback(dragListCallbackAdapter);

                        // ak bol prepnuty rezim front/back, je potreba posunut scroll view na poslednu
                        // sledovanu poziciu
                        if (((MainActivity) getActivity()).radioPosition != -1) {
                            dragListView.getRecyclerView().scrollToPosition(((MainActivity) getActivity()).radioPosition);
                            ((MainActivity) getActivity()).radioPosition = -1;
                        }
                    } else {
                        dragListView.setVisibility(View.GONE);
                        emptyListTextView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Same steps as the radio case, using the cam lists, adapters and camPosition.
                case Constants.MODE_CAM:
                    if (MainActivity.channelsCam.size() > 0) {
                        if (((MainActivity) getActivity()).channelFragment.isList) {
                            MainActivity.camListAdapter =new ChannelListAdapter(MainActivity.channelListCam, R.layout.item_channel_big, R.id.item_channel_layout, true);
                            dragListView.setAdapter(MainActivity.camListAdapter, true);
                            dragListView.setCanDragHorizontally(false);
                            MainActivity.camListAdapter.fragment = this;

                        } else {
                            MainActivity.camGridAdapter = new ChannelGridAdapter(MainActivity.channelListCam, R.layout.item_channel_grid, R.id.parent_layout, true, Constants.MODE_CAM);
                            dragListView.setAdapter(MainActivity.camGridAdapter, true);
                            dragListView.setCanDragHorizontally(true);
                            MainActivity.camGridAdapter.fragment = this;
                        }
                        // pre reklamy - posunutie kvoli reklame
                        if (promoPosition != -1)
                            dragListView.setDragListCallback(dragListCallbackAdapter);

                        // ak bol prepnuty rezim front/back, je potreba posunut scroll view na poslednu
                        // sledovanu poziciu
                        if (((MainActivity) getActivity()).camPosition != -1) {
                            dragListView.getRecyclerView().scrollToPosition(((MainActivity) getActivity()).camPosition);
                            ((MainActivity) getActivity()).camPosition = -1;
                        }
                    } else {
                        dragListView.setVisibility(View.GONE);
                        emptyListTextView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Same steps as the radio case, using the own lists, adapters and ownPosition.
                case Constants.MODE_OWN:
                    if (MainActivity.channelsOwn.size() > 0) {
                        if (((MainActivity) getActivity()).channelFragment.isList) {
                            MainActivity.ownListAdapter = new ChannelListAdapter(MainActivity.channelListOwn, R.layout.item_channel_big, R.id.item_channel_layout, true);
                            dragListView.setAdapter(MainActivity.ownListAdapter, true);
                            dragListView.setCanDragHorizontally(false);
                            MainActivity.ownListAdapter.fragment = this;

                        } else {
                            MainActivity.ownGridAdapter = new ChannelGridAdapter(MainActivity.channelListOwn, R.layout.item_channel_grid, R.id.parent_layout, true, Constants.MODE_OWN);
                            dragListView.setAdapter(MainActivity.ownGridAdapter, true);
                            dragListView.setCanDragHorizontally(true);
                            MainActivity.ownGridAdapter.fragment = this;
                        }
                        // pre reklamy - posunutie kvoli reklame
                        if (promoPosition != -1)
                            dragListView.setDragListCallback(dragListCallbackAdapter);

                        // ak bol prepnuty rezim front/back, je potreba posunut scroll view na poslednu
                        // sledovanu poziciu
                        if (((MainActivity) getActivity()).ownPosition != -1) {
                            dragListView.getRecyclerView().scrollToPosition(((MainActivity) getActivity()).ownPosition);
                            ((MainActivity) getActivity()).ownPosition = -1;
                        }
                    } else {
                        dragListView.setVisibility(View.GONE);
                        emptyListTextView.setVisibility(View.VISIBLE);
                    }
                    break;
            }
        }
    }

    /**
     * Finds the first channel in the mode's full list whose content_id equals itemId, passes its
     * raw index to MainActivity.onItemClick, and saves a shifted index for the scroll restore in
     * setListView. Nothing happens when no channel matches.
     */
    public void itemClick(String itemId) {
        if (getActivity() == null || itemId == null) return;
        int cnt = 0;
        switch (mode) {
            case Constants.MODE_TV:
                for (int i = 0; i < MainActivity.channelsTv.size(); i++) {
                    // The hidden-or-empty count is taken before the match test, so a matching
                    // channel that is itself hidden counts too. Example: [A shown, B hidden, C
                    // shown]; clicking C gives i=2 and cnt=1, so tvPosition is 1 while onItemClick
                    // gets 2.
                    if (!MainActivity.channelsTv.get(i).isShow || "".equals(MainActivity.channelsTv.get(i).content_id)) ++cnt;
                    if (itemId.equals(MainActivity.channelsTv.get(i).content_id)) {
                        ((MainActivity)getActivity()).tvPosition = i;
                        ((MainActivity)getActivity()).tvPosition -= cnt;
                        ((MainActivity)getActivity()).onItemClick(i, mode);
                        break;
                    }
                }
                break;
            case Constants.MODE_RADIO:
                for (int i = 0; i < MainActivity.channelsRadio.size(); i++) {
                    if (!MainActivity.channelsRadio.get(i).isShow || "".equals(MainActivity.channelsRadio.get(i).content_id)) ++cnt;
                    if (itemId.equals(MainActivity.channelsRadio.get(i).content_id)) {
                        ((MainActivity)getActivity()).radioPosition = i;
                        ((MainActivity)getActivity()).radioPosition -= cnt;
                        ((MainActivity)getActivity()).onItemClick(i, mode);
                        break;
                    }
                }
                break;
            case Constants.MODE_CAM:
                for (int i = 0; i < MainActivity.channelsCam.size(); i++) {
                    if (!MainActivity.channelsCam.get(i).isShow || "".equals(MainActivity.channelsCam.get(i).content_id)) ++cnt;
                    if (itemId.equals(MainActivity.channelsCam.get(i).content_id)) {
                        ((MainActivity)getActivity()).camPosition = i;
                        ((MainActivity)getActivity()).camPosition -= cnt;
                        ((MainActivity)getActivity()).onItemClick(i, mode);
                        break;
                    }
                }
                break;
            case Constants.MODE_OWN:
                for (int i = 0; i < MainActivity.channelsOwn.size(); i++) {
                    if (!MainActivity.channelsOwn.get(i).isShow || "".equals(MainActivity.channelsOwn.get(i).content_id)) ++cnt;
                    if (itemId.equals(MainActivity.channelsOwn.get(i).content_id)) {
                        ((MainActivity)getActivity()).ownPosition = i;
                        ((MainActivity)getActivity()).ownPosition -= cnt;
                        ((MainActivity)getActivity()).onItemClick(i, mode);
                        break;
                    }
                }
                break;
        }
    }

    private DragListView.DragListListener dragListListener = new DragListView.DragListListener() {

        @Override
        public void onItemDragStarted(int position) {
            // Pull-to-refresh is off during a drag so the swipe layout does not react to the
            // vertical movement of the dragged item.
            swipeRefreshLayout.setEnabled(false);
        }

        @Override
        public void onItemDragEnded(int fromPosition, int toPosition) {
            swipeRefreshLayout.setEnabled(true);

            // Refresh is switched back on before this return, so it is restored even when nothing
            // moved or the fragment is detached.
            if (getContext() == null || fromPosition == toPosition) return;

            SharedPreferences sharedPreferences = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);

            switch (mode) {
                case Constants.MODE_TV:
                    // The item is moved by removing it and inserting it at the target. Example:
                    // [A,B,C,D] with 0→2 gives [B,C,D] and then [B,C,A,D]. The adapter positions
                    // are used directly as indexes into the Order list.
                    Channel channel = MainActivity.channelsTvOrder.remove(fromPosition);
                    MainActivity.channelsTvOrder.add(toPosition, channel);

                    try {
                        // The whole Order list is saved again after each move. If JSON building
                        // fails, the new order stays in memory but the stored order is unchanged.
                        sharedPreferences.edit().putString("channelsTvOrder", getChannelsJson()).apply();
                    } catch (JSONException ignored) {}
                    break;
                case Constants.MODE_RADIO:
                    Channel radioChannel = MainActivity.channelsRadioOrder.remove(fromPosition);
                    MainActivity.channelsRadioOrder.add(toPosition, radioChannel);

                    try {
                        sharedPreferences.edit().putString("channelsRadioOrder", getChannelsJson()).apply();
                    } catch (JSONException ignored) {}
                    break;
                case Constants.MODE_CAM:
                    Channel camChannel = MainActivity.channelsCamOrder.remove(fromPosition);
                    MainActivity.channelsCamOrder.add(toPosition, camChannel);

                    try {
                        sharedPreferences.edit().putString("channelsCamOrder", getChannelsJson()).apply();
                    } catch (JSONException ignored) {}

                    break;
                case Constants.MODE_OWN:
                    Channel ownChannel = MainActivity.channelsOwnOrder.remove(fromPosition);
                    MainActivity.channelsOwnOrder.add(toPosition, ownChannel);

                    try {
                        sharedPreferences.edit().putString("channelsOwnOrder", getChannelsJson()).apply();
                    } catch (JSONException ignored) {}
                    break;
            }

        }

        @Override
        public void onItemDragging(int itemPosition, float x, float y) {
        }
    };

    // DragListView for promo
    private DragListView.DragListCallbackAdapter dragListCallbackAdapter = new DragListView.DragListCallbackAdapter() {
        @Override
        public boolean canDragItemAtPosition(int position) {
            // Dragging and dropping are both limited to rows before the promo index. Example:
            // promoPosition 5 allows positions 0 to 4 and blocks 5 and beyond.
            return position < promoPosition;
        }
        @Override
        public boolean canDropItemAtPosition(int position) {
            return position < promoPosition;
        }
    };

    // update grid every 2 seconds
    private Runnable updateGrid =new Runnable() {
        @Override
        public void run() {
            // Only the TV grid adapter is refreshed, rebinding all its items. The runnable posts
            // itself again, so it repeats every 2 s until onPause removes it.
            if (MainActivity.tvGridAdapter != null) MainActivity.tvGridAdapter.notifyDataSetChanged();
            handler.postDelayed(this, 2000);
        }
    };

    // vrati JSON s poradim a viditelnostou kanalov pre aktualny mod
    public String getChannelsJson() throws JSONException {
        // Builds [{"content_id":…,"is_show":…}, …] in the order of the mode's Order list, which
        // onItemDragEnded rearranges. An empty list or unknown mode gives "[]".
        JSONArray array = new JSONArray();
        switch (mode) {
            case Constants.MODE_TV:
                for (int i = 0; i < MainActivity.channelsTvOrder.size(); i++) {
                    JSONObject json = new JSONObject();
                    json.put("content_id", MainActivity.channelsTvOrder.get(i).content_id);
                    json.put("is_show", MainActivity.channelsTvOrder.get(i).isShow);
                    array.put(json);
                }
                break;
            case Constants.MODE_RADIO:
                for (int i = 0; i < MainActivity.channelsRadioOrder.size(); i++) {
                    JSONObject json = new JSONObject();
                    json.put("content_id", MainActivity.channelsRadioOrder.get(i).content_id);
                    json.put("is_show", MainActivity.channelsRadioOrder.get(i).isShow);
                    array.put(json);
                }
                break;
            case Constants.MODE_CAM:
                for (int i = 0; i < MainActivity.channelsCamOrder.size(); i++) {
                    JSONObject json = new JSONObject();
                    json.put("content_id", MainActivity.channelsCamOrder.get(i).content_id);
                    json.put("is_show", MainActivity.channelsCamOrder.get(i).isShow);
                    array.put(json);
                }
                break;
            case Constants.MODE_OWN:
                for (int i = 0; i < MainActivity.channelsOwnOrder.size(); i++) {
                    JSONObject json = new JSONObject();
                    json.put("content_id", MainActivity.channelsOwnOrder.get(i).content_id);
                    json.put("is_show", MainActivity.channelsOwnOrder.get(i).isShow);
                    array.put(json);
                }
                break;
        }
        return array.toString();
    }

    // nastavi layout pre RecycleView
    public void setLayoutManager() {
        if (getContext() == null) return;

        SharedPreferences sharedPreferences = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);
        // A missing key means grid layout.
        boolean listLayoutSet = sharedPreferences.getBoolean("channelsDisplay", false);
        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        if (listLayoutSet) {
            dragListView.setLayoutManager(new LinearLayoutManager(getContext()));
        } else {
            // The column count, 3 on tablets and 2 otherwise, has to agree with the header span
            // below and the divisor in getGridHeight.
            GridLayoutManager manager = isTablet ? new GridLayoutManager(getContext(), 3) : new GridLayoutManager(getContext(), 2);
            manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // The static field is read on each call, so the lookup follows whichever grid
                    // adapter setListView built last.
                    ChannelGridAdapter adapter = null;
                    switch (mode) {
                        case Constants.MODE_TV: adapter = MainActivity.tvGridAdapter; break;
                        case Constants.MODE_RADIO: adapter = MainActivity.radioGridAdapter; break;
                        case Constants.MODE_CAM: adapter = MainActivity.camGridAdapter; break;
                        case Constants.MODE_OWN: adapter = MainActivity.ownGridAdapter; break;
                    }
                    if (adapter != null) {
                        switch (adapter.getItemViewType(position)) {
                            // A header spans the full row, 3 or 2 columns, and every other type
                            // takes one column.
                            case ChannelGridAdapter.HEADER: return isTablet ? 3 : 2;
                            case ChannelGridAdapter.ITEM: return 1;
                            default: return 1;
                        }
                    }
                    // Before a grid adapter exists, every position takes one column.
                    return 1;
                }
            });
            dragListView.setLayoutManager(manager);
        }
    }

    // metoda vrati poziciu zaciatku promo image v liste pre mod
    public int findPromoStart() {
        // The mode's channel list is copied, so the search runs over a snapshot.
        List<Channel> channelList = null;
        switch (mode) {
            case Constants.MODE_TV:
                channelList = new ArrayList<>(MainActivity.channelsTv);
                break;
            case Constants.MODE_RADIO:
                channelList = new ArrayList<>(MainActivity.channelsRadio);
                break;
            case Constants.MODE_CAM:
                channelList = new ArrayList<>(MainActivity.channelsCam);
                break;
            case Constants.MODE_OWN:
                channelList = new ArrayList<>(MainActivity.channelsOwn);
                break;
        }
        if (channelList != null) {
            for (int i = 0; i < channelList.size(); i++) {
                // The first channel with an empty id is the promo start. When none is found or the
                // mode is unknown, the result is -1.
                if ("".equals(channelList.get(i).id))
                    return i;
            }
        }
        return -1;
    }

    @Override
    public void onRefresh() {
        // Pulling the list down asks MainActivity to reload its sources; it does nothing while
        // detached.
        if (getActivity() != null) {
            ((MainActivity)getActivity()).reloadSources(false);
        }
    }

    // detect grid item height
    public int getGridHeight() {
        // The height is computed on first call only, so later display changes do not alter it.
        if (gridItemHeight == -1) {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            if (!getResources().getBoolean(R.bool.isTablet))
                gridItemHeight = (displayMetrics.widthPixels - getResources().getDimensionPixelOffset(R.dimen.dimen_4dp) * 2) / 2;
            else
                gridItemHeight = (displayMetrics.widthPixels - getResources().getDimensionPixelOffset(R.dimen.dimen_4dp) * 2) / 3;
            // Scales the width to a 16:9 height. Integer division by 16 comes first and truncates:
            // 528/16 = 33, times 9 = 297.
            gridItemHeight = gridItemHeight / 16 * 9;
        }
        return gridItemHeight;
    }

}
