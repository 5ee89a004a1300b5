/*
 * Live TV screen: one TVPlayerFragment page per channel of the chosen mode in a ViewPager, overlay
 * controls for live and archive playback that drive the page on screen, and under the player the
 * day EPG of the current channel. The pages play, time and limit themselves; this fragment keeps
 * channelPosition and channelPagerPosition on the channel shown, which the pages read.
 */
package sk.quavebex.smartiptv.fragments;

import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.data.Channel;
import sk.quavebex.smartiptv.data.Constants;
import sk.quavebex.smartiptv.data.Programme;
import sk.quavebex.smartiptv.data.Stream;
import sk.quavebex.smartiptv.dialogs.ChannelCacheDialog;
import sk.quavebex.smartiptv.networking.ArchiveNetworking;
import sk.quavebex.smartiptv.networking.TvNetworking;

public class TVFragment extends Fragment implements View.OnClickListener {

    /**
     * Told once the player area and its default size exist, so orientation changes can resize it.
     */
    public interface OnCompleteListener {
        void onComplete();
    }

    /**
     * Set by MainActivity before the fragment is shown: the mode (Constants.MODE_*) picks the
     * channel list, channelPosition indexes that list and channelPagerPosition the pager, which
     * has no page for the promo separator or hidden channels.
     */
    public int mode;
    public int channelPosition;
    public int channelPagerPosition;
    public ArrayList<Channel> channels;
    public boolean radioBgVisibility;

    /**
     * True while a past programme plays in the current page, also while it is paused.
     */
    public boolean isArchivePlaying = false;
    /**
     * When set, the page seeks once to fromStart (ms from the stream start to the programme
     * start) on its first READY state.
     */
    public boolean firstStart = false;
    public long fromStart;
    private Date fromPlayDate;

    public int defaultPlayerWidth;
    public int defaultPlayerHeight;

    public RelativeLayout tvLayout;
    public ImageButton playPauseButton;
    public ImageButton playPauseArchiveButton;
    public ImageButton fullscreenButton;
    public ImageButton fullscreenArchiveButton;
    public TextView qualityTextView;
    public TextView audioTrackTextView;
    public SeekBar seekBar;
    public Handler handler = new Handler();
    public SeekBar.OnSeekBarChangeListener seekBarChangeListener;

    private View controlsLayout;
    private View archiveControlsLayout;
    private View infoLayout;
    private TextView channelNameTextView;
    private TextView actualProgrammeTextView;
    private TextView actualStartTextView;
    private TextView actualEndTextView;
    private ViewPager epgViewPager;
    private View epgDetailLayout;
    private boolean isControlsShow;
    private boolean trackingTouch = false;

    /**
     * Built once per fragment, so a recreated view gets the same pages back from the pager.
     */
    private List<TVPlayerFragment> pages = new ArrayList<>();

