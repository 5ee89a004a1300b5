/*
 * Runs a video archive browser and player on one screen: a grid of genres leads to a paged list of
 * items, then seasons, then programmes. The current level is held by the genresPresent,
 * mainListPresent, seriesListPresent and seasonListPresent flags together with the
 * selected*Position indices into the shared genres tree. Click handlers and scroll listeners ask
 * ArchiveNetworking for data and pass this fragment, so the results come back into its public
 * fields and adapters. Picking a playable item slides in a player panel, checks a per-channel
 * daily viewing limit and plays the stream with ExoPlayer. A one-second timer counts watched time
 * for anonymous users and on promo channels and saves it through a content provider; the player
 * is released on pause and rebuilt on resume at the saved position.
 */
package sk.quavebex.smartiptv.fragments;

import android.animation.Animator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import sk.quavebex.smartiptv.MainActivity;
import sk.quavebex.smartiptv.R;
import sk.quavebex.smartiptv.adapters.GenreGridAdapter;
import sk.quavebex.smartiptv.adapters.GenreItemAdapter;
import sk.quavebex.smartiptv.contentprovider.QuavebexContentProvider;
import sk.quavebex.smartiptv.data.Channel;
import sk.quavebex.smartiptv.data.ChannelLimit;
import sk.quavebex.smartiptv.data.Constants;
import sk.quavebex.smartiptv.data.Genre;
import sk.quavebex.smartiptv.networking.ArchiveNetworking;
import sk.quavebex.smartiptv.utils.NetworkUtils;

/**
 * Implements PlaybackPreparer so that the PlayerView can call preparePlayback to prepare the
 * current mediaSource again, for example after an error.
 */
public class BigArchiveFragment extends Fragment implements PlaybackPreparer{

    /**
     * player is null whenever no playback session exists: initializePlayer creates it and
     * releasePlayer nulls it, so code that can run outside playback has to check it first, as
     * onPause does.
     */
    public SimpleExoPlayer player;
    public MediaSource mediaSource;

    /**
     * Holds the media source across a pause, because releasePlayer nulls mediaSource; onResume
     * copies it back before rebuilding the player.
     */
    private MediaSource useMediaSource;

    private DefaultTrackSelector trackSelector;
    /**
     * Outlives each player instance: releasePlayer copies the selector's current parameters here
     * and initializePlayer applies them to the new selector, so an audio override set in
     * changeLanguage survives a pause and resume.
     */
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    /**
     * Reset to null for every new player so that onTracksChanged treats the first track array it
     * receives as new and checks its support.
     */
    private TrackGroupArray lastSeenTrackGroupArray;

    /**
     * Readable arguments for setTimer: START_TIMER starts counting watched time and STOP_TIMER
     * stops it and saves it.
     */
    private static final boolean START_TIMER = true;
    private static final boolean STOP_TIMER = false;

    private static final boolean PROGRESS_SHOW = true;
    public static final boolean PROGRESS_HIDE = false;

    private static final boolean LIMIT_MESSAGE_SHOW = true;

    /**
     * Values for the buyPackage argument of showActionLayout: true shows the buy-package button
     * and false shows the sign-in button.
     */
    private static final boolean ACTION_PACKAGE = true;
    private static final boolean ACTION_SIGN_IN = false;

    private View rootView;

    public RelativeLayout controlsLayout;
    public LinearLayout infoLayout;
    /**
     * Set by showControls and cleared by hideControls; a tap on the player layout reads it to
     * decide which of the two to run.
     */
    public boolean isControlsShow;

    private View.OnClickListener onClickListener;
    public RelativeLayout playerLayout;
    public RelativeLayout genreLayout;
    private PlayerView playerView;
    /**
     * Base time of the playing programme; the labels show this date plus the player position in
     * milliseconds, so position 90000 shows a time 1:30 later than the base.
     */
    public Date fromPlayDate;
    /**
     * Position in milliseconds to seek to once the player reaches READY while firstStart or
     * wasVideoPlay is set; onPause stores the current position here.
     */
    public long fromStart;

    public ImageButton playPauseButton;
    private ImageButton fullScreenButton;

    private Handler handler = new Handler();
    private SeekBar seekBar;
    public TextView actualProgrammeTextView;
    public TextView actualStartTextView;
    public TextView actualEndTextView;
    public TextView channelNameTextView;
    public EditText searchEditText;
    public ImageButton searchButton;
    private TextView audioTrackTextView;
    private TextView qualityTextView;
    private ImageView bgImageView;
    private ProgressBar videoProgressBar;

    /**
     * True from the first READY state until releasePlayer or stopPlayAfterLimit; play/pause,
     * language and aspect buttons do nothing while it is false.
     */
    public boolean isVideoPlaying;

    /**
     * Read from shared preferences in onCreateView; anonymous users get the stricter limit rules
     * in shouldPlay and are timed by startTimer on every channel with a limit.
     */
    private boolean isAnonymous;
    /**
     * Second half of the key for limit records, next to the channel id: 0 for anonymous users and
     * 1 for signed-in users, so each mode keeps its own daily counters.
     */
    private int promo;
    /**
     * Milliseconds already watched today on the current channel, loaded by prepareChannelLimit and
     * increased by stopTimer; shouldPlay and the timer divide it by 1000 to compare against the
     * limit in seconds.
     */
    private long elapsedTime;
    /**
     * Wall-clock milliseconds when the running timer was started, 0 while it does not run;
     * stopTimer then skips saving and startTimer starts it.
     */
    private long startTime;

    /**
     * Shared tree of genres, items, seasons and programmes; the selected*Position fields index
     * into it, so they must point at entries that exist before the lists or listeners use them.
     */
    public ArrayList<Genre> genres = null;
    public RelativeLayout popularLayout;
    private final int threshold = 20;
    public GridView genreGridView;
    public ListView listBrowserMain;
    public ListView listBrowserSeries;
    public ListView listBrowserSeasons;

    public GenreGridAdapter genreGridAdapter = null;
    public GenreItemAdapter genreItemAdapterMain;
    public GenreItemAdapter genreItemAdapterSeries;
    public GenreItemAdapter genreItemAdapterSeason;

    /**
     * Only one navigation level is expected to be true at a time; click handlers check or switch
     * these flags, and resetArchive unwinds them from the deepest level up.
     */
    public boolean genresPresent = false;
    public boolean mainListPresent = false;
    public boolean seriesListPresent = false;
    public boolean seasonListPresent = false;
    public boolean playerPresent = false;

    /**
     * Set whenever a page request is sent, so scroll listeners don't send another request while it
     * stays true.
     */
    public boolean downloadingItems = false;

    public int selectedGenrePosition;
    public int selectedSeriesPosition;
    public int selectedSeasonPosition;
    /**
     * Copied from isVideoPlaying in onPause; onResume rebuilds the player only when it is set, and
     * the READY handler then seeks to fromStart and clears it.
     */
    public boolean wasVideoPlay = false;

    /**
     * messageShowed records that an activity message was shown for an idle player, so onPause
     * hides it; closeFromApp, when set, stops onResume from restarting playback once and is then
     * cleared.
     */
    public boolean messageShowed = false;
    public boolean closeFromApp = false;

