/*
 * Wraps the app's default SharedPreferences in static getters and setters. Each one reads or
 * writes one key and falls back to a fixed default when the key is unset. Some keys are string
 * constants in this class and others come from string resources. A location is spread over four
 * string keys that share a prefix given by the caller. Writes go through apply(), so the in-memory
 * value changes at once and reaches disk in the background. One helper opens the system location
 * settings instead of touching preferences.
 */
package su.selralia.forestplaces.utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.google.android.gms.maps.GoogleMap;

import su.selralia.forestplaces.Constants;
import su.selralia.forestplaces.R;

public class PreferencesTools {
    /**
     * Public, unlike the other key constants, so code outside this class can use the same key
     * name.
     */
    public static final String KEY_REQUESTING_LOCATION_UPDATES = "pref_key_requesting_location_updates";
    private static final String KEY_MAP_TYPE = "pref_key_map_type";
    private static final String KEY_NUMBER_OF_STARTS = "key_number_of_starts";
    private static final String KEY_PREV_BATTERY_LEVEL = "key_prev_battery_level";
    private static final String KEY_DISCLAIMER_WAS_SHOWN = "key_disclaimer_was_shown";
    private static final String KEY_ASK_RATING = "key_do_not_ask_rating";
    private static final String KEY_TIME_OF_RATING_REQUEST = "key_date_of_rating_request";
    private static final String KEY_NEXT_TRACK_ID = "key_next_track_id";
    private static final String KEY_DAYS_FOR_TRACKS_DELETION = "key_days_for_tracks_deletion";
    private static final String KEY_SORT_ORDER_ID = "key_sort_order_id";
    private static final String KEY_APP_VERSION = "key_app_version";

