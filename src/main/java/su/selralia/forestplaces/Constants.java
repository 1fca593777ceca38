/*
 * Shared compile-time values used across the app: file names, request codes, string keys for
 * preferences and saved instance state, and small numeric settings and option codes.
 */
package su.selralia.forestplaces;

public class Constants {
    public final static String JSON_FILE_NAME = "place.json";
    public static final String DEF_SHARE_FILE_NAME = "from_my_places.fpc";


    /**
     * The six request codes all hold different values, so a result handler comparing the returned
     * code can tell each request apart; a new code must not reuse any of them.
     */
    public final static int REQUEST_PERMISSIONS_REQUEST_CODE = 34;
    public final static int REQUEST_PERMISSIONS_REQUEST_LOCATION = 77;
    public final static int REQUEST_CHECK_GPS_SETTINGS = 322;
    public final static int REQUEST_CHECK_GPS_SETTINGS_FOR_SMS = 333;
    public final static int REQUEST_SPEECH_2_TEXT = 123;
    public final static int REQUEST_BACKUP_RESTORE = 200;

    /**
     * Units for these two values are not given here, so check each use before changing them.
     */
    public static final int CRITICAL_ACCURACY = 30;
    public static final int LOCATION_REQUEST_INTERVAL = 10;

    /**
     * Renaming any key string below means values already saved under the old string are no longer
     * found with it.
     */
    public static final String PREF_MY_LATEST_LOCATION = "pref_my_latest_location";
    public static final String PREF_PREV_MARKER_LOCATION = "PREF_PREV_MARKER_LOCATION";
    public static final String PREF_LATEST_MARKER_LOCATION = "PREF_LATEST_MARKER_LOCATION";

    /**
     * These two option codes, and the two order codes below, must stay different from each other,
     * since code compares against them to pick a mode.
     */
    public static final int MAP_ROTATION_MANUAL = 0;
    public static final int MAP_ROTATION_BY_COMPASS = 1;

    // Constants related to saving instance state.
    public static final String INSTANCE_PLACE_ID = "instance_place_id";
    public static final String INSTANCE_TRACK_ID = "instance_track_id";
    public static final String INSTANCE_CURRENT_LOCATION = "instance_current_location";
    public static final String INSTANCE_DESTINATION = "instance_destination";
    public static final String INSTANCE_STORED_TRACKS = "instance_stored_tracks";
    public static final String INSTANCE_LIST_OF_PICKED_TRACKS = "instance_list_of_picked_tracks";
    public static final String INSTANCE_MODE = "instance_mode";
    public static final String INSTANCE_TRACK_POINTS = "instance_track_points";
    public static final String INSTANCE_HAS_CHANGED = "instance_has_changed";
    public static final String INSTANCE_SORT_ORDER_ID = "instance_sort_order_id";
    public static final String INSTANCE_PLACE_ENTITY = "instance_place_entity";
    public static final String INSTANCE_IMAGE_TYPE = "instance_image_type";
    public static final String INSTANCE_PHOTO_FILE_NAME = "instance_photo_file_name";

    public static final int ORDER_BY_DISTANCE = 1;
    public static final int ORDER_BY_TIME = 2;

    public static final int NUM_OF_SIGMA = 2;

    public static final int NOTIFICATION_ID = 1242;
    public static final String CHANNEL_ID = "FORSTER_MESSAGES_CHANNEL_01";
}
