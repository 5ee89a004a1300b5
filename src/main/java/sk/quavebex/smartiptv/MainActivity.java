/*
 * Hosts the app's screens in one activity. It swaps fragments into the main content area, records
 * the screen shown in the present field, and routes the back button, drawer menu and player
 * orientation from that value. onCreate reads preferences, sets up two image loaders, installs a
 * URL handler for the encrypted-file scheme and adds the channel list fragment. It then either
 * starts network communication or waits in a disconnected state that the connectivity receiver
 * later resumes. Channel lists and adapters are static fields reachable from other classes,
 * reminders and channel limits arrive from two content-provider loaders, and EPG refreshes run as
 * timer tasks keyed by fire time.
 */
package sk.quavebex.smartiptv;

import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.util.LongSparseArray;
import android.support.v4.util.Pair;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import quavebex.sk.apicomunication.io.QuavebexURLStreamHandler;
import quavebex.sk.apicomunication.io.RequestHandler;

import com.nostra13.universalimageloader.cache.disc.impl.LimitedAgeDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.L;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

import sk.quavebex.smartiptv.adapters.ChannelGridAdapter;
import sk.quavebex.smartiptv.adapters.ChannelListAdapter;
import sk.quavebex.smartiptv.contentprovider.QuavebexContentProvider;
import sk.quavebex.smartiptv.data.Account;
import sk.quavebex.smartiptv.data.Channel;
import sk.quavebex.smartiptv.data.ChannelLimit;
import sk.quavebex.smartiptv.data.ChannelLimitList;
import sk.quavebex.smartiptv.data.Constants;
import sk.quavebex.smartiptv.data.Device;
import sk.quavebex.smartiptv.data.Programme;
import sk.quavebex.smartiptv.data.ProgressHandler;
import sk.quavebex.smartiptv.data.Reminder;
import sk.quavebex.smartiptv.data.ReminderList;
import sk.quavebex.smartiptv.data.SnapshotImageLoader;
import sk.quavebex.smartiptv.dialogs.PaymentSuccessfulDialog;
import sk.quavebex.smartiptv.factory.NotificationManagerFactory;
import sk.quavebex.smartiptv.fragments.AboutFragment;
import sk.quavebex.smartiptv.fragments.BigArchiveFragment;
import sk.quavebex.smartiptv.fragments.ChannelFragment;
import sk.quavebex.smartiptv.fragments.EpgDetailFragment;
import sk.quavebex.smartiptv.fragments.FeedbackFragment;
import sk.quavebex.smartiptv.fragments.IPSetupFragment;
import sk.quavebex.smartiptv.fragments.IntroFragment;
import sk.quavebex.smartiptv.fragments.LoginFragment;
import sk.quavebex.smartiptv.fragments.NewProgrammeFragment;
import sk.quavebex.smartiptv.fragments.PackagesFragment;
import sk.quavebex.smartiptv.fragments.ParentalControlFragment;
import sk.quavebex.smartiptv.fragments.PluginFragment;
import sk.quavebex.smartiptv.fragments.ProgrammeFragment;
import sk.quavebex.smartiptv.fragments.RegistrationFragment;
import sk.quavebex.smartiptv.fragments.ReminderFragment;
import sk.quavebex.smartiptv.fragments.SettingsFragment;
import sk.quavebex.smartiptv.fragments.SignInFragment;
import sk.quavebex.smartiptv.fragments.TVFragment;
import sk.quavebex.smartiptv.fragments.VoucherFragment;
import sk.quavebex.smartiptv.fragments.WebViewFragment;
import sk.quavebex.smartiptv.networking.Networking;
import sk.quavebex.smartiptv.networking.Statistics;
import sk.quavebex.smartiptv.networking.TvNetworking;
import sk.quavebex.smartiptv.utils.ChannelUtils;
import sk.quavebex.smartiptv.utils.NetworkUtils;

