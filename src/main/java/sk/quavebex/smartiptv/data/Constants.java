/*
 * Shared constants: the app tag, the default API host, date patterns, numeric codes for
 * channel-list modes, screens, archive item types and aspect ratios, the preferences file and key
 * names, JSON field names and remote function names.
 */
package sk.quavebex.smartiptv.data;

public class Constants {
    public static final String TAG_APP = "QuavebexTVGO";

    /**
     * A host and port pair with no scheme.
     */
    public static final String DEFAULT_API_IP = "203.0.113.10:180";

    public static final int DEFAULT_STREAM_QUALITY = 2;

    // various conts
    public static final String PLAYER_USER_AGENT = "QuavebexTVExoPlayer";
    /**
     * Year-month-day, a literal T, the time, then Z for a numeric offset such as +0100. Channel
     * parses fragment request dates with this pattern.
     */
    public static final String API_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    /**
     * Abbreviated weekday, comma, day without a leading zero, a dot, then the abbreviated month.
     * Day.getFormattedDate uses its own similar pattern.
     */
    public static final String SMALL_EPG_DATE_FORMAT = "EEE, d.MMM";
    public static final int ARCHIVE_DOWNLOAD_LIMIT = 20;
    public static final int BIG_ARCHIVE_ANIMATION_SPEED = 250;

    //channel list modes
    public static final int MODE_TV = 0;
    /**
     * The MODE_ values and the CHANNEL_LIST_ values share the numbers 0 to 3, so a value from one
     * set equals its counterpart in the other.
     */
    public static final int MODE_RADIO = 1;
    public static final int MODE_CAM = 2;
    public static final int MODE_OWN = 3;

    public static final int CHANNEL_LIST_TV = 0;
    public static final int CHANNEL_LIST_RADIO = 1;
    public static final int CHANNEL_LIST_CAM = 2;
    public static final int CHANNEL_LIST_OWN = 3;

    //current channel list status cons
    public static final int STATUS_CHANNEL_LOADED = 1;
    /**
     * 1 means a channel list is loaded and 0 means none is loaded.
     */
    public static final int STATUS_NO_CHANNEL_LOADED = 0;

    //patterns
    public static final int PRESENT_MAIN = 0;
    /**
     * All PRESENT_ codes are distinct. They are not declared in numeric order and skip 5, 6, 12
     * and 13, so a new code must be checked against every existing one.
     */
    public static final int PRESENT_TV_FRAGMENT = 1;
    public static final int PRESENT_ARCHIVE = 2;
    public static final int PRESENT_IP_SETUP = 4;
    public static final int PRESENT_VOUCHER = 3;
    public static final int PRESENT_ACCOUNT = 7;
    public static final int PRESENT_PARENTAL_CONTROL = 8;
    public static final int PRESENT_PROGRAMME = 9;
    public static final int PRESENT_PLUGIN = 10;
    public static final int PRESENT_ABOUT = 11;
    public static final int PRESENT_FEEDBACK = 14;
    public static final int PRESENT_EPG_DETAIL = 16;
    public static final int PRESENT_REMINDER = 15;
    public static final int PRESENT_NEW_PROGRAMME = 17;
    public static final int PRESENT_SETTINGS = 18;
    public static final int PRESENT_PACKAGE = 19;
    public static final int PRESENT_PACKAGE_CHANNELS = 20;
    public static final int PRESENT_WEB_VIEW = 21;
    public static final int PRESENT_INTRO = 22;
    public static final int PRESENT_SIGN_IN = 23;
    public static final int PRESENT_REGISTRATION = 24;
    public static final int PRESENT_INTRO_ADDS = 25;




    // SHARED PREFERENCES
    public static final String SHARED_PREFERENCES = "sk.quavebex.antikgo.preferences";
    /**
     * Name of the preferences file. The PREF_ constants below are key names, not values.
     */
    public static final String PREF_OWN_ORDER = "channelsOwnOrder";
    public static final String PREF_TV_ORDER = "channelsTvOrder";
    public static final String PREF_RADIO_ORDER = "channelsRadioOrder";
    public static final String PREF_CAM_ORDER = "channelsCamOrder";

    public static final String PREF_TRY_REGISTER = "tryRegister";

    public static final String PREF_USER_REGISTERED = "user_registration";

    public static final String PREF_PARENTAL_CONTROL_PIN = "lockPin";
    public static final String PREF_AUTOPLAY = "autoplay";
    public static final String PREF_DEF_STREAM_QUALITY = "DefaultStreamQuality";
    public static final String PREF_DEF_ASPECT_RATIO = "DefaultAspectRatio";
    public static final String PREF_CHANNELS_DISPLAY = "channelsDisplay";
    public static final String PREF_REMIND_BEFORE = "remindBefore";
    public static final String PREF_LAST_ADDS_SHOW = "lastAddsShow";

    public static final String PREF_USERNAME = "username";
    public static final String PREF_PASSWORD = "password";
    public static final String PREF_ACTIVE_LOCK = "activeLock";
    public static final String PREF_REGISTERED = "registered";
    public static final String PREF_API_IP = "apiIp";

    public static final String PREF_MAXIM_DEBUG_MODE = "maximDebugMode";
    public static final String PREF_MAXIM_REG = "maximReg";
    public static final String PREF_NOTIFICATION_CHANNEL = "notificationChannel";
    public static final String PREF_NOTIFICATION_START = "notificationStart";
    public static final String PREF_IS_ANONYMOUS = "isAnonymous";

    // json constants
    public static final String JSON_FUNCTION = "function";
    /**
     * Keys used in JSON objects.
     */
    public static final String JSON_DEVICE = "device";
    public static final String JSON_MAC_ADDRESS = "mac_address";
    public static final String JSON_DEVICE_DATA = "device_data";

    // function names
    public static final String FUNCTION_GET_VOUCHER = "MwGetVoucher";
    /**
     * Remote function names, each with the Mw prefix.
     */
    public static final String FUNCTION_GET_ABOUT = "MwGetAbout";
    public static final String FUNCTION_GET_ADDONS = "MwGetAddons";
    public static final String FUNCTION_REGISTER_ADDON = "MwRegisterAddon";
    public static final String FUNCTION_GET_MY_ACCOUNT_INFO = "MwGetMyAccountInfo";
    public static final String FUNCTION_UNREGISTER_ADDON = "MwUnregisterAddon";
    public static final String FUNCTION_GET_PING_DEVICE = "MwGetPingDevice";
    public static final String FUNCTION_SET_FEEDBACK = "MwSetFeedback";
    public static final String FUNCTION_UNREGISTER_DEVICE = "MwUnregisterDevice";
    public static final String FUNCTION_GET_SERVER_ACTUAL_TIME = "MwGetServerActualTime";

    public static final int ARCHIVE_ITEM_TYPE_SERIES = 0;
    /**
     * Archive item types numbered 0 to 2.
     */
    public static final int ARCHIVE_ITEM_TYPE_SEASON = 1;
    public static final int ARCHIVE_ITEM_TYPE_PLAYABLE = 2;

    public static final int ASPECT_RATIO_ORIGINAL = 0;
    /**
     * Aspect ratio codes numbered 0 to 4.
     */
    public static final int ASPECT_RATIO_FULLSCREEN = 1;
    public static final int ASPECT_RATIO_ZOOM = 2;
    public static final int ASPECT_RATIO_16_9 = 3;
    public static final int ASPECT_RATIO_4_3 = 4;
}
