/*
 * Plays one channel's stream with ExoPlayer inside the TV screen and enforces that channel's watch
 * limits. onCreateView resolves the default stream URL, the aspect ratio and the stored limit
 * record. playChannel then checks shouldPlay and the parental PIN before it builds a media source
 * and a player. Player state callbacks drive the buffer indicator and, once playback starts,
 * startTimer, which runs a per-second countdown against channel.limit and a 15-second statistics
 * tick; stopTimer, reached from pausePlayer and releasePlayer, adds the elapsed time to the total
 * and stores it through the content provider. The owning TVFragment and MainActivity are read and
 * updated throughout, so channel and tvFragment must be set before the view is created.
 */
package sk.quavebex.smartiptv.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.RenderersFactory;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.AspectRatioFrameLayout;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.contentprovider.QuavebexContentProvider;
import sk.quavebex.smartiptv.data.Channel;
import sk.quavebex.smartiptv.data.ChannelLimit;
import sk.quavebex.smartiptv.data.Constants;
import sk.quavebex.smartiptv.data.Stream;

/**
 * TVPlayerFragment class is used to handle use cases for ExoPlayer during watch tv channels.
 */

public class TVPlayerFragment extends Fragment implements View.OnClickListener, PlaybackPreparer {

    /**
     * Named arguments for showActionLayout, limitMessage and setTimer: ACTION_PACKAGE shows the
     * buy-package button and ACTION_SIGN_IN the sign-in button.
     */
    private static final boolean ACTION_PACKAGE = true;
    private static final boolean ACTION_SIGN_IN = false;
    private static final boolean LIMIT_MESSAGE_SHOW = true;
    private static final boolean START_TIMER = true;
    private static final boolean STOP_TIMER = false;

    // Interval of watch time statistics updates in milliseconds
    private static final long STATISTICS_INTERVAL = 15000;

    private View rootView;
    public RelativeLayout tvLayout;
    private ImageView adultImageView;
    public ImageView bgImageView;

    private DefaultTrackSelector trackSelector;
    private TrackGroupArray lastSeenTrackGroupArray;
    public SimpleExoPlayer player;
    private PlayerView playerView;
    private DataSource.Factory mediaDataSourceFactory;
    public MediaSource mediaSource;
    private DefaultTrackSelector.Parameters trackSelectorParameters;

    ProgressBar videoProgressBar;
    private TextView bufferTextView;

    /**
     * playWhenReady for the next player that initializePlayer builds; releasePlayer saves the old
     * player's value here, and a behind-live-window error resets it to true.
     */
    private boolean startAutoPlay = true;

    /**
     * Index 0–4 into the resize modes; onCreateView uses it to index a five-element array, so a
     * value outside that range throws.
     */
    private int aspectRatio = 0;
    /**
     * Position in the flattened list of audio (group, track) pairs that changeLanguage builds; it
     * is not reset when a new player is built.
     */
    private int selectedAudioTrack = 0;

    public Channel channel;
    public TVFragment tvFragment;

    /**
     * When false, onStop leaves the player running and keeps the current play/pause icon.
     */
    public boolean shouldReleasePlayer = true;
    /**
     * Set when the IDLE state shows the not-playing message, so that onStop knows to hide it.
     */
    private boolean messageShowed = false;

    /**
     * Wall-clock start of the current countdown session in ms; 0 means no session is running, and
     * stopTimer checks for that.
     */
    private long startTime;
    /**
     * Milliseconds watched in finished sessions, restored from today's limit record and written
     * back by updateLimit; shouldPlay and the tick divide it by 1000 before comparing it with
     * channel.limit.
     */
    private long elapsedTime;
    private Handler handler;
    /**
     * Countdown tick posted on the handler created in onCreateView. It adds the live session (now
     * minus startTime) to the banked elapsedTime, both in ms, and converts the sum to whole
     * seconds: with elapsedTime 30000 and 5400 ms since startTime, nowElapsedTime is 35. It
     * reposts itself every second until the limit is passed.
     */
    private Runnable timer = new Runnable() {
        @Override
        public void run() {

            long nowElapsedTime = (elapsedTime + (System.currentTimeMillis() - startTime)) / 1000;

            // Check if still watching the same channel
            int promo = channel.isPromo ? 1 : 0;

            // The remaining-time label belongs to MainActivity, so it is only written while the
            // channel at tvFragment.channelPagerPosition (index shifted by one for a promo
            // channel) is this fragment's channel.
            if(getActivity() != null && channel.content_id.equals(tvFragment.channels.get(tvFragment.channelPagerPosition + promo).content_id)) {
                ((MainActivity) getActivity()).limitTextView.setText(getRemainSeconds(nowElapsedTime));
            }

            // Strictly greater: with limit 600 the tick at 600 s still reposts and the tick at 601
            // s stops playback. This branch does not reschedule, so the countdown ends here.
            if (channel.limit < nowElapsedTime) {
                stopPlayAfterLimit();
                updateLimit();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };
    public boolean isVideoPlaying;
    /**
     * URL of the last source built by buildMediaSource; changeStreamQuality uses it to find the
     * next stream.
     */
    public String playUri;
    public String defaultContentUri;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_tvplayer, container, false);

        // Computed before buildDataSourceFactory, which passes userAgent to the factory; in the
        // reverse order the factory would get a null agent.
        userAgent = Util.getUserAgent(getContext(), "QuavebexTVExoPlayer");

        mediaDataSourceFactory = buildDataSourceFactory();

        playerView = rootView.findViewById(R.id.player_view);
        playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());
        playerView.setUseController(false);