/**
 * Implements the drawer menu listener, the channel item listener, the TV fragment's completion
 * callback, the voucher callback and the cursor loader callbacks, so fragments and loaders all
 * report back to this one activity instance.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, AdapterView.OnItemClickListener, TVFragment.OnCompleteListener, VoucherFragment.VoucherActivationListener, LoaderManager.LoaderCallbacks<Cursor> {

    // Request handler instance
    public RequestHandler requestHandler;

    // Channels
    public static ArrayList<Channel> channelsTv;
    /**
     * One list per channel mode (TV, radio, camera, own). The lists are static, so they outlive a
     * recreated activity and other classes can read them without a reference to it. onResume
     * treats a non-null channelsTv as the sign that channels have been loaded and only then
     * rebuilds the EPG timers.
     */
    public static ArrayList<Channel> channelsRadio;
    public static ArrayList<Channel> channelsCam;
    public static ArrayList<Channel> channelsOwn;

    /**
     * A second per-mode set of lists, kept beside the plain lists; onCreate calls
     * ChannelUtils.setChannelsOrder with this activity before any channel data is requested.
     */
    public static ArrayList<Channel> channelsTvOrder;
    public static ArrayList<Channel> channelsRadioOrder;
    public static ArrayList<Channel> channelsCamOrder;
    public static ArrayList<Channel> channelsOwnOrder;

    /**
     * Per-mode lists that pair each channel with a Long key, stored alongside the plain and
     * ordered lists.
     */
    public static ArrayList<Pair<Long, Channel>> channelListTv;
    public static ArrayList<Pair<Long, Channel>> channelListRadio;
    public static ArrayList<Pair<Long, Channel>> channelListCam;
    public static ArrayList<Pair<Long, Channel>> channelListOwn;

    /**
     * Static adapters, one list adapter and one grid adapter per mode, shared in the same way as
     * the channel lists above.
     */
    public static ChannelListAdapter tvListAdapter;
    public static ChannelListAdapter radioListAdapter;
    public static ChannelListAdapter camListAdapter;
    public static ChannelListAdapter ownListAdapter;

    public static ChannelGridAdapter tvGridAdapter;
    public static ChannelGridAdapter radioGridAdapter;
    public static ChannelGridAdapter camGridAdapter;
    public static ChannelGridAdapter ownGridAdapter;

    /**
     * Read from a boolean resource in onCreate, so its value follows the resource qualifiers of
     * the device.
     */
    public boolean isTablet;

    /**
     * Static player fullscreen flag. setLandscapeOrientation sets it to true and
     * setPortraitOrientation sets it to false. The orientation listener, the limit banner click
     * handler and onBackPressed all read it.
     */
    public static boolean isTvFullscreen;
    /**
     * When false, sensor readings are ignored until the device reaches the orientation that
     * matches the current fullscreen state. Code in this file only sets it back to true, inside
     * the orientation listener.
     */
    public static boolean enableChangeOrientation = true;
    /**
     * onItemClick(int, int) clears it whenever a non-adult channel is opened. Opening an adult
     * channel leaves the previous value in place.
     */
    public boolean playAdult = false;
    /**
     * Loaded from preferences, defaulting to true when the key has never been saved.
     */
    public boolean activeLock;

    // Listener to detect player orientation
    public OrientationEventListener orientationEventListener;

    /**
     * The device's natural orientation, found once in onCreate. isLandscape and isPortrait use it
     * to read raw sensor degrees, because degree 0 means portrait on a phone but landscape on a
     * device whose natural orientation is landscape.
     */
    private int defaultOrientation;
    
    public int defaultStreamQuality;
    public int defaultAspectRatio;
    
    private SharedPreferences prefs;

    public ChannelFragment channelFragment;
    public TVFragment tvFragment;

    /**
     * setSettings shows the intro on the first call after launch and fetches account info on later
     * calls. onCreate resets it to false.
     */
    public boolean wasShowIntro;

    // Currently displayed screen
    public int present;
    /**
     * Back stack id returned by the commit that added channelFragment.
     * popBackStackImmediate(popId, 0) removes every entry above it but keeps that entry, which is
     * how each path returns to the channel list.
     */
    private int popId = -1;
    /**
     * Id of the commit that showed IntroFragment. Popping to it with flags 0 returns from the
     * registration or sign-in screens to the intro, not to the channel list.
     */
    private int introPopId = -1;

    public ProgressHandler progressHandler;

    public Statistics statistics;

    // Auto rotation threshold
    private final int threshold = 20;

    /**
     * Loaded from preferences. startNetworkCommunication registers the device when it is false and
     * only fetches settings when it is true.
     */
    public boolean registered = false;
    /**
     * onResume reloads sources whenever this is true. It is read here and set elsewhere.
     */
    public boolean loadChannels = false;

    /**
     * Last pager position per channel mode, -1 until set. setChannelPosition copies the one for
     * the opened mode into the new TV fragment.
     */
    public int tvPosition = -1;
    public int radioPosition = -1;
    public int camPosition = -1;
    public int ownPosition = -1;
    /**
     * Expiry in seconds since the epoch, because onResume multiplies it by 1000 before comparing
     * with currentTimeMillis. For example, 5,000 becomes 5,000,000 ms. 0 means no expiry is known,
     * and the check is skipped.
     */
    public long channelsValidTo = 0;

    // Drawer items
    private NavigationView navigationView;
    public DrawerLayout drawer;
    public ActionBarDrawerToggle toggle;
    private TextView messageTextView;
    public TextView limitTextView;
    public String accountEmail;
    public String apiIp;
    /**
     * 0 means waiting for a network, 1 means communication has started. The connectivity receiver
     * starts communication only while it is 0. onCreate sets 0 when offline, and
     * startNetworkCommunication sets 1.
     */
    private int status;

    // Timer for scheduled EPG updates
    public Timer epgTimer;

    /**
     * Maps an absolute fire time in milliseconds to the one task that refreshes EPG for every
     * channel due at that time. The map survives onPause so restartTimers can reschedule its
     * entries.
     */
    public LongSparseArray<GetActualTimerTask> epgScheduleUpdate;
    public ReminderList reminderList;
    public ChannelLimitList limitList;

    /**
     * Channel id passed in the launching intent's extras, or null when the activity was started
     * without it.
     */
    public String channelIdNotification;


    /**
     * Preferences and the URL handler are set up before super.onCreate. After that it builds the
     * layout, image loaders, drawer and click listeners, adds the channel fragment, starts both
     * loaders, and either begins networking or shows the offline banner.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Get tablet or phone
        isTablet = getResources().getBoolean(R.bool.isTablet);

        // Load preferences
        prefs = getSharedPreferences("sk.quavebex.antikgo.preferences", MODE_PRIVATE);
        // Host and port of the API, used both by the encrypted-file URL handler and by
        // getRequestHandler. The literal is the fallback when no address has been saved.
        apiIp = prefs.getString("apiIp", "203.0.113.10:180");

        defaultStreamQuality = prefs.getInt("DefaultStreamQuality", Constants.DEFAULT_STREAM_QUALITY);
        defaultAspectRatio = prefs.getInt("DefaultAspectRatio", Constants.ASPECT_RATIO_ORIGINAL);
        activeLock = prefs.getBoolean("activeLock",true);
        registered = prefs.getBoolean("registered", false);

        // URL.setURLStreamHandlerFactory may be set only once per process, and a second call
        // throws an Error. When the activity is created again in the same process, the catch
        // swallows that Error and the factory from the first call stays in place.
        try { // Handler for encrypted-file urls
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    // Only the encrypted-file scheme is handled. Returning null for any other
                    // protocol lets java.net.URL fall back to its built-in handler for it.
                    if ("encrypted-file".equalsIgnoreCase(protocol))
                        return new QuavebexURLStreamHandler(apiIp,
                                Device.getDevice(MainActivity.this), Device.getDeviceId(MainActivity.this), false);
                    return null;
                }
            });
        } catch (Error ignored) { }

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Universal image loader configuration - cache
        File cacheDir = StorageUtils.getCacheDirectory(this);

        // One builder feeds both image loaders. Settings applied before the first build also carry
        // into the snapshot loader's configuration.
        ImageLoaderConfiguration.Builder config = new ImageLoaderConfiguration.Builder(this);

        config.threadPriority(Thread.NORM_PRIORITY - 2);
        config.denyCacheImageMultipleSizesInMemory();
        // LimitedAgeDiskCache takes its age in seconds, so 60 * 60 * 24 = 86,400 seconds keeps
        // cached images for one day.
        config.diskCache(new LimitedAgeDiskCache(cacheDir, 60L * 60L * 24L));
        config.diskCacheFileNameGenerator(new Md5FileNameGenerator());
        // 50 * 1024 * 1024 = 52,428,800 bytes of disk cache.
        config.diskCacheSize(50 * 1024 * 1024);
        // LIFO makes the most recently requested images load first, which favours rows the user
        // has just scrolled to.
        config.tasksProcessingOrder(QueueProcessingType.LIFO);
        L.writeLogs(false);

        ImageLoader.getInstance().init(config.build());

        // Reuses the same builder, replacing only the disk cache with a 30-second one and capping
        // images saved to disk at 480 by 320. The snapshot loader therefore shares every other
        // setting with the main loader but keeps its files only briefly.
        config.diskCache(new LimitedAgeDiskCache(cacheDir, 30)); // 30sec
        config.diskCacheExtraOptions(480, 320, null);
        SnapshotImageLoader.getInstance().init(config.build());

        drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's hamburger icon to the drawer. syncState makes the icon
        // match the drawer's current open or closed state.
        toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        // Progress bar handler
        progressHandler = new ProgressHandler(this);

        navigationView = findViewById(R.id.nav_view);

        navigationView.setNavigationItemSelectedListener(this);

        channelFragment = new ChannelFragment();

        messageTextView = findViewById(R.id.message_textView);

        limitTextView = findViewById(R.id.limit_textView);
        limitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hides the limit banner as soon as it is tapped, before deciding where to go.
                limitTextView.setVisibility(View.GONE);

                // present holds the id of the screen currently shown.
                if (present == Constants.PRESENT_ARCHIVE) { // Archive fragment in progress
                    setBackButtonInActionBar(false);
                    Fragment fragmentLast = getSupportFragmentManager().findFragmentById(R.id.main_content);

                    if (fragmentLast instanceof BigArchiveFragment) {

                        BigArchiveFragment archiveFragment = (BigArchiveFragment) fragmentLast;
                        archiveFragment.resetArchive();

                        if (archiveFragment.isTvFullscreen)
                            archiveFragment.setPortraitWatch();

                    }
                }

                // Stops automatic rotation and leaves player fullscreen before navigating away, so
                // the next screen opens in portrait with the action bar shown.
                orientationEventListener.disable();
                if (isTvFullscreen) {
                    setPortraitOrientation();
                }

                // The anonymous flag defaults to true when missing, so a device with no saved
                // sign-in state is sent to the intro screen rather than to the package list.
                if (prefs.getBoolean("isAnonymous", true)) {
                    showIntroScreen();
                } else { // signed in user
                    hideMessage();
                    // In the archive the text belongs to the archive's channel; in live TV
                    // tvFragment is set, with channelPosition a valid index into its channels.
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
                    showPackages(fragment instanceof BigArchiveFragment ? ((BigArchiveFragment) fragment).genreItemChannel.content_id
                            : tvFragment.channels.get(tvFragment.channelPosition).content_id);
                }
            }
        });

        // Header view 0 opens the About screen. The present check keeps repeated taps from
        // stacking more About entries on the back stack.
        View headerLayout = navigationView.getHeaderView(0);
        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawer.closeDrawer(GravityCompat.START);
                if (present != Constants.PRESENT_ABOUT) {
                    navigationView.setCheckedItem(R.id.about);
                    // The four animations are, in order, enter, exit, pop enter and pop exit. The
                    // same pattern is used by most transactions in this class.
                    getSupportFragmentManager().beginTransaction().setCustomAnimations(
                            R.anim.motion_right_reverse, R.anim.motion_left_full,
                            R.anim.motion_right, R.anim.motion_left_reverse
                    ).addToBackStack(null).replace(R.id.main_content, new AboutFragment()).commit();
                    present = Constants.PRESENT_ABOUT;
                }
            }
        });

        // The drawer footer leads anonymous users to the intro and signed-in users to the account
        // screen, again skipping the transaction if that screen is already shown.
        RelativeLayout footerLayout = findViewById(R.id.nav_footer_layout);
        footerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (prefs.getBoolean("isAnonymous", true)) {
                    showIntroScreen();
                } else {
                    drawer.closeDrawer(GravityCompat.START);
                    if (present != Constants.PRESENT_ACCOUNT) {
                        getSupportFragmentManager().beginTransaction().setCustomAnimations(
                                R.anim.motion_right_reverse, R.anim.motion_left_full,
                                R.anim.motion_right, R.anim.motion_left_reverse
                        ).addToBackStack(null).replace(R.id.main_content, new LoginFragment()).commit();
                        present = Constants.PRESENT_ACCOUNT;
                    }
                }
            }
        });

        // Must be computed before the orientation listener can fire, because isLandscape and
        // isPortrait branch on it.
        defaultOrientation = getDeviceDefaultOrientation();

        // Created here but enabled only when the TV screen reports completion or the activity
        // resumes on that screen. Other navigation paths disable it again.
        orientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_UI) {
            public void onOrientationChanged(int orientation) {

                // Re-arms automatic switching only once the device sits in the orientation that
                // matches the current state, landscape while fullscreen or portrait while not. A
                // device still held the other way therefore does not immediately undo the change.
                if (!enableChangeOrientation) {
                    if (isLandscape(orientation) && isTvFullscreen)
                        enableChangeOrientation = true;
                    if (isPortrait(orientation) && !isTvFullscreen)
                        enableChangeOrientation = true;
                }
                // Turning to landscape while not fullscreen enters fullscreen, and turning to
                // portrait while fullscreen leaves it. Sensor readings that match neither band
                // change nothing.
                if (enableChangeOrientation) {
                    if (isLandscape(orientation) && !isTvFullscreen)
                        setLandscapeOrientation();
                    if (isPortrait(orientation) && isTvFullscreen)
                        setPortraitOrientation();
                }
            }
        };

        // Set default selected item in left menu
        navigationView.setCheckedItem(R.id.live_tv);

        // Timer thread for EPG refreshes. onPause cancels it and sets it to null, and
        // restartTimers replaces it on resume.
        epgTimer = new Timer();

        // Fill the main container with the channel fragment
        popId = getSupportFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.no_motion, R.anim.motion_left_full,
                R.anim.motion_right, R.anim.motion_left_full
        ).add(R.id.main_content, channelFragment).addToBackStack(null).commit();

        // The channel list always starts in portrait. Landscape is only entered through
        // setLandscapeOrientation for the player.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Initialize channel order
        ChannelUtils.setChannelsOrder(this);

        // Initialize EPG reminders and channel limits
        LoaderManager loaderManager = getLoaderManager();
        // Loader id 0 loads upcoming reminders and id 1 loads channel limits. onCreateLoader and
        // onLoadFinished switch on these same two numbers.
        loaderManager.initLoader(0, null, this);
        loaderManager.initLoader(1, null, this);

        channelIdNotification = getIntent().getStringExtra("sk.quavebex.antikgo.channelId");

        // Clears the stored tryRegister flag on every launch.
        prefs.edit().putBoolean("tryRegister", false).apply();
        
        // Guarantees that the first settings response after launch shows the intro screen.
        wasShowIntro = false;

        // When offline, the channel fragment stops its progress bar and is marked disconnected.
        // Status 0 then lets the connectivity receiver call startNetworkCommunication once a
        // network appears.
        if (NetworkUtils.isOnline(getBaseContext())) {
            startNetworkCommunication();
        } else {
            channelFragment.hideProgressBar();
            channelFragment.disconnected = true;
            showMessage(getString(R.string.message_no_connection));
            status = 0; // Start in disconnected state -> start communication on network connection
        }
        // The notification channel is created on every launch, before any reminder can post a
        // notification.
        NotificationManagerFactory.getMyNotificationManager().createNotificationChannel(this);
    }

    /**
     * Shows the app's version name in the drawer. If the package lookup throws
     * NameNotFoundException, the version text is left as the layout defines it.
     */
    protected void onStart() {
        super.onStart();


        TextView versionTextView = findViewById(R.id.version_textView);

        PackageInfo pInfo;
        String version = "";

        try {
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = pInfo.versionName;
            versionTextView.setText(getString(R.string.version) + " " + version);
        } catch (PackageManager.NameNotFoundException ignored) { }

    }

    /**
     * Re-enables the sensor only when the TV screen is shown and rebuilds EPG timers once channels
     * exist. It reloads sources when the channel data has expired or a reload was requested, and
     * registers the connectivity receiver that onPause unregisters.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (present == Constants.PRESENT_TV_FRAGMENT) {
            orientationEventListener.enable();
        }

        if (channelsTv != null) {
            restartTimers();
        }

        // Example: with channelsValidTo = 5,000, sources reload once currentTimeMillis passes
        // 5,000,000.
        if (channelsValidTo != 0 && channelsValidTo*1000 < System.currentTimeMillis()) {
            reloadSources(false);
        }

        if (loadChannels) {
            reloadSources(false);
        }

        IntentFilter intentFilter = new IntentFilter();
        // Listens for the platform's connectivity change broadcast, which networkChangeReceiver
        // turns into starting communication or showing the offline banner.
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(networkChangeReceiver, intentFilter);

    }

    /**
     * Cancels the timer and sets it to null, so tasks never fire while paused; the schedule itself
     * stays in epgScheduleUpdate. It also unregisters the receiver registered in onResume and
     * cancels any running register, settings or channel request, allowing them to be interrupted.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (epgTimer != null) {
            epgTimer.cancel();
            epgTimer.purge();
            epgTimer = null;
        }

        unregisterReceiver(networkChangeReceiver);

        if(TvNetworking.registerAsyncTask != null) {
            TvNetworking.registerAsyncTask.cancel(true);
        }

        if(TvNetworking.settingsAsyncTask != null) {
            TvNetworking.settingsAsyncTask.cancel(true);
        }

        if(TvNetworking.channelsAsyncTask != null) {
            TvNetworking.channelsAsyncTask.cancel(true);
        }

    }

    /**
     * Back is routed on the present value. Each screen either unwinds its own inner state and
     * stays put, or pops the back stack and sets present to the screen underneath. Only a value
     * not listed here, such as the channel list itself, finishes the activity.
     */
    @Override
    public void onBackPressed() {

        DrawerLayout drawer = findViewById(R.id.drawer_layout);

        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);

        } else if (present == Constants.PRESENT_TV_FRAGMENT) {

            if (isTvFullscreen) {

                // Back leaves fullscreen as the fullscreen button does, so the next back leaves the player.
                setPortraitOrientation();

            } else if (tvFragment.isArchivePlaying) {
                tvFragment.stopPlayArchive(true);
            } else {
                // Leaving the player turns off the sensor and pops the TV fragment's single entry,
                // returning to the channel list.
                hideMessage();
                orientationEventListener.disable();
                navigationView.setCheckedItem(R.id.live_tv);
                present = Constants.PRESENT_MAIN;
                getSupportFragmentManager().popBackStack();
            }
        } else if (present == Constants.PRESENT_ARCHIVE) { // Archive fragment in progress
            // Inside the archive, back steps one level at a time, from player to main list to
            // series to seasons. Each of those branches returns early, so present stays
            // PRESENT_ARCHIVE.
            Fragment fragmentLast = getSupportFragmentManager().findFragmentById(R.id.main_content);

            if (fragmentLast instanceof BigArchiveFragment) {

                BigArchiveFragment archiveFragment = (BigArchiveFragment) fragmentLast;
                // A fullscreen archive player first returns to portrait, and a second back then
                // closes the player.
                if (archiveFragment.playerPresent) {
                    if (archiveFragment.isTvFullscreen) {
                        archiveFragment.setPortraitWatch();
                    } else {
                        archiveFragment.animatePlayer(false, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                        archiveFragment.releasePlayer();
                        archiveFragment.limitMessage(false, false);
                        hideMessage();
                    }
                    return;
                } else if (archiveFragment.mainListPresent) {
                    archiveFragment.animateListRight(archiveFragment.listBrowserMain, true, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                    archiveFragment.animateListRight(archiveFragment.genreLayout, false, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                    archiveFragment.genresPresent = true;
                    archiveFragment.mainListPresent = false;
                    archiveFragment.resetSelectedGenre();
                    setBackButtonInActionBar(false);
                    return;
                } else if (archiveFragment.seriesListPresent) {
                    archiveFragment.animateListRight(archiveFragment.listBrowserSeries, true, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                    archiveFragment.animateListRight(archiveFragment.listBrowserMain, false, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                    archiveFragment.mainListPresent = true;
                    archiveFragment.seriesListPresent = false;
                    archiveFragment.resetSelectedSeries();
                    return;
                } else if (archiveFragment.seasonListPresent) {
                    archiveFragment.animateListRight(archiveFragment.listBrowserSeasons, true, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                    archiveFragment.animateListRight(archiveFragment.listBrowserSeries, false, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                    archiveFragment.seriesListPresent = true;
                    archiveFragment.seasonListPresent = false;
                    archiveFragment.resetSelectedProgrammes();
                    return;
                }
            }

            // Only when no inner archive level is left does back return to the channel list.
            present = Constants.PRESENT_MAIN;
            navigationView.setCheckedItem(R.id.live_tv);
            getSupportFragmentManager().popBackStackImmediate(popId, 0);

        }else if (present == Constants.PRESENT_PROGRAMME || present == Constants.PRESENT_PLUGIN
                || present == Constants.PRESENT_PARENTAL_CONTROL || present == Constants.PRESENT_ABOUT
                || present == Constants.PRESENT_FEEDBACK || present == Constants.PRESENT_REMINDER
                || present == Constants.PRESENT_NEW_PROGRAMME || present == Constants.PRESENT_SETTINGS
                || present == Constants.PRESENT_PACKAGE) {// After using a fragment from the menu -> back to live tv
            // Any screen opened from the drawer menu returns straight to the channel list, with
            // the live TV item checked again.
            navigationView.setCheckedItem(R.id.live_tv);
            present = Constants.PRESENT_MAIN;
            getSupportFragmentManager().popBackStackImmediate(popId, 0);

        } else if (present == Constants.PRESENT_ACCOUNT) {

            // The account screen may leave the soft keyboard open, so it is hidden before the
            // screen is popped.
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }

            navigationView.setCheckedItem(R.id.live_tv);
            present = Constants.PRESENT_MAIN;
            getSupportFragmentManager().popBackStackImmediate(popId, 0);

        } else if (present == Constants.PRESENT_EPG_DETAIL) { // After using fullscreen EPG detail fragment  -> back to reminders fragment
            present = Constants.PRESENT_REMINDER;
            getSupportFragmentManager().popBackStack();
        } else if (present == Constants.PRESENT_IP_SETUP) { // After using ip address fragment -> back to settings fragment
            present = Constants.PRESENT_SETTINGS;
            getSupportFragmentManager().popBackStack();

        } else if (present == Constants.PRESENT_PACKAGE_CHANNELS) { // After looking at package channels -> back to packages fragment
            // Package channels are shown inside the packages fragment, so back closes that view
            // without popping the back stack.
            present = Constants.PRESENT_PACKAGE;
            ((PackagesFragment) getSupportFragmentManager().findFragmentById(R.id.main_content)).closeChannels();
        } else if (present == Constants.PRESENT_WEB_VIEW) { // After looking at inline web view fragment -> back to packages fragment
            // Restores the drawer and hamburger icon before popping the web view, the same steps
            // paySuccessful performs.
            present = Constants.PRESENT_PACKAGE;
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            toggle.setDrawerIndicatorEnabled(true);
            toggle.setToolbarNavigationClickListener(null);
            getSupportFragmentManager().popBackStack();
        }else if (present == Constants.PRESENT_REGISTRATION || present == Constants.PRESENT_SIGN_IN) { // After registration or signIn fragment -> back to intro fragment
            present = Constants.PRESENT_INTRO;
            // Registration and sign-in both return to the intro entry recorded in introPopId.
            getSupportFragmentManager().popBackStackImmediate(introPopId, 0);
        } else if (present == Constants.PRESENT_VOUCHER) { // After using voucher fragment -> back to live tv
            // The voucher input is cleared before leaving, provided the voucher fragment is still
            // the one shown.
            Fragment fragmentLast = getSupportFragmentManager().findFragmentById(R.id.main_content);
            if (fragmentLast instanceof VoucherFragment) {
                ((VoucherFragment)fragmentLast).clearEditText();
            }

            navigationView.setCheckedItem(R.id.live_tv);
            present = Constants.PRESENT_MAIN;
            getSupportFragmentManager().popBackStackImmediate(popId, 0);
        }  else if (present == Constants.PRESENT_INTRO_ADDS) { // Next intro screen
            // On the intro adverts, back moves to the next intro page instead of leaving. The cast
            // expects IntroFragment to be in the main content area.
            IntroFragment introFragment = (IntroFragment) getSupportFragmentManager().findFragmentById(R.id.main_content);
            introFragment.introScreenPosition++;
            introFragment.setNextIntro();
        } else {
            finish();
        }
    }

    /**
     * Leaving the archive resets it and restores the hamburger icon, and the sensor is disabled
     * for every choice. Each item replaces the content using one shared transaction, committed
     * only in the branches that replace; a transaction that is never committed has no effect.
     * Choosing most screens that are already shown does nothing.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        if (id!= R.id.archive && present == Constants.PRESENT_ARCHIVE) {
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content);

            if (fragment instanceof BigArchiveFragment)
                ((BigArchiveFragment) fragment).resetArchive();
        }
        orientationEventListener.disable();
        if (present == Constants.PRESENT_ARCHIVE)
            setBackButtonInActionBar(false);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.motion_right_reverse, R.anim.motion_left_full, R.anim.motion_right, R.anim.motion_left_reverse);
        // The back stack entry is added before the switch, so every replacement committed below
        // can be undone by popping.
        ft.addToBackStack(null);


        switch (id) {
            case R.id.about:
                if (present != Constants.PRESENT_ABOUT) {
                    ft.replace(R.id.main_content, new AboutFragment()).commit();
                    present = Constants.PRESENT_ABOUT;
                }
                break;
            case R.id.live_tv:
                // Live TV does not use the transaction and pops back to the channel list entry.
                getSupportFragmentManager().popBackStackImmediate(popId, 0);
                present = Constants.PRESENT_MAIN;
                break;
            case R.id.archive:
                if (present != Constants.PRESENT_ARCHIVE) {
                    ft.replace(R.id.main_content, new BigArchiveFragment()).commit();
                    present = Constants.PRESENT_ARCHIVE;
                } else { // Go to archive main page
                    Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content);

                    if (fragment instanceof BigArchiveFragment) {
                        BigArchiveFragment archiveFragment = (BigArchiveFragment) fragment;

                        // These checks are separate ifs, not else-ifs, so one pass unwinds every
                        // open level. For example, with the season list open it moves to series,
                        // then series to main, then main to genres, using speed 1 for the first
                        // steps.
                        if (archiveFragment.playerPresent) {
                            archiveFragment.animatePlayer(false, 1);
                            archiveFragment.releasePlayer();
                            hideMessage();
                            archiveFragment.playerPresent = false;
                        }

                        if (archiveFragment.seasonListPresent) {
                            archiveFragment.animateListRight(archiveFragment.listBrowserSeasons, true, 1);
                            archiveFragment.animateListRight(archiveFragment.listBrowserSeries, false, 1);
                            archiveFragment.seriesListPresent = true;
                            archiveFragment.seasonListPresent = false;
                            archiveFragment.resetSelectedProgrammes();
                        }

                        if (archiveFragment.seriesListPresent) {
                            archiveFragment.animateListRight(archiveFragment.listBrowserSeries, true, 1);
                            archiveFragment.animateListRight(archiveFragment.listBrowserMain, false, 1);
                            archiveFragment.mainListPresent = true;
                            archiveFragment.seriesListPresent = false;
                            archiveFragment.resetSelectedSeries();
                        }


                        if (archiveFragment.mainListPresent) {
                            archiveFragment.animateListRight(archiveFragment.listBrowserMain, true, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                            archiveFragment.animateListRight(archiveFragment.genreLayout, false, Constants.BIG_ARCHIVE_ANIMATION_SPEED);
                            archiveFragment.genresPresent = true;
                            archiveFragment.mainListPresent = false;
                            archiveFragment.resetSelectedGenre();
                        }

                    }


                }
                break;
            case R.id.programme:
                if (present != Constants.PRESENT_PROGRAMME) {
                    ft.replace(R.id.main_content, new ProgrammeFragment()).commit();
                    present = Constants.PRESENT_PROGRAMME;
                }
                break;
            case R.id.reminder:
                if (present != Constants.PRESENT_REMINDER) {
                    ft.replace(R.id.main_content, new ReminderFragment()).commit();
                    present = Constants.PRESENT_REMINDER;
                }
                break;
            case R.id.plugin:
                if (present != Constants.PRESENT_PLUGIN) {
                    ft.replace(R.id.main_content, new PluginFragment()).commit();
                    present = Constants.PRESENT_PLUGIN;
                }
                break;
            // Voucher and parental control have no present check, so selecting them again pushes
            // another fresh fragment.
            case R.id.voucher:
                ft.replace(R.id.main_content, new VoucherFragment()).commit();
                present = Constants.PRESENT_VOUCHER;
                break;
            case R.id.pin:
                ft.replace(R.id.main_content, new ParentalControlFragment()).commit();
                present = Constants.PRESENT_PARENTAL_CONTROL;
                break;
            case R.id.settings:
                if (present != Constants.PRESENT_SETTINGS) {
                    ft.replace(R.id.main_content, new SettingsFragment()).commit();
                    present = Constants.PRESENT_SETTINGS;
                }
                break;

            case R.id.feedback:
                if (present != Constants.PRESENT_FEEDBACK) {
                    ft.replace(R.id.main_content, new FeedbackFragment()).commit();
                    present = Constants.PRESENT_FEEDBACK;
                }
                break;
                case R.id.new_programme:
                if (present != Constants.PRESENT_NEW_PROGRAMME) {
                    ft.replace(R.id.main_content, new NewProgrammeFragment()).commit();
                    present = Constants.PRESENT_NEW_PROGRAMME;
                }
                break;
            case R.id.buy_package:
                if (present != Constants.PRESENT_PACKAGE) {
                    PackagesFragment packagesFragment = new PackagesFragment();
                    // A null channel id opens the package list without a channel, unlike
                    // showPackages, which passes one.
                    packagesFragment.channelId = null;
                    ft.replace(R.id.main_content, packagesFragment).commit();

                    present = Constants.PRESENT_PACKAGE;
                }
                break;
            case R.id.login:
                // Login opens the intro screen directly and does not use the shared transaction.
                showIntroScreen();
                break;
        }

        // If video player of archive present -> pop it from back stack
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content);

        if (fragment instanceof BigArchiveFragment) {
            BigArchiveFragment archiveFragment = (BigArchiveFragment) fragment;
            if (archiveFragment.playerPresent && id != R.id.archive) {
                getSupportFragmentManager().popBackStackImmediate();
                archiveFragment.playerPresent = false;
            }

            // Set whenever the archive fragment is still the current fragment after the menu
            // choice.
            archiveFragment.closeFromApp = true;
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Example with natural portrait and threshold 20: landscape covers 70 to 289 degrees and
     * portrait covers 340 to 360 and 0 to 19. Readings between 20 and 69 or between 290 and 339
     * match neither, which prevents flapping near the diagonal. An undefined default orientation
     * uses the portrait branch.
     */
    private boolean isLandscape(int degree) {
        if (defaultOrientation == Configuration.ORIENTATION_LANDSCAPE)
            return degree <= threshold || degree >= 360 - threshold || ((degree >= 180 - threshold) && (degree < 180 + threshold));
        else
            return ((degree >= 90 - threshold) && (degree < 180)) || ((degree >= 180) && (degree < 270 + threshold));
    }

    /**
     * With natural landscape and threshold 20, portrait covers 70 to 109 and 250 to 289 degrees.
     * With natural portrait, it covers the 20-degree band on each side of 0.
     */
    private boolean isPortrait(int degree) {
        if (defaultOrientation == Configuration.ORIENTATION_LANDSCAPE)
            return ((degree >= 90 - threshold) && (degree < 90 + threshold)) || ((degree >= 270 - threshold) && (degree < 270 + threshold));
        else
            return (degree >= 360 - threshold && degree <= 360) || (degree >= 0 && degree < threshold);
    }

    /**
     * Enters player fullscreen: it hides system bars, requests sensor landscape, hides the action
     * bar, stretches the TV fragment's layout to fill the parent, swaps the fullscreen icon and
     * locks the drawer closed. It expects tvFragment to be set.
     */
    public void setLandscapeOrientation() {
        // SYSTEM_UI_FLAG_IMMERSIVE_STICKY exists from API 19. Older versions only get
        // hide-navigation and fullscreen, where the bars come back on the next touch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION   // hide nav bar
                            | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else {
            //noinspection deprecation
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        hideActionBar();

        isTvFullscreen = true;
        ViewGroup.LayoutParams params = tvFragment.tvLayout.getLayoutParams();

        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;


        tvFragment.tvLayout.setLayoutParams(params);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Updates whichever fullscreen button is active, the archive one while an archive
        // programme plays or the live one otherwise.
        if (tvFragment.isArchivePlaying)
            tvFragment.fullscreenArchiveButton.setImageResource(R.drawable.ic_fullscreen_exit_black);
        else
            tvFragment.fullscreenButton.setImageResource(R.drawable.ic_fullscreen_exit_black);

        lockDrawer(true);
    }

    /**
     * Reverses setLandscapeOrientation, restoring the player to the default width and height
     * stored in tvFragment and unlocking the drawer.
     */
    public void setPortraitOrientation() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        showActionBar();
        isTvFullscreen = false;

        ViewGroup.LayoutParams params = tvFragment.tvLayout.getLayoutParams();

        params.height = tvFragment.defaultPlayerHeight;
        params.width = tvFragment.defaultPlayerWidth;
        tvFragment.tvLayout.setLayoutParams(params);

        if (tvFragment.isArchivePlaying)
            tvFragment.fullscreenArchiveButton.setImageResource(R.drawable.ic_fullscreen_black);
        else
            tvFragment.fullscreenButton.setImageResource(R.drawable.ic_fullscreen_black);

        lockDrawer(false);
    }

    /**
     * Finds the natural orientation by comparing rotation with the current configuration. A tablet
     * held landscape at ROTATION_0 gives landscape. A phone turned sideways reports ROTATION_90
     * with landscape configuration, which gives portrait. It returns undefined only when there is
     * no window manager.
     */
    public int getDeviceDefaultOrientation() {

        WindowManager windowManager =  (WindowManager) getSystemService(WINDOW_SERVICE);

        Configuration config = getResources().getConfiguration();

        if (windowManager != null) {
            int rotation = windowManager.getDefaultDisplay().getRotation();

            if(((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
                    config.orientation == Configuration.ORIENTATION_LANDSCAPE)
                    || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
                    config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
                return Configuration.ORIENTATION_LANDSCAPE;
            }
            else {
                return Configuration.ORIENTATION_PORTRAIT;
            }
        }
        return Configuration.ORIENTATION_UNDEFINED;
    }

    /**
     * The TV fragment calls this when it is ready, which is when the sensor listener starts
     * following rotation.
     */
    @Override
    public void onComplete() {
        orientationEventListener.enable();
    }

    /**
     * A cancelled Timer cannot schedule again, and a TimerTask that has been scheduled cannot be
     * scheduled a second time. Each entry is therefore rebuilt as a new task on a new timer. A key
     * whose time has already passed runs at once.
     */
    public void restartTimers() {

        // A timer made in onCreate, or made on demand while paused, is cancelled so its thread ends.
        if (epgTimer != null) {
            epgTimer.cancel();
        }
        epgTimer = new Timer();
        if (epgScheduleUpdate != null) {
            // put on an existing key only replaces its value, so the array's size and key order
            // stay the same while the loop walks it.
            for (int i = 0; i < epgScheduleUpdate.size(); i++) {
                long key = epgScheduleUpdate.keyAt(i);
                GetActualTimerTask getActualTimerTask = epgScheduleUpdate.get(key);
                // The new task keeps the same channel id list object as the old one, so ids added
                // later still belong to that time slot.
                GetActualTimerTask newTimerTask = new GetActualTimerTask(getActualTimerTask.channelIdsList);
                epgScheduleUpdate.put(key, newTimerTask);
                epgTimer.schedule(newTimerTask, new Date(key));
            }
        }
    }

    // TV channel click listener
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Each click creates a new TV fragment with only the position set; the mode-aware overload
        // below also sets mode and pager position.
        tvFragment = new TVFragment();
        tvFragment.channelPosition = position;
        getSupportFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.motion_right_reverse, R.anim.motion_left_full,
                 R.anim.motion_right,R.anim.motion_left_reverse
        ).addToBackStack(null).replace(R.id.main_content, tvFragment).commit();
        present = Constants.PRESENT_TV_FRAGMENT;
    }

    // Channel click listener for the given mode
    public void onItemClick(int position, int mode) {
        Channel channel = null;
        // position must be a valid index into the list for the given mode, because get throws on
        // an out-of-range index.
        switch (mode) {
            case Constants.MODE_TV:
                channel = channelsTv.get(position);
                break;
            case Constants.MODE_RADIO:
                channel = channelsRadio.get(position);
                break;
            case Constants.MODE_CAM:
                channel = channelsCam.get(position);
                break;
            case Constants.MODE_OWN:
                channel = channelsOwn.get(position);
        }

        if (channel != null) { // Unknown mode -> no channel
            tvFragment = new TVFragment();

            // setChannelPosition writes into tvFragment, so it must run after the new fragment is
            // created.
            setChannelPosition(mode);
            tvFragment.mode = mode;
            tvFragment.channelPosition = position;

            getSupportFragmentManager().beginTransaction().setCustomAnimations(
                    R.anim.motion_right_reverse, R.anim.motion_left_full,
                    R.anim.motion_right, R.anim.motion_left_reverse
            ).addToBackStack(null).replace(R.id.main_content, tvFragment).commit();
            present = Constants.PRESENT_TV_FRAGMENT;
            // Opening a non-adult channel clears playAdult.
            if (!channel.adult)
                playAdult = false;
        }
    }

    /**
     * Builds the request handler lazily and then reuses it. It identifies by device id unless the
     * user_registration preference is set, in which case it uses the saved username and password.
     * reloadSources(true) sets it to null so the next call reads the preferences again.
     */
    public RequestHandler getRequestHandler() {
       if (requestHandler == null) {

           if (!prefs.getBoolean("user_registration", false)) {
               requestHandler = new RequestHandler(apiIp, Device.getDeviceId(getBaseContext()), "QuavebexTVGO");
           } else {
               String email = prefs.getString("username", null);
               String password = prefs.getString("password", null);
               requestHandler = new RequestHandler(apiIp, email, password, "QuavebexTVGO");
           }
           requestHandler.setDebug(false);
       }
        return requestHandler;
    }

    public void showActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
        }
    }

    public void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }

    /**
     * Shows the shared banner with white text on red; hideMessage removes it from the layout.
     */
    public void showMessage(String message) {
        messageTextView.setBackgroundColor(Color.parseColor("#D50000"));
        messageTextView.setTextColor(Color.parseColor("#FFFFFF"));
        messageTextView.setText(message);
        messageTextView.setVisibility(View.VISIBLE);
    }

    public void hideMessage() {
        messageTextView.setVisibility(View.GONE);
    }

    public void refreshChannels() {
        channelFragment.refreshChannels();
    }

    /**
     * Delegates to the current TV fragment, so it must only be called while one exists.
     */
    public void playProgramme(Programme programme) {
        tvFragment.playArchiveProgramme(programme);
    }

    /**
     * Opens reminder details. It marks the reminder's programme as reminded and builds a minimal
     * Channel holding only the id and name from the reminder. It links back to the reminder screen
     * only if that screen is the one currently shown, and the present check prevents stacking a
     * second detail screen.
     */
    public void showEpgDetail(Reminder reminder) {
        if (present != Constants.PRESENT_EPG_DETAIL) {
            EpgDetailFragment epgDetailFragment = new EpgDetailFragment();
            reminder.programme.reminder = true;
            epgDetailFragment.programme = reminder.programme;
            Channel channel = new Channel();
            channel.content_id = reminder.channelId;
            channel.name = reminder.channel;
            epgDetailFragment.channel = channel;
            epgDetailFragment.smallEpgFragment = null;

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
            if (fragment instanceof ReminderFragment)
                epgDetailFragment.reminderFragment = (ReminderFragment)fragment;

            getSupportFragmentManager().beginTransaction().setCustomAnimations(
                    R.anim.motion_right_reverse,
                    R.anim.motion_left_full,
                    R.anim.motion_right, R.anim.motion_left_reverse
            ).addToBackStack(null).replace(R.id.main_content, epgDetailFragment).commit();
            present = Constants.PRESENT_EPG_DETAIL;
        }
    }

    // Schedule updating EPG of the channel at the given time
    public void scheduleUpdateEpg(Long channelEpgTime, String channelId) {
        // The map is created on first use, so restartTimers finds it null until something has been
        // scheduled.
        if (epgScheduleUpdate == null)
            epgScheduleUpdate = new LongSparseArray<>();

        GetActualTimerTask timerTask = epgScheduleUpdate.get(channelEpgTime);

        if (timerTask == null) { // new task
            timerTask = new GetActualTimerTask(channelId);
            // LongSparseArray.append is a fast path when the key is larger than every existing
            // key, and otherwise acts like put.
            epgScheduleUpdate.append(channelEpgTime, timerTask);
            // Expects epgTimer to be non-null; after onPause it stays null until onResume calls
            // restartTimers.
            epgTimer.schedule(timerTask, new Date(channelEpgTime));
        } else {
            timerTask.addChannelId(channelId);
            epgScheduleUpdate.put(channelEpgTime, timerTask);
        }
    }

    // If true back button appears, if false hamburger icon appears
    public void setBackButtonInActionBar(boolean backButton) {
        // The back arrow's click goes through onBackPressed, so it follows the same present-based
        // routing as the hardware back button.
        if (backButton) {
            toggle.setDrawerIndicatorEnabled(false);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
            toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            toggle.setDrawerIndicatorEnabled(true);
            toggle.setToolbarNavigationClickListener(null);
        }
    }

    // Passes the stored pager position of the given channel mode to the TV fragment
    public void setChannelPosition(int channelMode) {
        // An unknown mode leaves the fragment's pager position unchanged.
        switch (channelMode) {
            case Constants.MODE_TV:
                tvFragment.channelPagerPosition = tvPosition;
                break;
            case Constants.MODE_RADIO:
                tvFragment.channelPagerPosition = radioPosition;
                break;
            case Constants.MODE_CAM:
                tvFragment.channelPagerPosition = camPosition;
                break;
            case Constants.MODE_OWN:
                tvFragment.channelPagerPosition = ownPosition;
        }
    }

    /**
     * Receives the ids whose EPG was refreshed and updates the player only when the watched
     * channel is among them, stopping at the first match.
     */
    public void updateEpgInDisplayChannel(String[] channelIds) {
        if (present == Constants.PRESENT_TV_FRAGMENT) { // Current channel watched
            String idContent = tvFragment.getIdContent();
            for (String channelId : channelIds) {
                // Expects getIdContent to return non-null while the TV screen is shown.
                if (idContent.equals(channelId)) {
                    tvFragment.updateChannelEpg();
                    return;
                }
            }
        }
    }

    /**
     * Creates the statistics helper from the device id, client name and time shift. It shows the
     * intro only on the first call and fetches account info afterwards. Based on the anonymous
     * flag, it shows either the login item or the parental control item in the menu.
     */
    public void setSettings(String clientName, int timeShiftHours) {
        statistics = new Statistics(Device.getDeviceId(this), clientName, timeShiftHours);
        if (!wasShowIntro) {
            showIntroScreen();
            wasShowIntro = true;
        } else {
            Networking.getMyAccountInfo(this);
        }

        if (prefs.getBoolean("isAnonymous", true)) {
            navigationView.getMenu().findItem(R.id.login).setVisible(true);
            navigationView.getMenu().findItem(R.id.pin).setVisible(false);
        } else {
            navigationView.getMenu().findItem(R.id.login).setVisible(false);
            navigationView.getMenu().findItem(R.id.pin).setVisible(true);
        }
    }

    /**
     * Marks the IP setup screen so that back returns to settings.
     */
    public void showIpAddress() {
        getSupportFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.motion_right_reverse, R.anim.motion_left_full,
                R.anim.motion_right, R.anim.motion_left_reverse
        ).addToBackStack(null).replace(R.id.main_content, new IPSetupFragment()).commit();
        present = Constants.PRESENT_IP_SETUP;
    }

    /**
     * Marks the web view screen so that back restores the drawer and returns to the packages
     * screen.
     */
    public void showWebView(String url) {
        WebViewFragment webViewFragment = new WebViewFragment();
        webViewFragment.url = url;
        getSupportFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.motion_right_reverse, R.anim.motion_left_full,
                R.anim.motion_right, R.anim.motion_left_reverse
        ).addToBackStack(null).replace(R.id.main_content, webViewFragment).commit();
        present = Constants.PRESENT_WEB_VIEW;
    }

    /**
     * Pre-fills the sign-in form with the given email. Back from here returns to the intro entry.
     */
    public void showSignIn(String email) {
        SignInFragment signInFragment = new SignInFragment();
        signInFragment.username = email;
        getSupportFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.motion_right_reverse, R.anim.motion_left_full,
                R.anim.motion_right, R.anim.motion_left_reverse
        ).addToBackStack(null).replace(R.id.main_content, signInFragment).commit();
        present = Constants.PRESENT_SIGN_IN;
    }

    public void showRegistration() {
        RegistrationFragment registrationFragment = new RegistrationFragment();
        getSupportFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.motion_right_reverse, R.anim.motion_left_full,
                R.anim.motion_right, R.anim.motion_left_reverse
        ).addToBackStack(null).replace(R.id.main_content, registrationFragment).commit();
        present = Constants.PRESENT_REGISTRATION;
    }

    /**
     * A null account skips the header update, but TV channels are still requested. The email is
     * kept in accountEmail, and anonymous accounts show the unsigned label instead of a name.
     */
    public void setAccount(Account account) {

        if (account != null) {
            accountEmail = account.email;
            TextView nameTextView = findViewById(R.id.user_textView);

            if (account.anonymous)
                nameTextView.setText(getString(R.string.unsigned));
            else
                nameTextView.setText(account.name);

        }
        progressHandler.setTextProgress(R.string.progress_tv);
        TvNetworking.getChannels("tv", this);
    }

    /**
     * Opens the packages screen filtered to one channel, as used by the limit banner.
     */
    public void showPackages(String channelId) {

        PackagesFragment packagesFragment = new PackagesFragment();
        packagesFragment.channelId = channelId;
        getSupportFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.motion_right_reverse, R.anim.motion_left_full,
                R.anim.motion_right, R.anim.motion_left_reverse
        ).addToBackStack(null).replace(R.id.main_content, packagesFragment).commit();
        present = Constants.PRESENT_PACKAGE;

    }

    /**
     * Sets present before stopping any running channel download, so the intro state is recorded
     * first. It then refreshes the channel list, replaces the content with the intro, records
     * introPopId for returning from sign-in or registration, and hides the action bar.
     */
    public void showIntroScreen() {
        present = Constants.PRESENT_INTRO;
        if(TvNetworking.channelsAsyncTask != null) {
            TvNetworking.channelsAsyncTask.cancel(true);
        }

        refreshChannels();

        introPopId = getSupportFragmentManager().beginTransaction().setCustomAnimations(
                R.anim.motion_up, R.anim.motion_left_full,
                R.anim.motion_right, R.anim.motion_left_full
        ).replace(R.id.main_content, new IntroFragment()).addToBackStack(null).commit();

        // Hide actionBar on intro screen
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }

    }

    /**
     * Returns from the intro to the channel list by popping to popId, which also drops the intro
     * entry.
     */
    public void closeIntroScreen() {
        navigationView.setCheckedItem(R.id.live_tv);
        present = Constants.PRESENT_MAIN;
        getSupportFragmentManager().popBackStackImmediate(popId, 0);
    }

    /**
     * Reloads channels after a payment and restores the drawer and hamburger icon before showing
     * the confirmation dialog.
     */
    public void paySuccessful() {
        reloadSources(false);
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        toggle.setDrawerIndicatorEnabled(true);
        toggle.setToolbarNavigationClickListener(null);

        new PaymentSuccessfulDialog(this).show();
    }

    /**
     * Always returns to the channel list first. With register set, it drops the cached request
     * handler so credentials are read again and then registers. Otherwise it only fetches TV
     * channels.
     */
    public void reloadSources(boolean register) {
        present = Constants.PRESENT_MAIN;
        navigationView.setCheckedItem(R.id.live_tv);
        getSupportFragmentManager().popBackStackImmediate(popId, 0);
        channelFragment.refreshChannels();
        hideMessage();
        if (register) {
            requestHandler = null;
            TvNetworking.register(this);
        } else {
            progressHandler.setTextProgress(R.string.progress_tv);
            TvNetworking.getChannels("tv", this);
        }
    }

    /**
     * getCurrentFocus is checked first because hiding the keyboard needs the focused view's window
     * token.
     */
    public void hideSoftKeyboard() {
        if (getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        }
    }

    /**
     * The two checks are independent. A connected network hides the banner and starts
     * communication only while status is 0, and the no-connectivity extra shows the banner. A
     * broadcast with no extras does nothing.
     */
    private BroadcastReceiver networkChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getExtras() != null) {
                ConnectivityManager con = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = con.getActiveNetworkInfo();

                if ((ni != null) && (ni.getState() == NetworkInfo.State.CONNECTED)) {
                    hideMessage();
                    if (status == 0) { // Was in disconnected state
                        startNetworkCommunication();
                    }
                }
            }

            if(intent.getExtras() != null) {
                boolean noConnectivity = intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, Boolean.FALSE);

                if (noConnectivity) {
                    showMessage(getString(R.string.message_no_connection));
                }
            }
        }
    };

    /**
     * Sets status to 1 first, so later connectivity broadcasts do not start communication again.
     * An unregistered device registers; a registered one only fetches settings. It then clears the
     * channel fragment's setupList flag.
     */
    public void startNetworkCommunication() {
        status = 1;
        progressHandler.setTextProgress(R.string.progress_get_settings);
        if (!registered) {
            TvNetworking.register(this);
        } else { // Just get settings
            TvNetworking.getSetting(this);
        }
        channelFragment.setupList = false;
    }

    // Task for getting EPG
    private class GetActualTimerTask extends TimerTask {

        /**
         * Channel ids due at one fire time. restartTimers passes this list to the replacement
         * task, so both refer to the same list.
         */
        private List<String> channelIdsList;

        GetActualTimerTask(String channelId) {
            channelIdsList = new ArrayList<>();
            channelIdsList.add(channelId);
        }

        GetActualTimerTask(List<String> channelIds) {
            this.channelIdsList = channelIds;
        }

        void addChannelId(String channelId) {
            channelIdsList.add(channelId);
        }


        /**
         * Runs on the Timer's thread. It copies the ids into an array, requests fresh EPG for all
         * of them and, while the programme screen is shown, also refreshes that screen's EPG.
         */
        public void run() {
            String[] channelIds = new String[channelIdsList.size()];
            for (int i = 0; i < channelIds.length; i++) {
                channelIds[i] = channelIdsList.get(i);
            }

            TvNetworking.getActualEpg(MainActivity.this, channelIds);
            if (present == Constants.PRESENT_PROGRAMME) {

                // Update actual epg in the programme fragment
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.main_content);
                if (fragment instanceof ProgrammeFragment) {
                    TvNetworking.getActualEpg((ProgrammeFragment)fragment);
                }
            }
        }
    }

    /**
     * Locked closed means the drawer can neither be swiped nor opened, which
     * setLandscapeOrientation uses while the video fills the screen.
     */
    public void lockDrawer(boolean lock) {
        if (lock)
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, GravityCompat.START);
        else
            drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, GravityCompat.START);
    }

    /**
     * A redeemed voucher reloads channels and returns to the channel list.
     */
    @Override
    public void onVoucherActivated() {
        reloadSources(false);
    }

    /**
     * Id 0 selects reminders whose epg_start in milliseconds is later than the moment the loader
     * was created, earliest first. Id 1 selects every channel limit row. Any other id returns
     * null.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 0:
                String[] projection = {"_id", "channel_id", "channel", "epg_title", "epg_description", "epg_duration", "epg_start", "epg_genres", "epg_image"};
                String[] selectionArgs = {String.valueOf(Calendar.getInstance().getTimeInMillis())};
                return new CursorLoader(this, QuavebexContentProvider.CONTENT_URI_REMINDER, projection, "epg_start> ?", selectionArgs, "epg_start ASC");
            case 1:
                String[] projection2 = {"_id", "channel_id", "date", "elapsed_time", "promo"};
                return new CursorLoader(this, QuavebexContentProvider.CONTENT_URI_LIMIT, projection2, null, null, null);
        }
        return null;
    }

    /**
     * Each delivery builds new lists from the cursor and replaces the previous reminderList or
     * limitList. On an empty cursor, moveToFirst leaves isAfterLast true, so the loop is skipped
     * and the list stays empty.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case 0:
                reminderList = new ReminderList(this, data.getCount());
                // Minutes before a programme start when a reminder fires, defaulting to 5 if the
                // preference was never saved.
                reminderList.setMinutesBefore(prefs.getInt("remindBefore", 5));
                data.moveToFirst();
                while (!data.isAfterLast()) {
                    Reminder reminder = new Reminder();
                    reminder.id = data.getLong(data.getColumnIndexOrThrow("_id"));
                    reminder.channelId = data.getString(data.getColumnIndexOrThrow("channel_id"));
                    reminder.channel = data.getString(data.getColumnIndexOrThrow("channel"));

                    Programme programme = new Programme();
                    programme.title = data.getString(data.getColumnIndexOrThrow("epg_title"));
                    programme.description = data.getString(data.getColumnIndexOrThrow("epg_description"));
                    programme.duration = data.getInt(data.getColumnIndexOrThrow("epg_duration"));
                    // epg_start is stored as epoch milliseconds and turned directly into a Date.
                    long dateMillis = data.getLong(data.getColumnIndexOrThrow("epg_start"));

                    programme.start = new Date(dateMillis);

                    // Genres are stored as a JSON array string. For example, a two-element array
                    // gives a list of two names. A null column or malformed text is caught and
                    // leaves genres unset, without skipping the reminder.
                    String genres = data.getString(data.getColumnIndexOrThrow("epg_genres"));
                    try {

                        JSONArray jsonArray = new JSONArray(genres);
                        ArrayList<String> list = new ArrayList<>(jsonArray.length());
                        for (int i = 0; i < jsonArray.length(); i++) {
                            list.add(jsonArray.optString(i));
                        }

                        programme.genres = list;
                    } catch (JSONException | NullPointerException e) {
                    }
                    programme.image = data.getString(data.getColumnIndexOrThrow("epg_image"));
                    reminder.programme = programme;
                    reminderList.add(reminder);

                    data.moveToNext();
                }
                break;
            case 1:
                // Each limit row copies its channel id, date, elapsed time and promo value
                // unchanged from the cursor.
                limitList = new ChannelLimitList();
                data.moveToFirst();
                while (!data.isAfterLast()) {

                    ChannelLimit channelLimit = new ChannelLimit();
                    channelLimit.id = data.getLong(data.getColumnIndexOrThrow("_id"));
                    channelLimit.channelId = data.getString(data.getColumnIndexOrThrow("channel_id"));
                    channelLimit.date = data.getLong(data.getColumnIndexOrThrow("date"));
                    channelLimit.elapsedTime = data.getLong(data.getColumnIndexOrThrow("elapsed_time"));
                    channelLimit.promo = data.getInt(data.getColumnIndexOrThrow("promo"));
                    limitList.limits.add(channelLimit);

                    data.moveToNext();
                }
                break;
        }

    }

    /**
     * Nothing is released on reset, so the lists built from the last cursor stay in use.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }
}