    public boolean isPaused = false;
    /**
     * When set, the READY handler seeks to fromStart once and clears it.
     */
    public boolean firstStart = false;

    /**
     * Channel of the last chosen playable item; shouldPlay, the limit methods, the timer, the
     * package action and the activity's limit text all read it, so it has to be assigned before
     * any of them run.
     */
    public Channel genreItemChannel;
    /**
     * True while the user drags the seek bar; onProgressChanged previews the target time only
     * during a drag.
     */
    public boolean trackingTouch = false;

    public boolean isTvFullscreen = false;
    /**
     * Cleared when the fullscreen button is pressed, so the orientation sensor does not undo the
     * manual choice until the device is physically turned to match it.
     */
    private boolean enableChangeOrientation = true;
    private OrientationEventListener orientationEventListener;
    /**
     * Size of the player panel in portrait, captured in onCreateView after the 16:9 sizing and
     * used by setPortraitWatch to leave fullscreen.
     */
    private int defaultPlayerWidth;
    private int defaultPlayerHeight;

    /**
     * Search text sent with the next genre request; resetSelectedGenre clears it.
     */
    public String searchString = null;

    /**
     * Index into the flattened list of audio tracks built in changeLanguage; each call moves it
     * forward by one and wraps around.
     */
    private int selectedAudioTrack = 0;

    /**
     * playWhenReady value for the next player; saved from the old player on release, and set back
     * to true after a behind-live-window error.
     */
    private boolean startAutoPlay = true;

    protected String userAgent;

    private DataSource.Factory mediaDataSourceFactory;