    public static int getNotificationPeriod(Context context) {
        // The interval is stored as a string and parsed here, with "30" used when it is unset. A
        // stored value that is not a whole number makes Integer.valueOf throw
        // NumberFormatException.
        return Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.pref_key_notification_interval), "30"));
    }

    public static boolean requestingLocationUpdates(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(KEY_REQUESTING_LOCATION_UPDATES, false);
    }

    public static void setRequestingLocationUpdates(Context context, boolean requestingLocationUpdates) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putBoolean(KEY_REQUESTING_LOCATION_UPDATES, requestingLocationUpdates)
                .apply();
    }

    /**
     * Stores one location under four keys built from locType. For example, locType "X" gives
     * "X_LAT", "X_LNG", "X_ACCURACY" and "X_PROVIDER". A null location removes all four. Numbers
     * are kept as strings because SharedPreferences has no double type, and String.valueOf keeps
     * the full double precision.
     */
    public static void putLocationInSharedPreferences(Context context, String locType, Location location) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if(location == null) {
            // Each key gets its own edit and apply, so the four changes are separate writes rather
            // than one atomic commit.
            prefs.edit().remove(locType+"_LAT").apply();
            prefs.edit().remove(locType+"_LNG").apply();
            prefs.edit().remove(locType+"_ACCURACY").apply();
            prefs.edit().remove(locType+"_PROVIDER").apply();
        }
        else {
            prefs.edit().putString(locType + "_LAT", String.valueOf(location.getLatitude())).apply();
            prefs.edit().putString(locType + "_LNG", String.valueOf(location.getLongitude())).apply();
            prefs.edit().putString(locType + "_ACCURACY", String.valueOf(location.getAccuracy())).apply();
            prefs.edit().putString(locType + "_PROVIDER", location.getProvider()).apply();
        }
    }

    public static void removeLocationFromSharedPreferences(Context context, String locType) {
        putLocationInSharedPreferences(context, locType, null);
    }

    public static Location getLocationFromSharedPreferences(Context context, String locType) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String latString = prefs.getString(locType+"_LAT", null);
        String lngString = prefs.getString(locType+"_LNG", null);
        String accuracyString = prefs.getString(locType+"_ACCURACY", null);
        // Returns null when latitude, longitude or accuracy is missing. The provider key is not
        // part of this check and may be null.
        if(latString == null || lngString == null || accuracyString == null)
            return null;
        else {
            String provider = prefs.getString(locType+"_PROVIDER", null);
            // Only the provider, latitude, longitude and accuracy are restored. Time, altitude,
            // speed and bearing stay at the values of a new Location.
            Location locPref = new Location(provider);
            locPref.setLatitude(Double.parseDouble(latString));
            locPref.setLongitude(Double.parseDouble(lngString));
            locPref.setAccuracy(Float.parseFloat(accuracyString));
            return locPref;
        }
    }

    public static int getMapType(Context context) {
        // Falls back to GoogleMap.MAP_TYPE_HYBRID until setMapType stores another value.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_MAP_TYPE, GoogleMap.MAP_TYPE_HYBRID);
    }

    public static void setMapType(Context context, int mapType) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_MAP_TYPE, mapType).apply();
    }

    public static int getNumberOfStarts(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_NUMBER_OF_STARTS, 0);
    }

    public static void incNumberOfStarts(Context context) {
        // The count stops growing at 1000. At 999 it stores 1000, and at 1000 nothing is written,
        // so the stored value never exceeds 1000.
        int numberOfStarts = getNumberOfStarts(context);
        if(numberOfStarts < 1000)
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_NUMBER_OF_STARTS, ++numberOfStarts).apply();
    }

    public static int getPrevBatteryLevel(Context context) {
        // Returns 100 when no level has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_PREV_BATTERY_LEVEL, 100);
    }

    public static void setBatteryLevel(Context context, int batteryLevel) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_PREV_BATTERY_LEVEL, batteryLevel).apply();
    }

    public static boolean isVoiceEnabled(Context context) {
        // Reads the same resource-named key that setVoiceEnabled writes, and is true when unset.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getResources().getString(R.string.pref_key_enable_notifications), true);
    }

    public static void setVoiceEnabled(Context context, @SuppressWarnings("SameParameterValue") boolean enable) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getResources().getString(R.string.pref_key_enable_notifications), enable).apply();
    }

    public static int getMapRotationType(Context context) {
        // Maps the stored string back to a constant by comparing it with the two resource strings.
        // Null or any unmatched string leaves MAP_ROTATION_MANUAL.
        int rotationType = Constants.MAP_ROTATION_MANUAL;
        String rotationTypeStr = getMapRotationTypeStr(context);
        if(rotationTypeStr != null) {
            if(rotationTypeStr.equals(context.getString(R.string.pref_rotation_manual)))
                rotationType = Constants.MAP_ROTATION_MANUAL;
            else if(rotationTypeStr.equals(context.getString(R.string.pref_rotation_by_compass)))
                rotationType = Constants.MAP_ROTATION_BY_COMPASS;
        }
        return rotationType;
    }

    public static void setMapRotationType(Context context, int rotationType) {
        String rotationStr;
        // MAP_ROTATION_BY_COMPASS stores the compass string. Every other value, unknown ones
        // included, shares the default branch with MAP_ROTATION_MANUAL and stores the manual
        // string.
        switch (rotationType) {
            case Constants.MAP_ROTATION_MANUAL:
            default:
                rotationStr = context.getString(R.string.pref_rotation_manual);
                break;
            case Constants.MAP_ROTATION_BY_COMPASS:
                rotationStr = context.getString(R.string.pref_rotation_by_compass);
                break;
        }
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putString(context.getResources().getString(R.string.pref_key_rotation_type), rotationStr)
                .apply();
    }

    public static String getMapRotationTypeStr(Context context) {
        // Returns the raw stored string, or the manual resource string when nothing is stored, so
        // getMapRotationType then yields MAP_ROTATION_MANUAL.
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getResources().getString(R.string.pref_key_rotation_type), context.getString(R.string.pref_rotation_manual));
    }

    public static boolean checkIfDisclaimerWasShown(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_DISCLAIMER_WAS_SHOWN, false);
    }

    public static void setDisclaimerWasShown(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_DISCLAIMER_WAS_SHOWN, true).apply();
    }

    public static boolean checkAskRating(Context context) {
        // True means the rating request may be shown. It is true when unset, setDoNotAskRating
        // writes false, and resetDoNotAskRating writes true again.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(KEY_ASK_RATING, true);
    }

    public static void setDoNotAskRating(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_ASK_RATING, false).apply();
    }

    public static void resetDoNotAskRating(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(KEY_ASK_RATING, true).apply();
    }

    public static long getAskRatingTime(Context context) {
        // Milliseconds since the epoch, as written by setAskRatingTime, or 0 when no request time
        // has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_TIME_OF_RATING_REQUEST, 0);
    }

    public static void setAskRatingTime(Context context) {
        // Records the moment of the call, so getAskRatingTime can later be compared with
        // System.currentTimeMillis().
        long time = System.currentTimeMillis();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(KEY_TIME_OF_RATING_REQUEST, time).apply();
    }

    public static void openLocationSettings(Context context) {
        Intent intent = new Intent();
        // Opens the system screen for choosing location sources through an implicit intent. No
        // result is read back.
        intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
        context.startActivity(intent);
    }

    public static long getNextTrackId(Context context) {
        // Starts at 1 until setNextTrackId stores another value. Nothing in this class advances
        // it, so the caller must store the next id itself.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_NEXT_TRACK_ID, 1);
    }

    public static void setNextTrackId(Context context, long value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(KEY_NEXT_TRACK_ID, value).apply();
    }

    public static void setDaysForTrackDeletion(Context context, int days) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_DAYS_FOR_TRACKS_DELETION, days).apply();
    }

    public static int getDaysForTrackDeletion(Context context) {
        // Falls back to 30 days when unset.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_DAYS_FOR_TRACKS_DELETION, 30);
    }

    public static boolean isAccuracyOnTracks(Context context) {
        // The key comes from a string resource and the value is false when unset.
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(context.getString(R.string.pref_key_show_accuracy_on_tracks), false);
    }

    public static void setAccuracyOnTracks(Context context, Boolean isEnabled) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(context.getString(R.string.pref_key_show_accuracy_on_tracks), isEnabled).apply();
    }

    public static int getSortOrder(Context context) {
        // Falls back to Constants.ORDER_BY_TIME until setSortOrder stores another id.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_SORT_ORDER_ID, Constants.ORDER_BY_TIME);
    }

    public static void setSortOrder(Context context, int sortOrderId) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_SORT_ORDER_ID, sortOrderId).apply();
    }

    public static int getAppVersionCode(Context context) {
        // Returns 0 when no version has been stored yet.
        return PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_APP_VERSION, 0);
    }

    public static void setAppVersionCode(Context context) {
        // Stores the fixed value 73 and takes no version argument, so after any call
        // getAppVersionCode returns 73.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(KEY_APP_VERSION, 73).apply();
    }
}