    private SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.getDefault());
    private SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_tv, container, false);

        channels = getModeChannels();
        radioBgVisibility = (mode == Constants.MODE_RADIO);

        tvLayout = rootView.findViewById(R.id.tv_layout);
        controlsLayout = rootView.findViewById(R.id.controls_layout);
        archiveControlsLayout = rootView.findViewById(R.id.archive_controls_layout);
        infoLayout = rootView.findViewById(R.id.info_layout);
        channelNameTextView = rootView.findViewById(R.id.programme_name_textView);
        actualProgrammeTextView = rootView.findViewById(R.id.actual_textView);
        actualStartTextView = rootView.findViewById(R.id.program_start_textView);
        actualEndTextView = rootView.findViewById(R.id.program_end_textView);
        qualityTextView = rootView.findViewById(R.id.quality_textView);
        audioTrackTextView = rootView.findViewById(R.id.audio_track_textView);
        playPauseButton = rootView.findViewById(R.id.play_pause_button);
        playPauseArchiveButton = rootView.findViewById(R.id.play_pause_archive_button);
        fullscreenButton = rootView.findViewById(R.id.fullscreen_button);
        fullscreenArchiveButton = rootView.findViewById(R.id.fullscreen_archive_button);
        seekBar = rootView.findViewById(R.id.live_tv_progressBar);
        epgViewPager = rootView.findViewById(R.id.epg_viewPager);
        epgDetailLayout = rootView.findViewById(R.id.epg_detail_container);

        int[] buttons = {R.id.play_pause_button, R.id.quality_button, R.id.language_button, R.id.aspect_ratio_button,
                R.id.device_button, R.id.cache_button, R.id.fullscreen_button, R.id.play_pause_archive_button,
                R.id.fullscreen_archive_button};
        for (int id : buttons) {
            rootView.findViewById(id).setOnClickListener(this);
        }

        seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // During a drag the label previews the time at the thumb.
                if (trackingTouch) {
                    actualStartTextView.setText(outputFormat.format(new Date(fromPlayDate.getTime() + progress)));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                TVPlayerFragment page = pages.get(channelPagerPosition);
                if (page.player != null && page.player.getPlayWhenReady()) {
                    page.setTimer(false);
                }
                handler.removeCallbacks(updateProgress);
                handler.removeCallbacks(hideControls);
                trackingTouch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress is in milliseconds, as the page sets the maximum to the duration.
                TVPlayerFragment page = pages.get(channelPagerPosition);
                if (page.player != null) {
                    page.player.seekTo(seekBar.getProgress());
                }
                showControls(true);
                trackingTouch = false;
            }
        };

        // 16:9 of the screen width, kept as the size to return to from fullscreen.
        if (getActivity() != null) {
            Point size = new Point();
            getActivity().getWindowManager().getDefaultDisplay().getSize(size);
            ViewGroup.LayoutParams params = tvLayout.getLayoutParams();
            params.height = size.x / 16 * 9;
            params.width = size.x;
            tvLayout.setLayoutParams(params);
        }
        defaultPlayerWidth = tvLayout.getLayoutParams().width;
        defaultPlayerHeight = tvLayout.getLayoutParams().height;

        // Pages skip what ChannelListFragment does not count: hidden channels and the separator.
        if (pages.isEmpty()) {
            for (Channel channel : channels) {
                if (channel.isShow && !"".equals(channel.content_id)) {
                    TVPlayerFragment page = new TVPlayerFragment();
                    page.channel = channel;
                    page.tvFragment = this;
                    // Only the page on screen resets the play button when it stops.
                    page.shouldReleasePlayer = pages.size() == channelPagerPosition;
                    pages.add(page);
                }
            }
        }
        ViewPager channelViewPager = rootView.findViewById(R.id.channel_viewPager);
        channelViewPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager(), pages, 0));
        channelViewPager.setCurrentItem(channelPagerPosition, false);
        channelViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectChannel(position);
            }
        });

        TabLayout tabLayout = rootView.findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(epgViewPager);
        setEpg();
        updateChannelEpg();

        if (getActivity() instanceof OnCompleteListener) {
            ((OnCompleteListener) getActivity()).onComplete();
        }
        return rootView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // The pages have stopped first, so their watch time is already added.
        if (isArchivePlaying) {
            stopPlayArchive(false);
        }
        handler.removeCallbacks(hideControls);
        if (getActivity() != null) {
            ((MainActivity) getActivity()).limitTextView.setVisibility(View.GONE);
            if (((MainActivity) getActivity()).statistics != null) {
                ((MainActivity) getActivity()).statistics.sendStatistics();
            }
        }
    }

    @Override
    public void onClick(View v) {
        TVPlayerFragment page = pages.get(channelPagerPosition);
        showControls(true);
        switch (v.getId()) {
            case R.id.play_pause_button:
            case R.id.play_pause_archive_button:
                // Icons follow from the page's player states.
                if (page.player != null && page.player.getPlayWhenReady()) {
                    page.pausePlayer();
                    handler.removeCallbacks(updateProgress);
                } else if (page.mediaSource != null) {
                    page.startPlayer();
                    handler.post(updateProgress);
                } else if (!isArchivePlaying) {
                    page.playChannel();
                }
                break;
            case R.id.fullscreen_button:
            case R.id.fullscreen_archive_button:
                MainActivity.enableChangeOrientation = false;
                if (MainActivity.isTvFullscreen) {
                    ((MainActivity) getActivity()).setPortraitOrientation();
                } else {
                    ((MainActivity) getActivity()).setLandscapeOrientation();
                }
                break;
            case R.id.quality_button:
                if (page.playUri != null) {
                    page.changeStreamQuality();
                }
                break;
            case R.id.language_button:
                if (page.player != null) {
                    page.changeLanguage();
                }
                break;
            case R.id.aspect_ratio_button:
                page.changeAspectRatio();
                break;
            case R.id.device_button:
                TvNetworking.getMyDeviceList(this);
                break;
            case R.id.cache_button:
                // The page plays hls:// streams as http://; before playback it is the default one.
                Stream playing = page.channel.streams.getStreamWithMark(((MainActivity) getActivity()).defaultStreamQuality);
                for (Stream stream : page.channel.streams.streams) {
                    if (stream.getUrl().replace("hls://", "http://").equals(page.playUri)) {
                        playing = stream;
                    }
                }
                new ChannelCacheDialog((MainActivity) getActivity(), playing).show();
                break;
        }
    }

    /**
     * The page that came into view: the old one is released, the indexes follow and the new one
     * plays, since as a neighbour it was already resumed.
     */
    private void selectChannel(int position) {
        TVPlayerFragment oldPage = pages.get(channelPagerPosition);
        if (isArchivePlaying) {
            stopPlayArchive(false);
        }
        oldPage.releasePlayer();
        oldPage.shouldReleasePlayer = false;

        TVPlayerFragment page = pages.get(position);
        page.shouldReleasePlayer = true;
        channelPagerPosition = position;
        channelPosition = channels.indexOf(page.channel);

        closeProgrammeInfo();
        setEpg();
        updateChannelEpg();
        // As when a channel is opened from the list, a channel that is not adult asks the PIN again.
        if (!page.channel.adult && getActivity() != null) {
            ((MainActivity) getActivity()).playAdult = false;
        }
        page.playChannel();
    }

    /**
     * Day tabs of the current channel: the past days when it has an archive, then today onward.
     * Item ids differ per channel, because the pages belong to the channels and are reused.
     */
    private void setEpg() {
        Channel channel = getCurrentChannel();
        List<SmallEpgFragment> days = new ArrayList<>();
        if (channel.epgFragments != null) {
            if (channel.archive) {
                days.addAll(channel.archiveFragments);
            }
            days.addAll(channel.epgFragments);
        }
        epgViewPager.setAdapter(new ViewPagerAdapter(getChildFragmentManager(), days, channelPosition * 100L));
        epgViewPager.setCurrentItem(channel.archive && channel.archiveFragments != null ? channel.archiveFragments.size() : 0, false);
    }

    /**
     * Shows the live or the archive controls with the info, hidden again after 4 s if autoHide.
     */
    public void showControls(boolean autoHide) {
        isControlsShow = true;
        (isArchivePlaying ? controlsLayout : archiveControlsLayout).setVisibility(View.GONE);
        fade(isArchivePlaying ? archiveControlsLayout : controlsLayout, true);
        fade(infoLayout, true);
        handler.removeCallbacks(hideControls);
        if (autoHide) {
            handler.postDelayed(hideControls, 4000);
        }
    }

    private Runnable hideControls = new Runnable() {
        @Override
        public void run() {
            isControlsShow = false;
            fade(isArchivePlaying ? archiveControlsLayout : controlsLayout, false);
            fade(infoLayout, false);
            fade(qualityTextView, false);
            fade(audioTrackTextView, false);
        }
    };

    private void fade(final View view, final boolean show) {
        if (show) {
            view.setVisibility(View.VISIBLE);
        }
        view.animate().alpha(show ? 1 : 0).setDuration(250).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (!show) {
                    view.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    public void clickOnPlayer() {
        if (isControlsShow) {
            handler.removeCallbacks(hideControls);
            handler.post(hideControls);
        } else {
            showControls(true);
        }
    }

    public void animateTextView(TextView textView) {
        fade(textView, true);
    }

    /**
     * Moves the seek bar and time with the archive position every 500 ms. The page posts it on
     * every READY state, so a pending run is dropped first; it stops once the archive ends.
     */
    public Runnable updateProgress = new Runnable() {
        @Override
        public void run() {
            handler.removeCallbacks(this);
            if (isArchivePlaying && pages.get(channelPagerPosition).player != null) {
                long position = pages.get(channelPagerPosition).player.getCurrentPosition();
                seekBar.setProgress((int) position);
                actualStartTextView.setText(outputFormat.format(new Date(fromPlayDate.getTime() + position)));
                handler.postDelayed(this, 500);
            }
        }
    };

    /**
     * Plays a past programme of the current channel if the page may play it (limit, PIN);
     * otherwise the page shows why not.
     */
    public void playArchiveProgramme(Programme programme) {
        TVPlayerFragment page = pages.get(channelPagerPosition);
        MainActivity activity = (MainActivity) getActivity();
        if (activity != null && page.shouldPlay() && !(page.channel.adult && !activity.playAdult && activity.activeLock)) {
            ArchiveNetworking.getContentArchive(programme, this, getIdContent());
        } else {
            page.playChannel();
        }
    }

    /**
     * Answer of GetContentArchive: the current page's player is rebuilt on the archive stream,
     * which starts fromStart before the programme, and the archive controls are shown.
     */
    public void setArchiveLayout(Programme programme, JSONObject result) throws JSONException, ParseException {
        if (getView() == null) {
            return;
        }
        String stream = result.getString("stream").replace(" ", "%20");
        Date fromPlay = inputFormat.parse(result.getString("from_play"));
        Date toPlayDate = inputFormat.parse(result.getString("to_play"));
        Date fromEpgDate = inputFormat.parse(result.getString("from_epg"));

        // Parsed before any state changes, so a bad answer leaves live playback alone.
        fromPlayDate = fromPlay;
        fromStart = fromEpgDate.getTime() - fromPlayDate.getTime();
        firstStart = true;
        isArchivePlaying = true;

        closeProgrammeInfo();
        actualProgrammeTextView.setText(programme.title);
        actualStartTextView.setText(outputFormat.format(fromPlayDate));
        actualEndTextView.setText(outputFormat.format(toPlayDate));
        fullscreenArchiveButton.setImageResource(MainActivity.isTvFullscreen ? R.drawable.ic_fullscreen_exit_black : R.drawable.ic_fullscreen_black);
        showControls(true);

        TVPlayerFragment page = pages.get(channelPagerPosition);
        page.releasePlayer();
        page.mediaSource = page.buildMediaSource(Uri.parse(stream), "m3u8");
        page.initializePlayer();
    }

    /**
     * Leaves the archive for the live controls; with playLive the current channel plays live
     * again (the page checks its limit and PIN itself).
     */
    public void stopPlayArchive(boolean playLive) {
        isArchivePlaying = false;
        handler.removeCallbacks(updateProgress);
        fullscreenButton.setImageResource(MainActivity.isTvFullscreen ? R.drawable.ic_fullscreen_exit_black : R.drawable.ic_fullscreen_black);
        showControls(true);
        updateChannelEpg();
        if (playLive) {
            TVPlayerFragment page = pages.get(channelPagerPosition);
            page.releasePlayer();
            page.playChannel();
        }
    }

    public void showProgrammeInfo(Programme programme, SmallEpgFragment smallEpgFragment) {
        EpgDetailFragment epgDetailFragment = new EpgDetailFragment();
        epgDetailFragment.programme = programme;
        epgDetailFragment.channel = getCurrentChannel();
        epgDetailFragment.smallEpgFragment = smallEpgFragment;
        epgDetailFragment.reminderFragment = null;
        epgDetailLayout.setVisibility(View.VISIBLE);
        getChildFragmentManager().beginTransaction().replace(R.id.epg_detail_container, epgDetailFragment).commit();
    }

    public void closeProgrammeInfo() {
        Fragment epgDetailFragment = getChildFragmentManager().findFragmentById(R.id.epg_detail_container);
        if (epgDetailFragment != null) {
            getChildFragmentManager().beginTransaction().remove(epgDetailFragment).commitAllowingStateLoss();
        }
        epgDetailLayout.setVisibility(View.GONE);
    }

    /**
     * Content id of the channel on screen. Reads no view, so it also works on a worker thread
     * and before the view exists.
     */
    public String getIdContent() {
        return getCurrentChannel().content_id;
    }

    /**
     * Shows what the current channel plays now, and marks it in today's EPG page.
     */
    public void updateChannelEpg() {
        Channel channel = getCurrentChannel();
        if (channel.epgFragments != null) {
            channel.epgFragments.get(0).scrollList();
        }
        if (channelNameTextView != null && !isArchivePlaying) {
            channelNameTextView.setText(channel.name);
            actualProgrammeTextView.setText(channel.actual == null ? ""
                    : channel.actual.getStartTime() + " - " + channel.actual.getEndTime() + "  " + channel.actual.title);
        }
    }

    private Channel getCurrentChannel() {
        return (channels != null ? channels : getModeChannels()).get(channelPosition);
    }

    private ArrayList<Channel> getModeChannels() {
        switch (mode) {
            case Constants.MODE_RADIO:
                return MainActivity.channelsRadio;
            case Constants.MODE_CAM:
                return MainActivity.channelsCam;
            case Constants.MODE_OWN:
                return MainActivity.channelsOwn;
            default:
                return MainActivity.channelsTv;
        }
    }

    /**
     * Pages in a fixed list; idBase keeps the item ids, and so the fragment tags, apart when the
     * same pager shows the pages of another channel.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private List<? extends Fragment> mFragmentList;
        private long idBase;

        ViewPagerAdapter(FragmentManager manager, List<? extends Fragment> fragments, long idBase) {
            super(manager);
            this.mFragmentList = fragments;
            this.idBase = idBase;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        @Override
        public long getItemId(int position) {
            return idBase + position;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Fragment fragment = mFragmentList.get(position);
            return fragment instanceof SmallEpgFragment ? ((SmallEpgFragment) fragment).getFormatedDate() : null;
        }
    }
}