        // The initial parameters prefer the audio language code slo. initializePlayer applies them
        // to each new track selector, and releasePlayer replaces them with the old selector's
        // parameters.
        DefaultTrackSelector.ParametersBuilder builder = new DefaultTrackSelector.ParametersBuilder().setPreferredAudioLanguage("slo");
        trackSelectorParameters = builder.build();

        tvLayout = rootView.findViewById(R.id.tv_layout);
        tvLayout.setOnClickListener(this);

        videoProgressBar = rootView.findViewById(R.id.progressBar);
        bufferTextView = rootView.findViewById(R.id.buffer_textView);
        adultImageView = rootView.findViewById(R.id.adult_bg_imageView);
        bgImageView = rootView.findViewById(R.id.bg_imageView);


        // Parental control pin codes EditText fields
        pin1EditText = rootView.findViewById(R.id.pin_1_editText);
        pin2EditText = rootView.findViewById(R.id.pin_2_editText);
        pin3EditText = rootView.findViewById(R.id.pin_3_editText);
        pin4EditText = rootView.findViewById(R.id.pin_4_editText);

        LinearLayout parentalPinLayout = rootView.findViewById(R.id.parental_pin_layout);
        parentalPinLayout.setEnabled(false);

        // Default stream URL
        if(getActivity() != null) {
            // Picks the stream whose mark matches the quality set in the activity; the URL is
            // fixed for the life of the view unless changeStreamQuality builds another source.
            int defaultStreamQuality = ((MainActivity) getActivity()).defaultStreamQuality;
            defaultContentUri = channel.streams.getStreamWithMark(defaultStreamQuality).getUrl();
            if(defaultContentUri.contains("hls://")) defaultContentUri = defaultContentUri.replace("hls://", "http://");
            // The player starts from the aspect ratio chosen in Settings (Constants.ASPECT_RATIO_*).
            aspectRatio = ((MainActivity) getActivity()).defaultAspectRatio;
            // The array lists the resize modes in the same order as changeAspectRatio's cases; an
            // index outside 0–4 throws ArrayIndexOutOfBoundsException.
            playerView.setResizeMode(new int[]{AspectRatioFrameLayout.RESIZE_MODE_FIT, AspectRatioFrameLayout.RESIZE_MODE_FILL,
                    AspectRatioFrameLayout.RESIZE_MODE_ZOOM, AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH, AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT}[aspectRatio]);
        }

        // Copies the TV screen's current radio background state when the view is created.
        setRadioBg(tvFragment.radioBgVisibility);

        handler = new Handler();