    /**
     * Parses timestamps with a numeric zone offset in the default locale.
     */
    public SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ",
            Locale.getDefault());
    /**
     * Renders wall-clock times as hours, minutes and seconds for the current-position label.
     */
    public SimpleDateFormat outputFormat = new SimpleDateFormat("HH:mm:ss",
            Locale.getDefault());

    /**
     * Current resize mode index, 0 to 4, cycled by changeAspectRatio; 0 is fit.
     */
    private int aspectRatio = 0;

    @Override
    public void onCreate( @Nullable Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        // Lets the fragment add items to the options menu of its activity.
        setHasOptionsMenu(true);
    }

    @SuppressLint( "ClickableViewAccessibility" )
    @Override
    public View onCreateView( @NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState  ) {
        rootView = inflater.inflate(R.layout.fragment_big_archive,container,false);

        if (getContext() != null) {
            // Without a context the preference is not read and isAnonymous keeps its previous
            // value; with one, a missing key counts as anonymous.
            SharedPreferences preferences = getContext().getSharedPreferences("sk.quavebex.antikgo.preferences",
                    Context.MODE_PRIVATE);
            isAnonymous = preferences.getBoolean("isAnonymous",true);

        }
        if (isAnonymous) {
            promo = 0;
        } else {
            promo = 1;
        }
        // A new view always starts at the genre level with the player hidden; genres itself is
        // kept, so an existing grid can be shown again without a request.
        genresPresent = false;
        mainListPresent = false;
        seriesListPresent = false;
        seasonListPresent = false;
        playerPresent = false;
        // The user agent is built before the data source factory, because buildDataSourceFactory
        // passes it to every HTTP request.
        userAgent = Util.getUserAgent(getContext(), "QuavebexTVExoPlayer");
        mediaDataSourceFactory = buildDataSourceFactory();

        playerView = rootView.findViewById(R.id.player_view);
        // The built-in PlayerView controller is turned off because the fragment shows its own
        // controls layout; the error provider only picks the message text.
        playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());
        playerView.setUseController(false);

        // Default audio preference for the first player; later players take their parameters from
        // trackSelectorParameters as saved by releasePlayer.
        trackSelectorParameters = new DefaultTrackSelector.ParametersBuilder()
                .setPreferredAudioLanguage("slo").build();

        controlsLayout = rootView.findViewById(R.id.controls_layout);
        infoLayout = rootView.findViewById(R.id.info_layout);
        playerLayout = rootView.findViewById(R.id.tv_layout);
        genreLayout = rootView.findViewById(R.id.genre_include);
        bgImageView = rootView.findViewById(R.id.bg_imageView);

        popularLayout = rootView.findViewById(R.id.archive_genre_popular_relativeLayout);
        popularLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Acts only at the genre level; it loads page 0 into the last genre slot, which
                // holds the popular list, and moves the navigation flags to the main list.
                if (genresPresent) {
                    if (NetworkUtils.isOnline(getContext())) {
                        setDataProgress(PROGRESS_SHOW);
                        selectedGenrePosition = genres.size()-1;
                        ArchiveNetworking.getContentByGenre(0,BigArchiveFragment.this);
                        downloadingItems = true;
                        genresPresent = false;
                        mainListPresent = true;
                    } else {
                        Toast.makeText(getContext(),R.string.message_no_connection,Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        searchButton = rootView.findViewById(R.id.find_imageButton);
        searchEditText = rootView.findViewById(R.id.find_editText);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                if (genresPresent) {
                    if (NetworkUtils.isOnline(getContext())) {
                        setDataProgress(true);
                        selectedGenrePosition = genres.size()-1;
                        // The search text is stored before the request so that ArchiveNetworking,
                        // which gets this fragment, can use it; it also goes into the last genre
                        // slot from offset 0.
                        searchString = searchEditText.getText().toString();
                        ArchiveNetworking.getContentByGenre(0,BigArchiveFragment.this);
                        downloadingItems = true;
                        genresPresent = false;
                        mainListPresent = true;
                        // Hides the soft keyboard through the focused view's window token; if
                        // nothing has focus it stays open.
                        if (getActivity() != null) {
                            View view = getActivity().getCurrentFocus();
                            if (view != null) {

                                InputMethodManager imm =
                                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }
                            }
                        }
                    } else {
                        Toast.makeText(getContext(), R.string.message_no_connection, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        genreGridView = rootView.findViewById(R.id.archive_genre_gridView);
        genreGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView <?> parent, View view, int position, long id ) {
                if (genresPresent) {
                    if (NetworkUtils.isOnline(getContext())) {
                        setDataProgress(true);
                        // The clicked grid position becomes the selected genre, and its first page
                        // of items is requested from offset 0.
                        selectedGenrePosition = position;
                        ArchiveNetworking.getContentByGenre(0,BigArchiveFragment.this);
                        downloadingItems = true;
                        genresPresent = false;
                        mainListPresent = true;
                    } else {
                        Toast.makeText(getContext(),R.string.message_no_connection,Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        listBrowserMain = rootView.findViewById(R.id.big_archive_fragment_main_listView);
        listBrowserMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView <?> parent, View view, int position, long id ) {
                // A playable item is played, anything else opens the next level
                if (genres.get(selectedGenrePosition).genreItems.get(position).type == Constants.ARCHIVE_ITEM_TYPE_PLAYABLE) {
                    // findChannelById returns null when no TV channel has this id; shouldPlay then
                    // reads fields of genreItemChannel.
                    genreItemChannel = findChannelById(genres.get(selectedGenrePosition).genreItems.get(position).channel_id);
                    if (getActivity() != null) {
                        // The panel slides in before the limit check, so it shows either the
                        // stream or the limit message with its action button.
                        animatePlayer(true, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                        if (shouldPlay()) {
                            hideActionLayout();
                            // The action layout is hidden first so that an earlier limit or
                            // sign-in prompt does not cover the new stream.
                            ArchiveNetworking.getContentArchive(genres.get(selectedGenrePosition).genreItems.get(position), BigArchiveFragment.this);
                        } else {
                            bgImageView.setVisibility(View.VISIBLE);
                            // When playback is refused, the background image covers the player and
                            // the limit text shows the full limit with a sign-in or package
                            // button.
                            limitMessage(LIMIT_MESSAGE_SHOW, true);
                        }
                    }
                } else {
                    // A non-playable item opens its series list: its position is remembered and
                    // the first page of seasons is requested.
                    selectedSeriesPosition = position;
                    ArchiveNetworking.getContentForSeries(0,BigArchiveFragment.this);
                    downloadingItems = true;
                    mainListPresent = false;
                    seriesListPresent = true;
                }

            }
        });
        listBrowserSeries = rootView.findViewById(R.id.big_archive_fragment_series_listView);
        listBrowserSeries.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView <?> parent, View view, int position, long id ) {
                // The position is stored first because both branches read the selected season
                // through it.
                selectedSeasonPosition = position;
                if (genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition).type == Constants.ARCHIVE_ITEM_TYPE_PLAYABLE) {
                    genreItemChannel = findChannelById(genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition).channel_id);
                    if (getActivity() != null) {
                        animatePlayer(true, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                        if (shouldPlay()) {
                            hideActionLayout();
                            ArchiveNetworking.getContentArchive(genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition), BigArchiveFragment.this);
                        } else {
                            bgImageView.setVisibility(View.VISIBLE);
                            limitMessage(LIMIT_MESSAGE_SHOW, true);
                        }
                    }
                } else {
                    // A non-playable season opens its programme list from offset 0 and moves the
                    // navigation flags down one level.
                    ArchiveNetworking.getContentForSeason(0,BigArchiveFragment.this);
                    downloadingItems = true;
                    seriesListPresent = false;
                    seasonListPresent = true;
                }
            }
        });
        listBrowserSeasons = rootView.findViewById(R.id.big_archive_fragment_season_listView);
        listBrowserSeasons.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick( AdapterView <?> parent, View view, int position, long id ) {
                // Programmes are always treated as playable, with no type check at this level.
                genreItemChannel = findChannelById(genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition).programmes.get(position).channel_id);
                if (getActivity() != null) {
                    animatePlayer(true, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                    if (shouldPlay()) {
                        hideActionLayout();
                        ArchiveNetworking.getContentArchive(genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition).programmes.get(position), BigArchiveFragment.this);
                    } else {
                        bgImageView.setVisibility(View.VISIBLE);
                        limitMessage(LIMIT_MESSAGE_SHOW, true);
                    }
                }
            }
        });

        // All three lists start one screen width to the right, moved in 1 ms, so they can later
        // slide in horizontally.
        animateListRight(listBrowserMain, true, 1);
        animateListRight(listBrowserSeries, true, 1);
        animateListRight(listBrowserSeasons, true, 1);

        // Hides the player panel straight away with a 1 ms animation until an item is chosen.
        animatePlayer(false, 1);

        // Genres are requested only once per fragment instance; on a recreated view the saved
        // adapter is attached again and the grid becomes clickable.
        if (genres == null) {
            ArchiveNetworking.getGenres(this);
        } else {
            genreGridView.setAdapter(genreGridAdapter);
            genresPresent = true;
        }

        // One listener serves all player controls and the action button, switching on the view id;
        // most branches call showControls first so the controls stay visible for another 4
        // seconds.
        onClickListener = new View.OnClickListener() {
            @Override
            public void onClick( View v )  {
                switch (v.getId()) {
                    case R.id.play_pause_button:
                        showControls();
                        // Pausing stops the progress updates and the viewing timer (in
                        // pausePlayer); resuming posts the progress update again.
                        if(isVideoPlaying) {
                            if (!isPaused) {
                                isPaused = true;
                                pausePlayer();
                                playPauseButton.setImageResource(R.drawable.ic_play_arrow);
                                handler.removeCallbacks(updateProgress);
                            } else {
                                isPaused = false;
                                startPlayer();
                                playPauseButton.setImageResource(R.drawable.ic_pause);
                                handler.post(updateProgress);
                            }
                        }
                        break;
                    case R.id.fullscreen_button:
                        showControls();
                        // A manual toggle turns off sensor-driven switching until the device's
                        // physical orientation matches the chosen mode.
                        enableChangeOrientation = false;
                        if (isTvFullscreen) {
                            setPortraitWatch();
                        } else {
                            setLandscapeWatch();
                        }
                        break;
                    case R.id.language_button:
                        showControls();
                        if (isVideoPlaying) {
                            changeLanguage();
                        }
                        break;
                    case R.id.aspect_ratio_button:
                        showControls();
                        if (isVideoPlaying) {
                            changeAspectRatio();
                        }
                        break;
                    case R.id.tv_layout:
                        // If the controls are showing, the delayed hide is cancelled and run at
                        // once; otherwise they are shown and a new hide is scheduled.
                        if (isControlsShow) {
                            handler.removeCallbacks(hideControls);
                            handler.post(hideControls);
                        } else {
                            showControls();
                        }
                        break;
                    case R.id.action_button:
                        // The limit text is hidden and the archive is unwound to the genre grid
                        // before leaving fullscreen and opening sign-in or packages.
                        limitMessage(false,false);
                        Button actionButton = (Button) v;
                        if (getActivity() != null) {
                            ((MainActivity) getActivity()).setBackButtonInActionBar(false);
                        }
                        resetArchive();
                        if (isTvFullscreen) {
                            setPortraitWatch();
                        }
                        // The branch depends on the button text that showActionLayout set: the
                        // sign-in text opens the intro screen, and anything else opens packages
                        // for the current channel.
                        if (getString(R.string.sign_in_sign_up).equals(actionButton.getText().toString())) {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).showIntroScreen();
                            }
                        } else {
                            if (getActivity() != null) {
                                ((MainActivity) getActivity()).hideMessage();
                                ((MainActivity) getActivity()).showPackages(genreItemChannel.content_id);
                            }
                        }
                }
            }
        };

        seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
                // During a drag the label previews the wall-clock time at the thumb, as
                // fromPlayDate plus the progress in milliseconds.
                if (trackingTouch) {
                    Date playDate = new Date(fromPlayDate.getTime() + seekBar.getProgress());
                    actualStartTextView.setText(outputFormat.format(playDate));
                }
            }

            @Override
            public void onStartTrackingTouch( SeekBar seekBar ) {
                // While dragging, counting of viewing time stops and is saved, and the periodic
                // progress update and the auto-hide are cancelled so they don't move the thumb or
                // hide the bar.
                if (player.getPlayWhenReady()) {
                    setTimer(STOP_TIMER);
                }
                handler.removeCallbacks(updateProgress);
                handler.removeCallbacks(hideControls);
                trackingTouch = true;
            }

            @Override
            public void onStopTrackingTouch( SeekBar seekBar ) {
                // Seek bar units are milliseconds because the READY handler sets its maximum to
                // the player duration, so progress passes straight to seekTo.
                player.seekTo(seekBar.getProgress());
                showControls();
                trackingTouch = false;
            }
        };
        seekBar = rootView.findViewById(R.id.live_tv_progressBar);

        channelNameTextView = rootView.findViewById(R.id.programme_name_textView);
        actualProgrammeTextView = rootView.findViewById(R.id.actual_textView);
        actualStartTextView = rootView.findViewById(R.id.program_start_textView);
        actualEndTextView = rootView.findViewById(R.id.program_end_textView);
        qualityTextView = rootView.findViewById(R.id.quality_textView);
        playPauseButton = rootView.findViewById(R.id.play_pause_button);
        fullScreenButton = rootView.findViewById(R.id.fullscreen_button);
        ImageButton languageButton = rootView.findViewById(R.id.language_button);
        ImageButton aspectRatioButton = rootView.findViewById(R.id.aspect_ratio_button);
        playPauseButton.setOnClickListener(onClickListener);
        fullScreenButton.setOnClickListener(onClickListener);
        languageButton.setOnClickListener(onClickListener);
        aspectRatioButton.setOnClickListener(onClickListener);

        audioTrackTextView = rootView.findViewById(R.id.audio_track_textView);

        videoProgressBar = rootView.findViewById(R.id.progressBar);

        // The panel is sized to 16:9 of the screen width with integer division: a width of 1080
        // gives 1080 / 16 = 67, times 9 = 603 pixels high.
        if (getActivity() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            ViewGroup.LayoutParams params = playerLayout.getLayoutParams();
            params.height = width / 16 * 9;
            params.width = width;
            playerLayout.setLayoutParams(params);
        }

        playerLayout.setOnClickListener(onClickListener);

        // The defaults are read after the resize above, so leaving fullscreen restores the 16:9
        // size.
        ViewGroup.LayoutParams params = playerLayout.getLayoutParams();
        defaultPlayerWidth = params.width;
        defaultPlayerHeight = params.height;

        // Switches between portrait and fullscreen landscape by device angle; after a manual
        // toggle it waits until the angle matches the current mode before acting again.
        orientationEventListener = new OrientationEventListener(getContext(),SensorManager.SENSOR_DELAY_UI) {
            @Override
            public void onOrientationChanged( int orientation ) {
                if (!enableChangeOrientation) {
                    if (isLandscape(orientation) && isTvFullscreen) {
                        enableChangeOrientation = true;
                    }
                    if (isPortrait(orientation) && !isTvFullscreen) {
                        enableChangeOrientation = true;
                    }
                }
                if (enableChangeOrientation) {
                    if (isLandscape(orientation) && !isTvFullscreen) {
                        setLandscapeWatch();
                    }
                    if (isPortrait(orientation) && isTvFullscreen) {
                        setPortraitWatch();
                    }
                }
            }
        };

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // The soft keyboard is kept hidden whenever the fragment comes back.
            getActivity().getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
        }

        // Playback is rebuilt only if a video was playing at pause time and the app did not ask to
        // skip this once; the READY handler then seeks to fromStart.
        if (wasVideoPlay&&(!closeFromApp)) {
            mediaSource = useMediaSource;
            initializePlayer();
        }

        closeFromApp = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The position and source are saved before releasePlayer, which nulls mediaSource and
        // player; releasing also stops and saves the viewing timer.
        wasVideoPlay = isVideoPlaying;
        if (player != null) {
            fromStart = player.getCurrentPosition();
            useMediaSource = mediaSource;
            releasePlayer();
            playPauseButton.setImageResource(R.drawable.ic_play_arrow);
        }
        // Sensor switching stays off until the next READY state enables it, so orientation does
        // not change while nothing plays.
        orientationEventListener.disable();
        limitMessage(false,false);
        if (messageShowed) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).hideMessage();
            }
        }
    }

    /**
     * Slides a view horizontally by the screen width: with fromDefine it goes to x = -width,
     * otherwise it moves left by width from where it is.
     */
    public void animateListLeft(View list, boolean fromDefine, int time) {
        if (getActivity() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            if (fromDefine) {
                list.animate().x(-width).setDuration(time).start();
            } else {
                list.animate().xBy(-width).setDuration(time).start();
            }
        }
    }

    /**
     * Mirror of animateListLeft: with fromDefine the view goes to x = width, fully off the right
     * edge, otherwise it moves right by width.
     */
    public void animateListRight(View list, boolean fromDefine, int time) {
        if (getActivity() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            if (fromDefine) {
                list.animate().x(width).setDuration(time).start();
            } else {
                list.animate().xBy(width).setDuration(time).start();
            }
        }
    }

    /**
     * Shows the panel by moving it to y = 0 and marks playerPresent when the animation ends;
     * hiding moves it up and then sets it GONE and clears playerPresent.
     */
    public void animatePlayer(boolean show, int time) {
        if (getActivity() != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int height = size.y;
            if (show) {
                playerLayout.animate().y(0).setDuration(time).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart( Animator animation ) {
                        playerLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd( Animator animation ) {
                        playerPresent = true;
                    }

                    @Override
                    public void onAnimationCancel( Animator animation ) {

                    }

                    @Override
                    public void onAnimationRepeat( Animator animation ) {

                    }
                }).start();
            } else {
                // Moves up by the screen height minus the genre layout's measured height; for
                // example 1920 and 600 move the panel up 1320 pixels.
                playerLayout.animate().yBy((height - genreLayout.getMeasuredHeight()) * -1).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart( Animator animation ) {

                    }

                    @Override
                    public void onAnimationEnd( Animator animation ) {
                        playerLayout.setVisibility(View.GONE);
                        playerPresent = false;
                    }

                    @Override
                    public void onAnimationCancel( Animator animation ) {

                    }

                    @Override
                    public void onAnimationRepeat( Animator animation ) {

                    }
                }).setDuration(time).start();
            }
        }
    }

    /**
     * Drops the loaded items of the selected genre, removes the paging listener so nothing loads
     * during the reset, and clears the complete flag and search text so the next visit starts from
     * offset 0.
     */
    public void resetSelectedGenre() {
        if (genres != null) {
            genres.get(selectedGenrePosition).genreItems = null;
            listBrowserMain.setOnScrollListener(null);
            genres.get(selectedGenrePosition).hasAllItems = false;
            searchString = null;
        }
    }

    /**
     * Same reset one level down: drops the selected item's seasons; it needs genres, genreItems
     * and selectedSeriesPosition to be valid.
     */
    public void resetSelectedSeries() {
        genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons = null;
        listBrowserSeries.setOnScrollListener(null);
        genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).hasAllSeasons = false;
    }

    /**
     * Drops the programmes of the selected season and its complete flag so that its next visit
     * pages again from the start.
     */
    public void resetSelectedProgrammes() {
        genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition).programmes = null;
        listBrowserSeasons.setOnScrollListener(null);
        genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition).hasAllProgrammes = false;
    }

    /**
     * Shows the controls only when shouldPlay allows; that call also reloads elapsedTime and may
     * insert a limit record, so it is not a pure check.
     */
    public void showControls() {
        if (shouldPlay()) {
            isControlsShow = true;
            // alphaBy adds 1 to the current alpha instead of setting it, so from 0 it fades in to
            // fully opaque.
            controlsLayout.animate().alphaBy(1).setDuration(250);
            infoLayout.animate().alphaBy(1).setDuration(250)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {
                            controlsLayout.setVisibility(View.VISIBLE);
                            infoLayout.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
            handler.removeCallbacks(hideControls);
            // Any pending hide is removed before a new one is posted 4000 ms later, so repeated
            // taps keep only one pending hide.
            handler.postDelayed(hideControls, 4000);
        }
    }

    /**
     * Fades the controls, info and both indicator texts to 0 and makes them INVISIBLE at the end,
     * so their space stays reserved while they can't be seen.
     */
    private Runnable hideControls = new Runnable() {
        @Override
        public void run() {
            isControlsShow = false;
            controlsLayout.animate().alpha(0).setDuration(250);
            audioTrackTextView.animate().alpha(0).setDuration(250);
            qualityTextView.animate().alpha(0).setDuration(250);
            infoLayout.animate().alpha(0).setDuration(250)
                    .setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animator animation) {
                            controlsLayout.setVisibility(View.INVISIBLE);
                            infoLayout.setVisibility(View.INVISIBLE);
                            audioTrackTextView.setVisibility(View.INVISIBLE);
                        }

                        @Override
                        public void onAnimationCancel(Animator animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animation) {

                        }
                    });
        }
    };

    /**
     * Repeats every 500 ms until removed, moving the seek bar to the player position and showing
     * the matching wall-clock time; it reads player, so it must be removed before the player is
     * released.
     */
    private Runnable updateProgress = new Runnable() {
        @Override
        public void run() {

            seekBar.setProgress((int) player.getCurrentPosition());
            Date updateTime = new Date(fromPlayDate.getTime() + player.getCurrentPosition());
            actualStartTextView.setText(outputFormat.format(updateTime));
            handler.postDelayed(this, 500);
        }
    };

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener;

    /**
     * Requests the next page when the first visible row is within 8 of the end; for example with
     * 40 items loaded, row 33 triggers a request with offset 40.
     */
    public AbsListView.OnScrollListener mainScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged( AbsListView view, int scrollState ) {

        }

        @Override
        public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
            // Paging stops once the genre reports all items, and downloadingItems blocks a second
            // request while one is pending.
            if ((firstVisibleItem > (totalItemCount - 8))&&(!downloadingItems)&&(!genres.get(selectedGenrePosition).hasAllItems)) {
                ArchiveNetworking.getContentByGenre(genres.get(selectedGenrePosition).genreItems.size(), BigArchiveFragment.this);
                downloadingItems = true;
            }
        }
    };

    public AbsListView.OnScrollListener seriesScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged( AbsListView view, int scrollState ) {

        }

        @Override
        public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
            // Same paging rule for seasons, using the count already loaded as the offset.
            if ((firstVisibleItem > (totalItemCount - 8))&&(!downloadingItems)&&(!genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).hasAllSeasons)) {
                ArchiveNetworking.getContentForSeries(genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.size(), BigArchiveFragment.this);
                downloadingItems = true;
            }
        }
    };

    public AbsListView.OnScrollListener seasonScrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged( AbsListView view, int scrollState ) {

        }

        @Override
        public void onScroll( AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount ) {
            // Same paging rule for programmes of the selected season.
            if ((firstVisibleItem > (totalItemCount - 8))&&(!downloadingItems)&&(!genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition).hasAllProgrammes)) {
                ArchiveNetworking.getContentForSeason(genres.get(selectedGenrePosition).genreItems.get(selectedSeriesPosition).seasons.get(selectedSeasonPosition).programmes.size(), BigArchiveFragment.this);
                downloadingItems = true;
            }
        }
    };

    /**
     * Hides the system bars, locks landscape orientation driven by the sensor, hides the action
     * bar and drawer, and stretches the panel to fill the screen.
     */
    public void setLandscapeWatch() {
        if (getActivity() != null) {
            int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
            // From API 19 the immersive sticky flag is added, so the hidden bars come back only
            // briefly after a swipe.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                getActivity().getWindow().getDecorView().setSystemUiVisibility(flags);
            } else {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(flags);
            }
        }
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        ((MainActivity) getActivity()).hideActionBar();
        ((MainActivity) getActivity()).lockDrawer(true);
        isTvFullscreen = true;
        ViewGroup.LayoutParams params = playerLayout.getLayoutParams();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        playerLayout.setLayoutParams(params);

        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        fullScreenButton.setImageResource(R.drawable.ic_fullscreen_exit_black);
    }

    /**
     * Reverses setLandscapeWatch when an activity is attached: clears the UI flags, requests
     * sensor portrait, shows the action bar and unlocks the drawer.
     */
    public void setPortraitWatch() {
        if (getActivity() != null) {
            getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ((MainActivity) getActivity()).showActionBar();
            ((MainActivity) getActivity()).lockDrawer(false);
            isTvFullscreen = false;
            ViewGroup.LayoutParams params = playerLayout.getLayoutParams();
            params.height = defaultPlayerHeight;
            params.width = defaultPlayerWidth;
            playerLayout.setLayoutParams(params);
            fullScreenButton.setImageResource(R.drawable.ic_fullscreen_black);
        }
    }

    /**
     * Angles from 70 up to 289 degrees count as landscape; the listener's unknown value of -1
     * matches neither this nor portrait, so no switch happens.
     */
    private boolean isLandscape(int angle) {
        return (angle >= 70 && angle < 180) || (angle >= 180 && angle < 290);
    }

    /**
     * Angles from 340 to 360 and from 0 to 19 degrees count as portrait; angles in between match
     * neither test, which gives a dead band.
     */
    private boolean isPortrait(int angle) {
        return (angle >= 340 && angle <= 360) || (angle >= 0 && angle < 20);
    }

    /**
     * Cycles the audio track: it finds the first renderer that has tracks and is of audio type,
     * flattens its groups into (group, track) pairs, moves to the next pair and sets it as a
     * selection override.
     */
    public void changeLanguage() {
        MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
        int rendererIndex = C.INDEX_UNSET;
        if (mappedTrackInfo != null) {
            for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                if (mappedTrackInfo.getTrackGroups(i).length != 0 &&
                        player.getRendererType(i) == C.TRACK_TYPE_AUDIO) {
                    rendererIndex = i;
                    break;
                }
            }
        }

        // Flattening example: groups of 2 and 1 tracks give pairs (0,0), (0,1), (1,0) and a count
        // of 3.
        List <Pair <Integer, Integer>> trackInfoList = new ArrayList <>();

        int trackCount = 0;

        if (rendererIndex != C.INDEX_UNSET) {
            mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            TrackGroupArray trackGroups = mappedTrackInfo.getTrackGroups(rendererIndex);
            for (int i = 0; i < trackGroups.length; i++) {
                TrackGroup trackGroup = trackGroups.get(i);
                for (int j = 0; j < trackGroup.length; j++) {
                    trackCount++;
                    trackInfoList.add(Pair.create(i, j));
                }
            }
        }


        String trackState;

        // One track shows 1/1 without changing anything; with no audio renderer the text shows
        // 0/0.
        if (trackCount > 0) {
            if (trackCount == 1) {
                trackState = "1/1";
            } else {
                // With 3 tracks the index goes 0 to 1 to 2 and back to 0, so the first press from
                // the start shows 2/3.
                if ((selectedAudioTrack + 1) < trackCount) {
                    selectedAudioTrack += 1;
                } else {
                    selectedAudioTrack = 0;
                }
                // The override is built on the selector's current parameters, so other settings
                // are kept, and releasePlayer later saves it for the next player.
                DefaultTrackSelector.SelectionOverride audioTrack = new DefaultTrackSelector.SelectionOverride(trackInfoList.get(selectedAudioTrack).first, trackInfoList.get(selectedAudioTrack).second);
                DefaultTrackSelector.ParametersBuilder paramBuilder = trackSelector.buildUponParameters();
                paramBuilder.setSelectionOverride(rendererIndex, mappedTrackInfo.getTrackGroups(rendererIndex), audioTrack);
                trackSelector.setParameters(paramBuilder);
                trackState = (selectedAudioTrack + 1) + "/" + trackCount;
            }
        } else {
            trackState = "0/0";
        }
        // The track text fades in here; hideControls fades it out with the rest of the controls.
        audioTrackTextView.setText(trackState);
        audioTrackTextView.animate().alphaBy(1).setDuration(250).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart( Animator animation ) {
                audioTrackTextView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd( Animator animation ) {

            }

            @Override
            public void onAnimationCancel( Animator animation ) {

            }

            @Override
            public void onAnimationRepeat( Animator animation ) {

            }
        });
    }

    /**
     * Steps aspectRatio through 0 to 4 and wraps; it starts at 0, so the first press selects fill.
     * Each step sets a PlayerView resize mode and shows its label.
     */
    public void changeAspectRatio() {
        String aspectText = null;
        if (aspectRatio < 4) {
            aspectRatio += 1;
        } else {
            aspectRatio = 0;
        }
        switch (aspectRatio) {
            case Constants.ASPECT_RATIO_ORIGINAL:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIT);
                aspectText = getString(R.string.original);
                break;
            case Constants.ASPECT_RATIO_FULLSCREEN:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FILL);
                aspectText = getString(R.string.fullscreen);
                break;
            case Constants.ASPECT_RATIO_ZOOM:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
                aspectText = getString(R.string.zoom);
                break;
            case Constants.ASPECT_RATIO_16_9:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_WIDTH);
                aspectText = getString(R.string.ratio_16_9);
                break;
            case Constants.ASPECT_RATIO_4_3:
                playerView.setResizeMode(AspectRatioFrameLayout.RESIZE_MODE_FIXED_HEIGHT);
                aspectText = getString(R.string.ratio_4_3);
                break;
        }
        qualityTextView.setText(aspectText);
        qualityTextView.animate().alphaBy(1).setDuration(250).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart( Animator animation ) {
                qualityTextView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd( Animator animation ) {

            }

            @Override
            public void onAnimationCancel( Animator animation ) {

            }

            @Override
            public void onAnimationRepeat( Animator animation ) {

            }
        });
    }

    /**
     * Decides playback for genreItemChannel after loading today's watched time. A negative limit
     * means no limit; for a limit of 600 seconds, 599999 ms watched gives 599 and plays, while
     * 600000 ms gives 600 and does not.
     */
    public boolean shouldPlay() {
        prepareChannelLimit(genreItemChannel.content_id);
        // Anonymous users never get adult channels; signed-in users have no limit on channels that
        // are not promo.
        if (isAnonymous) {
            if (genreItemChannel.adult) {
                return false;
            }
            return ((genreItemChannel.limit < 0) || (elapsedTime / 1000) < genreItemChannel.limit);
        } else {
            if (!genreItemChannel.isPromo) {
                return true;
            }
            return ((genreItemChannel.limit < 0) || (elapsedTime / 1000) < genreItemChannel.limit);
        }
    }

    /**
     * Loads elapsedTime from the activity's limit record for this channel and mode, or inserts a
     * new record when none exists; without an activity elapsedTime is left unchanged.
     */
    public void prepareChannelLimit(String channelId) {
        if (getActivity() != null) {
            if (((MainActivity)getActivity()).limitList.findLimitByChannelIdAndPromo(channelId, promo) != null) {
                ChannelLimit limit = ((MainActivity) getActivity()).limitList.findLimitByChannelIdAndPromo(channelId, promo);
                Date limitDate = new Date(limit.date);
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                int dayOfYear = calendar.get(Calendar.DAY_OF_YEAR);
                calendar.setTime(limitDate);
                // The saved time counts only when the record is from today: a later year or a
                // later day of the year than the record's date sets elapsedTime back to 0.
                if ((year > calendar.get(Calendar.YEAR)) || (dayOfYear > calendar.get(Calendar.DAY_OF_YEAR))) {
                    elapsedTime = 0;
                } else {
                    elapsedTime = limit.elapsedTime;
                }
            } else {
                addLimit();
            }
        }
    }

    /**
     * Creates a zero-time record for genreItemChannel, the channel shouldPlay passes to
     * prepareChannelLimit, and stores it through the content provider.
     */
    public void addLimit() {
        ChannelLimit limit = new ChannelLimit();
        limit.channelId = genreItemChannel.content_id;
        limit.date = Calendar.getInstance().getTimeInMillis();
        limit.elapsedTime = 0;
        limit.promo = promo;
        if (getContext() != null && getActivity() != null) {
            Uri uri = getContext().getContentResolver().insert(QuavebexContentProvider.CONTENT_URI_LIMIT, limit.getContentValues());
            if (uri != null) {
                // The provider's returned URI ends in the new row id, which updateLimit later adds
                // to the URI; if the insert returns null the record is not kept in memory either.
                limit.id = Long.valueOf(uri.getLastPathSegment());
                ((MainActivity) getActivity()).limitList.limits.add(limit);
            }
        }
    }

    /**
     * Writes elapsedTime and the current time to the in-memory record and then to its provider
     * row; it expects a record to exist, as prepareChannelLimit ensures.
     */
    public void updateLimit() {
        if (getActivity() != null) {
            ChannelLimit limit = ((MainActivity) getActivity()).limitList.findLimitByChannelIdAndPromo(genreItemChannel.content_id, promo);
            limit.date = Calendar.getInstance().getTimeInMillis();
            limit.elapsedTime = elapsedTime;
            if (getContext() != null) {
                Uri uri = Uri.parse(QuavebexContentProvider.CONTENT_URI_LIMIT + "/" + limit.id);
                getContext().getContentResolver().update(uri, limit.getContentValues(), null, null);
            }
        }
    }

    public void setTimer(boolean start) {
        if (start) {
            startTimer();
        } else {
            stopTimer();
        }
    }

    /**
     * Counting runs, as in the live player, for anonymous users and on promo channels when the
     * channel has a limit; it shows the limit text and ticks once a second through the timer. A
     * READY state after rebuffering finds it running (startTime set) and starts nothing.
     */
    public void startTimer() {
        if ((isAnonymous || genreItemChannel.isPromo) && (genreItemChannel.limit >= 0) && (startTime == 0)) {
            limitMessage(true, false);
            startTime = System.currentTimeMillis();
            handler.post(timer);
        }
    }

    private Runnable timer = new Runnable() {
        @Override
        public void run() {
            // Watched seconds are the saved milliseconds plus the time since the start, divided by
            // 1000: 295000 ms saved plus 7000 ms running gives 302 seconds.
            long actualElapsedTime = (elapsedTime + (System.currentTimeMillis() - startTime)) / 1000;
            if (getActivity() != null) {
                ((MainActivity) getActivity()).limitTextView.setText(getRemainSeconds(actualElapsedTime));
            }
            // Playback stops only once the watched seconds pass the limit, so a limit of 300 stops
            // at 301; otherwise the timer posts itself again one second later.
            if (genreItemChannel.limit < actualElapsedTime) {
                stopPlayAfterLimit();
                updateLimit();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Adds the running time to elapsedTime and saves it; the startTime check means stopping when
     * nothing runs saves nothing.
     */
    public void stopTimer() {
        if ((isAnonymous || genreItemChannel.isPromo) && (genreItemChannel.limit >= 0) && (startTime != 0)) {
            elapsedTime += (System.currentTimeMillis() - startTime);
            startTime = 0;
            handler.removeCallbacks(timer);
            updateLimit();
        }
    }

    /**
     * Linear search of the activity's TV channel list by content id; returns null when nothing
     * matches.
     */
    public Channel findChannelById(String channelId) {
        for (int i = 0; i < MainActivity.channelsTv.size(); i++) {
            if (channelId.equals(MainActivity.channelsTv.get(i).content_id)) {
                return MainActivity.channelsTv.get(i);
            }
        }
        return null;
    }

    /**
     * Remaining seconds are the limit minus the watched seconds, prefixed by an anonymous or
     * signed-in label; secToTime shows a negative remainder as zero.
     */
    public String getRemainSeconds(long actualElapsedTime) {
        long removeSeconds = genreItemChannel.limit - actualElapsedTime;
        String textRemain;
        if (isAnonymous) {
            textRemain = getString(R.string.limit_text_anonymous);
        } else {
            textRemain = getString(R.string.limit_text_user);
        }
        return textRemain+" "+secToTime(removeSeconds);
    }

    /**
     * Formats seconds as m:ss with two-digit minutes, or h:mm:ss from one hour up: 125 gives 02:05
     * and 3725 gives 1:02:05.
     */
    public String secToTime(long sec){
        if(sec<0){
            sec = 0;
        }
        long seconds = sec % 60;
        long minutes = sec / 60;
        if (minutes >= 60) {
            minutes = minutes % 60;
        }
        long hours = sec / 3600;
        String secondsTxt = seconds<10 ? "0"+seconds : ""+seconds;
        String minutesTxt = minutes<10 ? "0"+minutes : ""+minutes;
        if(hours==0){
            return minutesTxt+":"+secondsTxt;
        }else{
            return hours+":"+minutesTxt+":"+secondsTxt;
        }
    }

    /**
     * Releasing the player also stops the timer; the background image then covers the panel and
     * the sign-in or package action appears depending on the user mode.
     */
    public void stopPlayAfterLimit() {
        releasePlayer();
        bgImageView.setVisibility(View.VISIBLE);
        playPauseButton.setImageResource(R.drawable.ic_play_arrow);
        isVideoPlaying = false;
        if (isAnonymous) {
            showActionLayout(ACTION_SIGN_IN);
        } else {
            showActionLayout(ACTION_PACKAGE);
        }
    }

    /**
     * Shows or hides the activity's limit text; with updateText it shows the full limit and an
     * action, sign-in for adult channels or anonymous users, otherwise buy-package.
     */
    public void limitMessage(boolean show, boolean updateText) {
        if (getActivity() != null) {
            if (show) {
                ((MainActivity) getActivity()).limitTextView.setVisibility(View.VISIBLE);
            } else {
                ((MainActivity) getActivity()).limitTextView.setVisibility(View.GONE);
            }
            if (updateText) {
                ((MainActivity) getActivity()).limitTextView.setText(getRemainSeconds(genreItemChannel.limit));
                if (genreItemChannel.adult || isAnonymous) {
                    showActionLayout(ACTION_SIGN_IN);
                } else {
                    showActionLayout(ACTION_PACKAGE);
                }
            }
        }
    }

    /**
     * The listener is attached every time the layout is shown, and the loading spinner is hidden
     * so it does not sit over the action.
     */
    public void showActionLayout( boolean buyPackage ) {
        rootView.findViewById(R.id.action_layout).setVisibility(View.VISIBLE);
        Button actionButton = rootView.findViewById(R.id.action_button);
        ImageView actionImageView = rootView.findViewById(R.id.action_imageView);
        actionButton.setOnClickListener(onClickListener);
        if (buyPackage) {
            actionButton.setText(R.string.buy_package);
            actionImageView.setImageResource(R.drawable.ic_package_player);
        } else {
            actionButton.setText(R.string.sign_in_sign_up);
            actionImageView.setImageResource(R.drawable.ic_login);
        }
        videoProgressBar.setVisibility(View.GONE);
    }

    public void hideActionLayout() {
        rootView.findViewById(R.id.action_layout).setVisibility(View.GONE);
    }

    /**
     * Unwinds from the deepest open level: leaving seasons marks series open so the next block
     * resets the series too, and the selected genre is always reset.
     */
    public void resetArchive() {
        if (playerPresent) {
            releasePlayer();
            playerPresent = false;
        }
        if (seasonListPresent) {
            seriesListPresent = true;
            seasonListPresent = false;
            resetSelectedProgrammes();
        }
        if (seriesListPresent) {
            seriesListPresent = false;
            resetSelectedSeries();
        }
            mainListPresent = false;
            resetSelectedGenre();
    }

    @Override
    public void preparePlayback() {
        initializePlayer();
    }


    /**
     * Returns null when no context is attached; buildMediaSource passes the stored factory to the
     * source factories.
     */
    public DefaultDataSourceFactory buildDataSourceFactory() {
        if (getContext() != null) {
            return new DefaultDataSourceFactory(getContext(), userAgent);
        }
        return null;
    }

    /**
     * Builds the player only when none exists: the track selector comes first because the player
     * is built with it. Then it always prepares whatever mediaSource holds, so a second call only
     * prepares again.
     */
    public void initializePlayer() {
        if (player == null) {

            // Adaptive selection picks the track of a group that the measured bandwidth allows.
            TrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
            DefaultRenderersFactory defaultRenderersFactory = new DefaultRenderersFactory(getContext(),
                    DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER);
            trackSelector = new DefaultTrackSelector(trackSelectionFactory);
            trackSelector.setParameters(trackSelectorParameters);
            lastSeenTrackGroupArray = null;

            player = ExoPlayerFactory.newSimpleInstance(defaultRenderersFactory,trackSelector);
            player.addListener(new PlayerEventListener());
            player.setPlayWhenReady(startAutoPlay);
            player.addAnalyticsListener(new EventLogger(trackSelector));
            playerView.setPlayer(player);
            playerView.setPlaybackPreparer(this);
        }

        // mediaSource has to be set before this call; after releasePlayer it is null until someone
        // assigns it again.
        player.prepare(mediaSource);
    }

    /**
     * The timer is stopped while the player still exists, because setTimer's check reads its
     * playWhenReady; the parameters and autoplay flag are saved before release so the next player
     * reuses them.
     */
    public void releasePlayer() {
        handler.removeCallbacks(updateProgress);
        if (player != null) {
            if (player.getPlayWhenReady()) {
                setTimer(STOP_TIMER);
            }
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
     * Chooses the source type from the URI or override extension: HLS and plain progressive media
     * are supported, and any other type throws IllegalStateException.
     */
    public MediaSource buildMediaSource(Uri uri, @Nullable String overrideExtension) {
        @C.ContentType int type = Util.inferContentType(uri, overrideExtension);
        switch (type) {
            case C.TYPE_HLS:
                return new HlsMediaSource.Factory(mediaDataSourceFactory)
                        .setPlaylistParser(new HlsPlaylistParser())
                        .createMediaSource(uri);
            case C.TYPE_OTHER:
                return new ExtractorMediaSource.Factory(mediaDataSourceFactory)
                        .createMediaSource(uri);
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

    /**
     * Keeps the selector's parameters, including audio overrides, so initializePlayer can apply
     * them to the next player.
     */
    private void updateTrackSelectorParameters() {
        if (trackSelector != null) {
            trackSelectorParameters = trackSelector.getParameters();
        }
    }

    /**
     * Remembers whether the player was set to play, so the next player starts in the same play or
     * pause state.
     */
    private void updateStartPosition() {
        if (player != null) {
            startAutoPlay = player.getPlayWhenReady();
        }
    }

    private void clearStartPosition() {
        startAutoPlay = true;
    }

    /**
     * Turns player states into UI: spinner while buffering, controls and progress when ready, a
     * message when idle.
     */
    private class PlayerEventListener extends Player.DefaultEventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState)  {
            switch (playbackState) {
                case  Player.STATE_BUFFERING:
                    videoProgressBar.setVisibility(View.VISIBLE);
                    bgImageView.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        ((MainActivity)getActivity()).hideMessage();
                    }
                    break;
                // READY is where playback UI starts: seek to a saved position if asked, set the
                // seek range, start progress updates and sensor switching, keep the screen on and
                // start the timer when playing.
                case Player.STATE_READY:
                    if (getActivity() != null) {
                        ((MainActivity)getActivity()).hideMessage();
                    }
                    videoProgressBar.setVisibility(View.GONE);
                    if (playWhenReady) {
                        playPauseButton.setImageResource(R.drawable.ic_pause);
                    } else {
                        playPauseButton.setImageResource(R.drawable.ic_play_arrow);
                    }
                    isVideoPlaying = true;
                    // The saved position is applied only once, with each flag cleared after its
                    // seek, so later READY states after user seeks do not jump back.
                    if (firstStart) {
                        player.seekTo(fromStart);
                        firstStart = false;
                    }
                    if (wasVideoPlay) {
                        player.seekTo(fromStart);
                        wasVideoPlay = false;
                    }
                    // Duration is in milliseconds and is cast to int, matching the seek bar units
                    // used by updateProgress and the seek listener.
                    seekBar.setMax((int) player.getDuration());
                    seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                    handler.post(updateProgress);
                    orientationEventListener.enable();
                    getActivity().getWindow().addFlags( WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // READY is also reported after playWhenReady changes, so resuming from pause
                    // restarts the timer here; after rebuffering it is still running.
                    if (playWhenReady) {
                        setTimer(START_TIMER);
                    }
                    break;
                // An idle state shows a not-playable message in the activity and flags it so
                // onPause hides it.
                case  Player.STATE_IDLE:
                    playPauseButton.setImageResource(R.drawable.ic_play_arrow);
                    videoProgressBar.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        ((MainActivity) getActivity()).showMessage(getString(R.string.message_not_play));
                    }
                    messageShowed = true;
                    break;
                case  Player.STATE_ENDED:
                    playPauseButton.setImageResource(R.drawable.ic_play_arrow);
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason ) {
            if (player.getPlaybackError() != null) {
                updateStartPosition();
            }
        }

        /**
         * A behind-live-window error resets autoplay and calls initializePlayer, which prepares
         * the same source again on the existing player; other errors only save the play state.
         */
        @Override
        public void onPlayerError(ExoPlaybackException e )  {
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
            // Compares by reference so each new track array is checked once for unsupported video
            // or audio.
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
     * Picks a message for PlayerView errors: renderer decoder failures get specific texts, and
     * everything else gets the generic one.
     */
    private class PlayerErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException> {

        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            String errorString = getString(R.string.error_generic);
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    // A null decoder name means no decoder was created: the cause tells a failed
                    // decoder query from a missing secure decoder or no decoder at all.
                    if (decoderInitializationException.decoderName == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString = getString(R.string.error_no_secure_decoder);
                        } else {
                            errorString = getString(R.string.error_no_decoder);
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
     * Walks the source exception's cause chain and returns true if any link is a
     * BehindLiveWindowException; errors that are not source errors return false at once.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e )  {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null )  {
            if( cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause =  cause.getCause();
        }
        return false;
    }

    /**
     * Stops and saves the viewing timer before pausing; the player must exist.
     */
    public void pausePlayer() {
        setTimer(STOP_TIMER);
        player.setPlayWhenReady(false);
        player.getPlaybackState();
    }

    /**
     * Only sets playWhenReady; the timer restarts from the READY state change that follows.
     */
    public void startPlayer() {
        player.setPlayWhenReady(true);
        player.getPlaybackState();
    }

    /**
     * Shows the empty-data text in place of the genre browser.
     */
    public void setNoData() {
        rootView.findViewById(R.id.no_data_textView).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.genre_include).setVisibility(View.GONE);
    }

    /**
     * Shows or hides the full-screen loading layout used while archive data is requested.
     */
    public void setDataProgress( boolean visible ) {
        if (visible) {
            rootView.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
        }
    }
}
