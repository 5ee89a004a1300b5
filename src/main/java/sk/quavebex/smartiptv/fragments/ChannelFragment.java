/*
 * Shows the channel categories as tabs in a ViewPager, one ChannelListFragment per category, and
 * lets the user switch between list and grid display. onCreateView reads the saved display choice
 * and builds the pager only once all four of MainActivity's static channel lists are non-null;
 * setupList can be called again later to rebuild it. setupViewPager adds a TV tab every time and
 * radio, camera and own tabs only when their lists are non-empty, then showChannel jumps to the
 * channel named by MainActivity.channelIdNotification. The disconnected and setupList flags decide
 * in onCreateView whether to hide the spinner and whether to build the pager at once.
 */
package sk.quavebex.smartiptv.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Constants;

public class ChannelFragment extends Fragment {
    private View rootView;
    private ViewPager viewPager;
    private RelativeLayout pagerLayout;
    /**
     * Blocks the list/grid toggle from view creation until setupViewPager finishes, so
     * notifyDataSetChanged is never called before the adapter exists.
     */
    private boolean disableChangeList;
    public ViewPagerAdapter pagerAdapter;

    /**
     * True for list display, false for grid; loaded from and saved to shared preferences under
     * channelsDisplay, false when nothing is stored.
     */
    public boolean isList;
    public boolean disconnected = false;
    /**
     * When false, onCreateView does not build the pager even if the lists are loaded; setupList
     * sets it back to true.
     */
    public boolean setupList = true;
    public ProgressBar progressBar;
    public LinearLayout progressLayout;
    public TextView progressTextView;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the view toggle never appears.
        setHasOptionsMenu(true);
    }

    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_channel, container, false);
        // Reset on every view creation because the new view has no pager built yet.
        disableChangeList = true;

        if (getContext() != null) {
            isList = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE).getBoolean("channelsDisplay", false);
        }
        progressBar = rootView.findViewById(R.id.progressBar);
        progressLayout = rootView.findViewById(R.id.progress_layout);
        progressTextView = rootView.findViewById(R.id.progress_textView);
        viewPager = rootView.findViewById(R.id.viewPager);
        pagerLayout = rootView.findViewById(R.id.pager_layout);
        // Keeps up to two pages on each side of the current one attached instead of destroying
        // their views.
        viewPager.setOffscreenPageLimit(2);
        // All four lists must exist: setupViewPager reads the sizes of three of them and
        // showChannel, through findChannel, walks all four.
        if (setupList && MainActivity.channelsTv != null && MainActivity.channelsRadio != null && MainActivity.channelsCam != null && MainActivity.channelsOwn != null) {
            setupList();
        }
        // If the connection has already failed, the spinner is hidden so loading does not appear
        // to continue.
        if (disconnected) {
            progressBar.setVisibility(View.INVISIBLE);
        }

        return rootView;
    }

    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.list_fragment_menu, menu);
        MenuItem item = menu.findItem(R.id.action_change_view);
        // The icon shows the mode the toggle switches to: the grid icon while in list mode, the
        // list icon while in grid mode.
        if (isList) {
            item.setIcon(R.drawable.ic_channel_grid);
        } else {
            item.setIcon(R.drawable.ic_channel_list);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_change_view) {
            // Ignored until the pager is built, but the item is still reported as handled.
            if (!disableChangeList) {
                isList = !isList;
                if (isList) {
                    item.setIcon(R.drawable.ic_channel_grid);
                } else {
                    item.setIcon(R.drawable.ic_channel_list);
                }
                if (getContext() != null) {
                    getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE).edit().putBoolean("channelsDisplay", isList).apply();
                }
                // Because getItemPosition returns POSITION_NONE, every page is detached and
                // attached again, so each list fragment's view is rebuilt.
                pagerAdapter.notifyDataSetChanged();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Hides the loading views, shows the pager and rebuilds the tabs from the current static
     * lists.
     */
    public void setupList() {
        hideProgressBar();
        pagerLayout.setVisibility(View.VISIBLE);
        setupViewPager(viewPager);
        setupList = true;
    }

    public void setupViewPager(ViewPager viewPager) {

        // Later calls reuse the adapter and only empty its lists, so the pager keeps one adapter
        // object.
        if (pagerAdapter == null) {
            pagerAdapter = new ViewPagerAdapter(getChildFragmentManager());
        } else {
            pagerAdapter.clear();
        }
        ChannelListFragment tvFragment = new ChannelListFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("mode", Constants.MODE_TV);
        tvFragment.setArguments(bundle);
        // TV gets a tab even when its list is empty; the other categories appear only when they
        // have at least one channel.
        pagerAdapter.addFrag(tvFragment, getString(R.string.tv));
        if (MainActivity.channelsRadio.size() > 0) {
            ChannelListFragment radioFragment = new ChannelListFragment();
            bundle = new Bundle();
            bundle.putInt("mode", Constants.MODE_RADIO);
            radioFragment.setArguments(bundle);
            pagerAdapter.addFrag(radioFragment, getString(R.string.radio));
        }
        if (MainActivity.channelsCam.size() > 0) {
            ChannelListFragment cameraFragment = new ChannelListFragment();
            bundle = new Bundle();
            bundle.putInt("mode", Constants.MODE_CAM);
            cameraFragment.setArguments(bundle);
            pagerAdapter.addFrag(cameraFragment, getString(R.string.camera));
        }
        if (MainActivity.channelsOwn.size() > 0) {
            ChannelListFragment ownFragment = new ChannelListFragment();
            bundle = new Bundle();
            bundle.putInt("mode", Constants.MODE_OWN);
            ownFragment.setArguments(bundle);
            pagerAdapter.addFrag(ownFragment, getString(R.string.my_channels));
        }
        pagerAdapter.notifyDataSetChanged();
        // Setting the adapter again makes the pager rebuild its pages from the refilled lists.
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pagerAdapter);
        TabLayout tabLayout = rootView.findViewById(R.id.tabLayout);
        tabLayout.setVisibility(View.VISIBLE);
        // The tab titles come from the adapter's getPageTitle.
        tabLayout.setupWithViewPager(viewPager);
        // Runs after the tabs exist, because showChannel selects a tab by its position.
        showChannel();
        // From here on, the list/grid toggle may call notifyDataSetChanged.
        disableChangeList = false;
    }

    /**
     * Only hides the pager and shows the spinner; the pager comes back through setupList.
     */
    public void refreshChannels() {
        pagerLayout.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        // The null checks allow calls before onCreateView has looked up these views.
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (progressLayout != null) {
            progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the channel whose id is in MainActivity.channelIdNotification, if it is set. Example:
     * an id found in the radio list gives MODE_RADIO; with no camera channels the tabs are TV,
     * radio, own, so tab 1 is selected. The id is cleared only when it matched a channel, so an
     * unknown id stays set for the next call.
     */
    public void showChannel() {
        if (getActivity() != null && ((MainActivity) getActivity()).channelIdNotification != null) {
            Log.i("ChannelId", "Not null");
            int index = findChannel();
            // findChannel returns a category number; its tab is the one built with that mode, since
            // empty categories get no tab. The page is attached once the pager lays it out, and
            // only then can it open the channel.
            if (index != -1) {
                for (int tab = 0; tab < pagerAdapter.getCount(); tab++) {
                    final ChannelListFragment listFragment = (ChannelListFragment) pagerAdapter.getItem(tab);
                    // Read before posting because the field is set to null right after this loop,
                    // before the Runnable runs.
                    final String channelId = ((MainActivity) getActivity()).channelIdNotification;
                    if (listFragment.getArguments().getInt("mode") == index) {
                        viewPager.setCurrentItem(tab);
                        viewPager.post(new Runnable() {
                            @Override
                            public void run() {
                                listFragment.itemClick(channelId);
                            }
                        });
                    }
                }
                ((MainActivity) getActivity()).channelIdNotification = null;
            }
        } else {
            Log.i("ChannelId", "null");
        }
    }

    /**
     * Searches the TV, radio, camera and own lists in that order and returns the mode of the first
     * list holding the id, so an id in two lists counts as the earlier category. Returns -1 when
     * nothing matches or there is no activity. channelIdNotification must be non-null before this
     * is called.
     */
    public int findChannel() {
        if (getActivity() != null) {
            for (int i = 0; i < MainActivity.channelsTv.size(); i++) {
                if (((MainActivity) getActivity()).channelIdNotification.equals(MainActivity.channelsTv.get(i).content_id)) {
                    return Constants.MODE_TV;
                }
            }
            for (int i = 0; i < MainActivity.channelsRadio.size(); i++) {
                if (((MainActivity) getActivity()).channelIdNotification.equals(MainActivity.channelsRadio.get(i).content_id)) {
                    return Constants.MODE_RADIO;
                }
            }
            for (int i = 0; i < MainActivity.channelsCam.size(); i++) {
                if (((MainActivity) getActivity()).channelIdNotification.equals(MainActivity.channelsCam.get(i).content_id)) {
                    return Constants.MODE_CAM;
                }
            }
            for (int i = 0; i < MainActivity.channelsOwn.size(); i++) {
                if (((MainActivity) getActivity()).channelIdNotification.equals(MainActivity.channelsOwn.get(i).content_id)) {
                    return Constants.MODE_OWN;
                }
            }
        }
        return -1;
    }

    /**
     * Holds the category fragments and their titles in two parallel lists that addFrag and clear
     * keep the same length, so one position indexes both.
     */
    public class ViewPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        private List<ChannelListFragment> mFragmentList = new ArrayList<>();
        private List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * Returns the stored instance; FragmentPagerAdapter calls this only when the fragment
         * manager has no fragment with this page's tag yet.
         */
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        void addFrag(ChannelListFragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        public int getCount() {
            return mFragmentList.size();
        }

        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }

        /**
         * A page's tag is made from its mode, so a fragment kept from an earlier setup comes back
         * only in the tab of its own category.
         */
        @Override
        public long getItemId(int position) {
            return mFragmentList.get(position).getArguments().getInt("mode");
        }

        void clear() {
            mFragmentList.clear();
            mFragmentTitleList.clear();
        }

        /**
         * POSITION_NONE makes every notifyDataSetChanged remove and re-add each page instead of
         * keeping it in place.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        @Override
        public void onPageSelected(int position) {

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }
}