        if (getContext() != null) {
            // A missing preference counts as an anonymous user.
            isAnonymous = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE).getBoolean("isAnonymous", true);
        }

        // Key of this channel's limit record: 0 for anonymous users, 1 for signed-in ones. The
        // local promo variables elsewhere are different values: pager offsets taken from
        // channel.isPromo.
        promo = isAnonymous ? 0 : 1;

        // Restores watched time only from a record dated today or later. A missing record is
        // created with zero elapsed time.
        if (getActivity() != null && ((MainActivity) getActivity()).limitList.findLimitByChannelIdAndPromo(channel.content_id, promo) != null) {
            ChannelLimit limit = ((MainActivity) getActivity()).limitList.findLimitByChannelIdAndPromo(channel.content_id, promo);
            Date savedDate = new Date(limit.date);
            Calendar calendar = Calendar.getInstance();
            int nowDay = calendar.get(Calendar.DAY_OF_YEAR);
            int nowYear = calendar.get(Calendar.YEAR);
            calendar.setTime(savedDate);
            // A record saved earlier today has the same year and day, so its elapsedTime is kept.
            // One saved yesterday has a smaller day of year, so elapsedTime starts at 0 in memory
            // and the record is overwritten at the next updateLimit.
            if (nowYear <= calendar.get(Calendar.YEAR) && nowDay <= calendar.get(Calendar.DAY_OF_YEAR)) {
                elapsedTime = limit.elapsedTime;
            } else {
                elapsedTime = 0;
            }
        } else {
            addLimit();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only the instance whose channel name matches the channel at tvFragment.channelPosition
        // starts playback on resume; instances for other channels stay idle.
        if (tvFragment.channels.get(tvFragment.channelPosition).name.equals(channel.name)) {
            playChannel();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // bufferRunnable reposts itself every 200 ms, so it must be removed here or it keeps
        // running on the handler.
        handler.removeCallbacks(bufferRunnable);
        if (shouldReleasePlayer) {
            // Releasing stops the timer when the player is set to play, which adds the session to
            // the limit record.
            releasePlayer();
            tvFragment.playPauseButton.setImageResource(R.drawable.ic_play_arrow);
        }
        if (messageShowed && getActivity() != null) ((MainActivity) getActivity()).hideMessage();
    }

    @Override
    public void onClick(View view) {
        // tv_layout taps go to TVFragment. action_button is the button that showActionLayout sets
        // up, and the label set there decides which screen opens.
        switch (view.getId()) {
            case R.id.tv_layout:
                tvFragment.clickOnPlayer();
                break;
            case R.id.action_button:
                limitMessage(false, false);
                Button actionButton = (Button) view;

                // Orientation tracking is disabled and fullscreen is left before the intro or
                // package screen opens.
                if (getActivity() != null) {
                    ((MainActivity) getActivity()).orientationEventListener.disable();

                    if (MainActivity.isTvFullscreen) {
                        ((MainActivity) getActivity()).setPortraitOrientation();
                    }
                }

                if (getString(R.string.sign_in_sign_up).equals(actionButton.getText().toString())) {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).showIntroScreen();
                    }
                } else {
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).hideMessage();
                        ((MainActivity) getActivity()).showPackages(channel.content_id);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Entry point for playback. If shouldPlay allows it, the limit label is hidden, and an adult
     * channel shows the PIN prompt when the activity's lock is active and adult play is not yet
     * unlocked. Otherwise a source is built from defaultContentUri and, with autoplay on, a player
     * is started. When shouldPlay refuses, the limit text and the action layout appear instead.
     * Nothing happens without an attached activity and context.
     */
    public void playChannel() {
        if(getActivity() != null && getContext() != null) {
            final SharedPreferences prefs = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);

        if (shouldPlay()) {

            if (channel.content_id.equals(tvFragment.channels.get(tvFragment.channelPagerPosition + (channel.isPromo ? 1 : 0)).content_id)) {
                limitMessage(false, false);
            }

            if (channel.adult && !((MainActivity) getActivity()).playAdult && ((MainActivity) getActivity()).activeLock) {
                adultImageView.setVisibility(View.VISIBLE);
                showParentalControl();
            } else {
                mediaSource = buildMediaSource(Uri.parse(defaultContentUri), null);
                // autoplay defaults to true. With autoplay off the source is built but no player
                // is created, and the controls are shown instead.
                if (prefs.getBoolean("autoplay", true)) {
                    initializePlayer();
                } else {
                    tvFragment.showControls(false);
                }
                if (adultImageView.getVisibility() == View.VISIBLE) {
                    adultImageView.setVisibility(View.GONE);
                }
                // Both overlays are cleared on this path, including when a correct PIN re-enters
                // playChannel.
                hideParentalControl();
                hideActionLayout();
            }
        } else {
            int promo = channel.isPromo ? 1 : 0;
            if (channel.content_id.equals(tvFragment.channels.get(tvFragment.channelPagerPosition + promo).content_id)) {
                // Shows the label with its text and the sign-in or package action, but only when
                // this channel is the one currently shown.
                limitMessage(LIMIT_MESSAGE_SHOW, true);
            }
        }
        }
    }

    /**
     * Cycles to the next audio track and shows "n/total" on the TV screen. It takes the first
     * audio renderer that has track groups, flattens those groups into (group, track) pairs and
     * applies a selection override for the chosen pair. With 3 pairs and selectedAudioTrack 2 the
     * index wraps to 0 and the label reads "1/3". With one pair no override is set and the label
     * is "1/1"; with no audio renderer it is "0/0". A built player and trackSelector are required.
     */
    public void changeLanguage() {
        String trackName = "0/0";
        int rendererIndex = C.INDEX_UNSET;
        MappingTrackSelector.MappedTrackInfo trackInfo = trackSelector.getCurrentMappedTrackInfo();
        if (trackInfo != null) {
            for (int i = 0; i < trackInfo.getRendererCount(); i++) {
                if (trackInfo.getTrackGroups(i).length != 0) {
                    switch (player.getRendererType(i)) {
                        case C.TRACK_TYPE_AUDIO:
                            rendererIndex = i;
                            break;
                    }
                    // Stops at the first audio renderer found.
                    if (rendererIndex != C.INDEX_UNSET) break;
                }
            }
        }

        List<Pair<Integer, Integer>> pairs = new ArrayList<>();
        int audioTracks = 0;
        if (rendererIndex != C.INDEX_UNSET) {
            trackInfo = trackSelector.getCurrentMappedTrackInfo();
            TrackGroupArray trackGroups = trackInfo.getTrackGroups(rendererIndex);
            for (int i = 0; i < trackGroups.length; i++) {
                TrackGroup group = trackGroups.get(i);
                for(int j=0;j<group.length;j++) {
                    audioTracks++;
                    Pair<Integer, Integer> pair = Pair.create(i, j);
                    pairs.add(pair);
                }
            }
        }

        if (audioTracks > 0) {
            if(audioTracks==1) {
                trackName = "1/1";
            } else {
                if(selectedAudioTrack+1<audioTracks) {
                    selectedAudioTrack++;
                } else {
                    selectedAudioTrack=0;
                }
                // The override replaces the preferred-language choice, and releasePlayer keeps it
                // in trackSelectorParameters for the next player.
                DefaultTrackSelector.SelectionOverride override = new DefaultTrackSelector.SelectionOverride(pairs.get(selectedAudioTrack).first, pairs.get(selectedAudioTrack).second);
                DefaultTrackSelector.ParametersBuilder parametersBuilder = trackSelector.buildUponParameters();
                parametersBuilder.setSelectionOverride(rendererIndex, trackInfo.getTrackGroups(rendererIndex), override);
                trackSelector.setParameters(parametersBuilder);
                trackName = "" + (selectedAudioTrack+1) + "/" + audioTracks;
            }
        }
        tvFragment.audioTrackTextView.setText(trackName);
        tvFragment.animateTextView(tvFragment.audioTrackTextView);
    }

    public void changeStreamQuality() {
        if (channel.streams.getCount() == 1) {
            tvFragment.qualityTextView.setText(channel.streams.streams.get(0).getQuality());
        } else {
            Stream stream = channel.streams.getNextStream(playUri);
            tvFragment.qualityTextView.setText(stream.getQuality());

            releasePlayer();

            String nextStreamUri = stream.getUrl();
            if(nextStreamUri.contains("hls://")) nextStreamUri = nextStreamUri.replace("hls://", "http://");
            mediaSource = buildMediaSource(Uri.parse(nextStreamUri), null);
            initializePlayer();
        }

        tvFragment.animateTextView(tvFragment.qualityTextView);
    }

    /**
     * Steps aspectRatio 0→1→2→3→4→0, applies the matching resize mode and shows its label in the
     * quality text view. The starting index is the activity default, so the first press moves one
     * step past it.
     */
    public void changeAspectRatio() {
        if (aspectRatio < 4) {
            aspectRatio++;
        } else {
            aspectRatio = 0;
        }

        String ratioText = null;
        switch (aspectRatio) {
            case Constants.ASPECT_RATIO_ORIGINAL:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                ratioText = getString(R.string.original);
                break;
            case Constants.ASPECT_RATIO_FULLSCREEN:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                ratioText = getString(R.string.fullscreen);
                break;
            case Constants.ASPECT_RATIO_ZOOM:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                ratioText = getString(R.string.zoom);
                break;
            case Constants.ASPECT_RATIO_16_9:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
                ratioText = getString(R.string.ratio_16_9);
                break;
            case Constants.ASPECT_RATIO_4_3:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
                ratioText = getString(R.string.ratio_4_3);
                break;
        }

        tvFragment.qualityTextView.setText(ratioText);
        tvFragment.animateTextView(tvFragment.qualityTextView);
    }

    /**
     * The visibility is only set when it differs from the current one.
     */
    public void setRadioBg(boolean visible) {
        ImageView radioBgImageView = rootView.findViewById(R.id.radio_bg_imageView);
        if (visible) {
            if (radioBgImageView.getVisibility() != View.VISIBLE)
                radioBgImageView.setVisibility(View.VISIBLE);
        } else {
            if (radioBgImageView.getVisibility() != View.GONE)
                radioBgImageView.setVisibility(View.GONE);
        }
    }

    public void setTimer(boolean bool) {
        if (bool) {
            startTimer();
        } else {
            stopTimer();
        }
    }

    /**
     * Runs when the countdown passes channel.limit. It releases the player (which adds the session
     * to the total) and shows the background image. It then ends an archive or resets the play
     * icon, and offers sign-in to anonymous users or packages to signed-in ones.
     */
    public void stopPlayAfterLimit() {
        releasePlayer();
        bgImageView.setVisibility(View.VISIBLE);
        if (tvFragment.isArchivePlaying) {
            tvFragment.stopPlayArchive(true);
        } else {
            tvFragment.playPauseButton.setImageResource(R.drawable.ic_play_arrow);
        }
        if (isAnonymous) {
            showActionLayout(ACTION_SIGN_IN);
        } else {
            showActionLayout(ACTION_PACKAGE);
        }
    }

    /**
     * Starts a countdown session and the watch-time statistics. The countdown runs only for
     * anonymous users or promo channels with a non-negative limit; a negative limit means no
     * countdown. Statistics start in every case that passes the guard.
     */
    public void startTimer() {
        // A ready state after rebuffering finds the timers running and starts them no second time.
        if (statisticsStartTime != 0) return;
        if ((isAnonymous || channel.isPromo) && channel.limit >= 0) {
            int promo = channel.isPromo ? 1 : 0;

            if (getActivity() != null && channel.content_id.equals(tvFragment.channels.get(tvFragment.channelPagerPosition + promo).content_id)) {

                limitMessage(LIMIT_MESSAGE_SHOW, false);

            }

            // startTime marks the session start that stopTimer later adds to the total; posting
            // the tick at once updates the label straight away.
            startTime = System.currentTimeMillis();
            handler.post(timer);
        }
        // Set even when no countdown runs, so the guard above returns until stopTimer resets this
        // to 0.
        statisticsStartTime = System.currentTimeMillis();
        handler.postDelayed(watchRunnable, STATISTICS_INTERVAL);
    }

    /**
     * Ends the current countdown session and statistics period. With elapsedTime 60000 and a
     * session started 20000 ms ago, elapsedTime becomes 80000, startTime becomes 0 and the record
     * is written.
     */
    public void stopTimer() {
        // startTime != 0 ensures the countdown is running, so no time is added from an epoch of
        // zero or banked twice.
        if ((isAnonymous || channel.isPromo) && channel.limit >= 0 && startTime != 0) {
            elapsedTime += System.currentTimeMillis() - startTime;
            startTime = 0;
            handler.removeCallbacks(timer);
            updateLimit();
        }
        // The part of the interval since the last 15 s tick is counted before the reset; resetting
        // to 0 lets the next startTimer pass its guard.
        handler.removeCallbacks(watchRunnable);
        increaseWatchTime();
        statisticsStartTime = 0;
    }

    /**
     * Takes elapsed seconds and formats channel.limit minus that value after the text for the user
     * type. Limit 600 and elapsed 125 give 475 s, shown as "07:55".
     */
    public String getRemainSeconds(long elapsed) {
        long remainSeconds = channel.limit - elapsed;

        String message = isAnonymous ? getString(R.string.limit_text_anonymous): getString( R.string.limit_text_user);
        return message + " " + secToTime(remainSeconds);
    }

    /**
     * Formats seconds as mm:ss, or as h:mm:ss once an hour is reached; negative values clamp to 0.
     * 3725 gives "1:02:05" and 75 gives "01:15".
     */
    public String secToTime(long sec) {
        if(sec < 0)  sec = 0;
        long seconds = sec % 60;
        long minutes = sec / 60;
        long minutes_ = minutes % 60;
        long hours = minutes / 60;
        String s = seconds < 10? "0" + seconds: seconds + "";
        String m = minutes_ < 10? "0" + minutes_: minutes_ + "";
        return hours != 0 ? hours + ":" + m + ":" + s : m + ":" + s;
    }

    /**
     * Read from preferences in onCreateView. It decides whether the countdown applies regardless
     * of channel.isPromo and which action button appears.
     */
    public boolean isAnonymous;
    private int promo;

    /**
     * Creates a limit record for this channel and the current promo key with zero elapsed time and
     * inserts it through the content provider. When the insert returns a Uri, the new row id is
     * taken from its last path segment before the record joins the activity's list. Without a
     * content id, context or activity, nothing is stored.
     */
    public void addLimit() {

        if (channel.content_id != null) {
            ChannelLimit limit = new ChannelLimit();
            limit.channelId = channel.content_id;
            limit.date = Calendar.getInstance().getTimeInMillis();
            limit.elapsedTime = 0;
            limit.promo = promo;

            if (getContext() != null && getActivity() != null) {
                Uri listUri = getContext().getContentResolver().insert(QuavebexContentProvider.CONTENT_URI_LIMIT, limit.getContentValues());
                if (listUri != null) {
                    limit.id = Long.valueOf(listUri.getLastPathSegment());
                    ((MainActivity) getActivity()).limitList.limits.add(limit);
                }
            }
        }
    }

    /**
     * Writes elapsedTime and the current time into this channel's record and updates the provider
     * row at CONTENT_URI_LIMIT/id. The record must exist in the activity's list; a null lookup
     * throws on the first field assignment.
     */
    public void updateLimit() {
        if (getActivity() != null) {
            ChannelLimit limit = ((MainActivity) getActivity()).limitList.findLimitByChannelIdAndPromo(channel.content_id, promo);
            limit.date = Calendar.getInstance().getTimeInMillis();
            limit.elapsedTime = elapsedTime;
            if (getContext() != null) {
                Uri updateUri = Uri.parse(QuavebexContentProvider.CONTENT_URI_LIMIT + "/" + limit.id);
                getContext().getContentResolver().update(updateUri, limit.getContentValues(), null, null);
            }
        }
    }

    /**
     * Anonymous users never play adult channels. For anonymous users, or promo channels, play
     * stops once banked whole seconds reach channel.limit; a negative limit means unlimited. With
     * limit 600, elapsedTime 599999 gives 599 and plays, while 600000 gives 600 and does not. A
     * running session is not counted.
     */
    public boolean shouldPlay() {
        if (isAnonymous) {
            if (channel.adult) return false;

            if (channel.limit >= 0) {
                long watchedTime = elapsedTime / 1000;
                return watchedTime < channel.limit;
            }
            return true;
        } else {
            if (channel.isPromo) {
                if (channel.limit >= 0) {
                    long elapsedSeconds = elapsedTime / 1000;
                    return elapsedSeconds < channel.limit;
                }
                return true;
            }
            return true;
        }
    }

    /**
     * Shows or hides the limit label. With setText it writes the text for zero remaining time
     * (elapsed equal to channel.limit) and shows the sign-in or buy-package action. For anonymous
     * users on adult channels it hides the label again, leaving only the action.
     */
    public void limitMessage(boolean show, boolean setText) {
        if (getActivity() != null) {
            if (show) {
                ((MainActivity) getActivity()).limitTextView.setVisibility(View.VISIBLE);
            } else {
                ((MainActivity) getActivity()).limitTextView.setVisibility(View.GONE);
            }
            if (setText) {
                ((MainActivity) getActivity()).limitTextView.setText(getRemainSeconds(channel.limit));
                if (isAnonymous) {
                    showActionLayout(ACTION_SIGN_IN);
                    if(channel.adult) {
                        ((MainActivity) getActivity()).limitTextView.setVisibility(View.GONE);
                    }
                } else {
                    showActionLayout(ACTION_PACKAGE);
                }
            }
        }
    }

    // Parental control pin code CLASS variables
    private EditText pin1EditText;
    private EditText pin2EditText;
    private EditText pin3EditText;
    private EditText pin4EditText;

    /**
     * Shows the four-field PIN prompt and attaches the watchers that move focus and submit on the
     * last field. It then forces the soft keyboard and stops the buffer indicator.
     * hideParentalControl removes the same watchers.
     */
    public void showParentalControl() {
        final LinearLayout parentalPinLayout = rootView.findViewById(R.id.parental_pin_layout);

        parentalPinLayout.setVisibility(View.VISIBLE);

        pin1EditText.addTextChangedListener(pin1TextWatcher);
        pin2EditText.addTextChangedListener(pin2TextWatcher);
        pin3EditText.addTextChangedListener(pin3TextWatcher);
        pin4EditText.addTextChangedListener(pin4TextWatcher);

        pin1EditText.requestFocus();

        if(getContext() != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }

        videoProgressBar.setVisibility(View.GONE);
        bufferTextView.setVisibility(View.GONE);
        handler.removeCallbacks(bufferRunnable);

    }

    /**
     * Hides the prompt and the keyboard. playChannel calls it on every path that reaches the
     * player, even when no prompt was shown.
     */
    public void hideParentalControl() {
        LinearLayout parentalPinLayout = rootView.findViewById(R.id.parental_pin_layout);

        parentalPinLayout.setVisibility(View.GONE);

        pin1EditText.removeTextChangedListener(pin1TextWatcher);
        pin2EditText.removeTextChangedListener(pin2TextWatcher);
        pin3EditText.removeTextChangedListener(pin3TextWatcher);
        pin4EditText.removeTextChangedListener(pin4TextWatcher);

        if(getContext() != null) {
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(pin1EditText.getWindowToken(), 0);
        }

    }

    private TextWatcher pin1TextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            // The last argument is the number of characters just inserted, so typing one character
            // moves focus to the next field.
            if (i2 == 1) {
                pin2EditText.requestFocus();
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * beforeTextChanged records how many characters are about to be replaced. One replaced and
     * none inserted means a single character was deleted, which moves focus back to the previous
     * field; typing one character moves focus forward.
     */
    private TextWatcher pin2TextWatcher = new TextWatcher() {

        private int countOnStart;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            countOnStart = i1;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (i2 == 1) {
                pin3EditText.requestFocus();
            }
            if (countOnStart == 1) {
                if (i2 == 0) {
                    pin1EditText.requestFocus();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Same rules as pin2TextWatcher, between the second and fourth fields.
     */
    private TextWatcher pin3TextWatcher = new TextWatcher() {

        private int countOnStart;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            countOnStart = i1;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (i2 == 1) {
                pin4EditText.requestFocus();
            }
            if (countOnStart == 1) {
                if (i2 == 0) {
                    pin2EditText.requestFocus();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * A character typed in the last field submits the PIN instead of moving focus; a deletion
     * moves focus back to the third field.
     */
    private TextWatcher pin4TextWatcher = new TextWatcher() {

        private int countOnStart;

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            countOnStart = i1;
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            if (i2 == 1) {
                confirmParentalPin();
            }
            if (countOnStart == 1) {
                if (i2 == 0) {
                    pin3EditText.requestFocus();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    };

    /**
     * Joins the four fields and compares the result with the lockPin preference. On a match it
     * unlocks adult play in the activity, clears the fields, hides the prompt and re-runs
     * playChannel, which then passes the adult check. Otherwise a toast reports a wrong PIN and
     * the fields keep their text.
     */
    public void confirmParentalPin() {
        String pinText = pin1EditText.getText().toString() +
                pin2EditText.getText().toString() +
                pin3EditText.getText().toString() +
                pin4EditText.getText().toString();

        if(getContext() != null) {

            SharedPreferences prefs = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences", Context.MODE_PRIVATE);
            if (getActivity() != null && prefs.getString("lockPin", "0000").equals(pinText)) {
                ((MainActivity) getActivity()).playAdult = true;
                // The watchers are still attached while the fields are cleared, so a field that
                // loses its single character moves focus back; hideParentalControl in playChannel
                // detaches them afterwards.
                pin1EditText.setText("");
                pin2EditText.setText("");
                pin3EditText.setText("");
                pin4EditText.setText("");
                LinearLayout parentalPinLayout = rootView.findViewById(R.id.parental_pin_layout);
                parentalPinLayout.setVisibility(View.GONE);
                playChannel();
            } else {

                Toast.makeText(getContext(), getString(R.string.toast_wrong_pin), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Shows the overlay with a buy-package button when packages is true and a sign-in button
     * otherwise, with this fragment as the click handler; onClick later compares the label set
     * here. It also hides the buffer indicator and stops its updates.
     */
    public void showActionLayout(boolean packages) {
        View actionLayout = rootView.findViewById(R.id.action_layout);
        actionLayout.setVisibility(View.VISIBLE);

        Button actionButton = rootView.findViewById(R.id.action_button);
        ImageView actionImageView = rootView.findViewById(R.id.action_imageView);

        actionButton.setOnClickListener(this);

        if(!packages) {
            actionButton.setText(R.string.sign_in_sign_up);
            actionImageView.setImageResource(R.drawable.ic_login);
        } else {
            actionButton.setText(R.string.buy_package);
            actionImageView.setImageResource(R.drawable.ic_package_player);
        }

        videoProgressBar.setVisibility(View.GONE);
        bufferTextView.setVisibility(View.GONE);
        handler.removeCallbacks(bufferRunnable);

    }

    public void hideActionLayout() {
        View actionLayout = rootView.findViewById(R.id.action_layout);
        actionLayout.setVisibility(View.GONE);
    }


    /**
     * Refreshes the buffered percentage every 200 ms while posted. It keeps rescheduling itself,
     * even with no player, until READY, IDLE, either overlay or onStop removes it.
     */
    private Runnable bufferRunnable = new Runnable() {
        @Override
        public void run() {
            if(player != null) {
                String bufferPercent = player.getBufferedPercentage() + "%";
                bufferTextView.setText(bufferPercent);
            }
            handler.postDelayed(this, 200);
        }
    };

    /**
     * Start of the current statistics interval in ms; 0 means not running, and both startTimer's
     * guard and increaseWatchTime rely on that.
     */
    private long statisticsStartTime;
    /**
     * Each STATISTICS_INTERVAL it counts the time since statisticsStartTime and restarts the
     * interval, so each stretch is counted once.
     */
    private Runnable watchRunnable = new Runnable() {
        @Override
        public void run() {
            increaseWatchTime();
            statisticsStartTime = System.currentTimeMillis();
            handler.postDelayed(this, STATISTICS_INTERVAL);
        }
    };


    // ExoPlayer METHODS

    @Override
    public void preparePlayback() {
        // playerView has this fragment as its PlaybackPreparer, so a prepare request from the view
        // prepares the current mediaSource again.
        initializePlayer();
    }

    protected String userAgent;

    /**
     * Returns null without a context, which leaves mediaDataSourceFactory null for
     * buildMediaSource.
     */
    public DefaultDataSourceFactory buildDataSourceFactory() {
        if(getContext() != null) {
            return new DefaultDataSourceFactory(getContext(), userAgent);
        }
        return null;
    }

    /**
     * Creates a player only when none exists: a new adaptive track selector with the saved
     * parameters, renderers that prefer extensions, the event listener and the logger, all bound
     * to playerView. Every call then prepares mediaSource, so buildMediaSource must have set it
     * first. With an existing player, a call only prepares the current source again, as
     * onPlayerError relies on.
     */
    public void initializePlayer() {
        if (player == null) {

            TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            RenderersFactory renderersFactory = new DefaultRenderersFactory(getContext(), DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            trackSelector.setParameters(trackSelectorParameters);
            // Cleared so that onTracksChanged treats the first track groups of the new player as
            // unseen.
            lastSeenTrackGroupArray = null;

            player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector);
            player.addListener(new PlayerEventListener());
            player.setPlayWhenReady(startAutoPlay);
            player.addAnalyticsListener(new EventLogger(trackSelector));
            playerView.setPlayer(player);
            playerView.setPlaybackPreparer(this);

        }
        player.prepare(mediaSource);
    }

    /**
     * Ends the player and clears player, mediaSource and trackSelector, so a later play needs
     * buildMediaSource before initializePlayer.
     */
    public void releasePlayer() {
        if (player != null) {
            // The timer is stopped only for a player set to play, whose session startTimer opened
            // on READY.
            if (player.getPlayWhenReady()) {
                setTimer(STOP_TIMER);
            }
            // Saved before release so that the next initializePlayer restores the audio override
            // and the play state.
            updateTrackSelectorParameters();
            updateStartPosition();
            player.release();
            player = null;
            mediaSource = null;
            trackSelector = null;
        }
        isVideoPlaying = false;
    }

    /**
     * Chooses the source from the content type inferred from the URI or the override extension.
     * HLS, such as a URL ending in .m3u8, goes through the playlist parser, and TYPE_OTHER, such
     * as a plain .mp4, through the extractor source. DASH and SmoothStreaming throw
     * IllegalStateException.
     */
    public MediaSource buildMediaSource(Uri uri, @Nullable String overrideExtension) {
        @C.ContentType int type = Util.inferContentType(uri, overrideExtension);

        // Recorded before the type check, so it is set even when the type is unsupported.
        playUri = uri.toString();

        switch (type) {
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mediaDataSourceFactory).setPlaylistParser(new HlsPlaylistParser()).createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ExtractorMediaSource.Factory(mediaDataSourceFactory).createMediaSource(uri);
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    private void showToast(int messageId) {
        showToast(getString(messageId));
    }

    private void showToast(String message) {

    }

    private void updateTrackSelectorParameters() {
        if (trackSelector != null) {
            trackSelectorParameters = trackSelector.getParameters();
        }
    }

    /**
     * Only playWhenReady is saved; no playback position is stored.
     */
    private void updateStartPosition() {
        if (player != null) {
            startAutoPlay = player.getPlayWhenReady();
        }
    }

    /**
     * Restores autoplay for the second prepare after a behind-live-window error.
     */
    private void clearStartPosition() {
        startAutoPlay = true;
    }

    /**
     * Walks the cause chain of the source exception and returns true if any level is a
     * BehindLiveWindowException, meaning playback fell out of the live window.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Reacts to the player. IDLE shows the not-playing message, BUFFERING shows the buffer
     * percentage, and READY updates the play icons and archive controls and starts the timer;
     * errors either prepare the source again or save the play state.
     */
    private class PlayerEventListener extends Player.DefaultEventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            switch (playbackState) {
                case Player.STATE_IDLE: {
                    tvFragment.playPauseArchiveButton.setImageResource(R.drawable.ic_play_arrow);

                    videoProgressBar.setVisibility(View.GONE);
                    bufferTextView.setVisibility(View.GONE);
                    handler.removeCallbacks(bufferRunnable);

                    // Flagged through messageShowed so that onStop hides the message.
                    if(getActivity() != null) ((MainActivity) getActivity()).showMessage(getString(R.string.message_not_play));
                    messageShowed = true;

                    break;
                }
                // Posting bufferRunnable here starts the 200 ms percentage refresh; READY and IDLE
                // remove it.
                case Player.STATE_BUFFERING: {
                    videoProgressBar.setVisibility(View.VISIBLE);
                    bufferTextView.setVisibility(View.VISIBLE);
                    handler.post(bufferRunnable);
                    bgImageView.setVisibility(View.GONE);
                    if(getActivity() != null) {
                        ((MainActivity) getActivity()).hideMessage();
                    }

                    break;
                }
                case Player.STATE_READY: {

                    videoProgressBar.setVisibility(View.GONE);
                    bufferTextView.setVisibility(View.GONE);
                    handler.removeCallbacks(bufferRunnable);
                    if (playWhenReady) {
                        tvFragment.playPauseButton.setImageResource(R.drawable.ic_pause);
                    } else {
                        tvFragment.playPauseButton.setImageResource(R.drawable.ic_play_arrow);
                    }
                    // Archive playback counts as playing even when it is paused.
                    isVideoPlaying = tvFragment.isArchivePlaying ? true : playWhenReady;

                    if (tvFragment.isArchivePlaying) {
                        // firstStart makes the seek to fromStart happen only on the first READY of
                        // an archive; the seek bar maximum is the duration in ms cast to int.
                        if (tvFragment.firstStart) {
                            player.seekTo(tvFragment.fromStart);
                            tvFragment.firstStart = false;
                        }
                        if (playWhenReady) {
                            tvFragment.playPauseArchiveButton.setImageResource(R.drawable.ic_pause);
                        } else {
                            tvFragment.playPauseArchiveButton.setImageResource(R.drawable.ic_play_arrow);
                        }

                        tvFragment.seekBar.setMax((int) player.getDuration());
                        tvFragment.seekBar.setOnSeekBarChangeListener(tvFragment.seekBarChangeListener);

                        tvFragment.handler.post(tvFragment.updateProgress);
                    }

                    // The timer is started on a ready state with playWhenReady unless it runs
                    // already, as after rebuffering. stopTimer banks each session.
                    if (playWhenReady) {
                        // Start limit timer
                        setTimer(START_TIMER);
                    }
                    if(getActivity() != null) {
                        ((MainActivity) getActivity()).hideMessage();

                    }
                    break;
                }
                default:
                    break;
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            if (player.getPlaybackError() != null) {
                // The user has performed a seek whilst in the error state. Update the resume position so
                // that if the user then retries, playback resumes from the position to which they seeked.
                updateStartPosition();
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // Falling behind the live window builds no new player: the existing one prepares the
            // same mediaSource again with autoplay on. Other errors only save playWhenReady.
            if (isBehindLiveWindow(e)) {
                clearStartPosition();
                initializePlayer();
            } else {
                updateStartPosition();
            }
        }

        @Override
        @SuppressWarnings("ReferenceEquality")
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            // Compared by reference, so the unsupported-track warnings are checked once for each
            // new track group array, not on every selection change.
            if (trackGroups != lastSeenTrackGroupArray) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO)
                            == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToast(R.string.error_unsupported_video);
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO)
                            == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        showToast(R.string.error_unsupported_audio);
                    }
                }
                lastSeenTrackGroupArray = trackGroups;
            }
        }
    }

    /**
     * Builds the error text for PlayerView. The text is generic unless a renderer failed to start
     * a decoder. Then it tells apart a failed decoder query, a missing secure decoder, no decoder
     * at all, and a named decoder that could not be created.
     */
    private class PlayerErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException> {

        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            String errorString = getString(R.string.error_generic);
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;

                    boolean decoderQueryFail = decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException ? true : false;

                    // A null decoderName means no decoder was found; a name means one was found
                    // but could not be created.
                    if (decoderInitializationException.decoderName == null) {
                        if (decoderQueryFail) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else {
                            errorString = decoderInitializationException.secureDecoderRequired
                                    ? getString(R.string.error_no_secure_decoder)
                                    : getString(R.string.error_no_decoder);
                        }
                    } else {
                        errorString = getString(R.string.error_instantiating_decoder);
                    }
                }
            }
            return Pair.create(0, errorString);
        }
    }

    /**
     * Stops the timer before pausing, so the session up to now is added to the total and counted
     * in the statistics; READY with playWhenReady false then sets the play icon.
     */
    public void pausePlayer() {
        setTimer(STOP_TIMER);
        if (player != null) {
            player.setPlayWhenReady(false);
            player.getPlaybackState();
        }
    }

    /**
     * Resuming an existing player leads to READY with playWhenReady true, which restarts the
     * timer; without a player it builds one on the current mediaSource.
     */
    public void startPlayer() {
        if (player != null) {
            player.setPlayWhenReady(true);
            player.getPlaybackState();
        } else {
            initializePlayer();
        }
    }

    public void increaseWatchTime() {
        // A zero start time means statistics are not running. The time is truncated to whole
        // seconds, so 14900 ms counts as 14.
        if (statisticsStartTime > 0) {
            long watchedTime = System.currentTimeMillis() - statisticsStartTime;
            // The interval is counted in the activity's statistics under the channel's content id.
            if(getActivity() != null) ((MainActivity) getActivity()).statistics.addWatchTime(channel.content_id, (int) (watchedTime / 1000));
        }
    }

}
