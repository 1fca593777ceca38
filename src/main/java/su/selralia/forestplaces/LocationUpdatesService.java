/*
 * Follows one walk at a time. requestLocationUpdates clears the flags of the last walk, goes
 * foreground and registers for fused fixes. Each fix then passes through onNewLocation, which
 * moves the flags every notification period, may speak the distance, stores accurate fixes as
 * points of mTrackId, broadcasts the fix and refreshes the notification. The requesting-updates
 * preference is the on-off switch these methods share: onNewLocation drops fixes while it is off.
 */
package su.selralia.forestplaces;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;

import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.db.TrackPoint;
import su.selralia.forestplaces.ui.MapActivity;
import su.selralia.forestplaces.utils.PlaceTools;
import su.selralia.forestplaces.utils.PreferencesTools;
import timber.log.Timber;

/**
 * Guides the user to the target place and records the walk as track points. MapActivity binds it
 * with the target and the track id (both taken from every binding); requestLocationUpdates() makes
 * it a started foreground service, so it outlives the activity until removeLocationUpdates().
 */
public class LocationUpdatesService extends Service {
    private static final String PACKAGE_NAME = "su.selralia.forestplaces.locationupdatesforegroundservice";
    /**
     * Sent once per fix that passes onNewLocation's gate, with the fix under EXTRA_LOCATION.
     */
    public static final String ACTION_BROADCAST = PACKAGE_NAME + ".broadcast";
    public static final String EXTRA_LOCATION = PACKAGE_NAME + ".location";
    /**
     * On each binding, readExtras takes a PlaceEntity parcel from this key and a long from
     * EXTRA_TRACK_ID.
     */
    public static final String EXTRA_TARGET_PLACE = PACKAGE_NAME + ".EXTRA_TARGET_PLACE";
    public static final String EXTRA_TRACK_ID = PACKAGE_NAME + ".track_id";

    /**
     * getService returns this very instance, so a client in the same process calls
     * requestLocationUpdates and removeLocationUpdates directly.
     */
    private final IBinder mBinder = new LocalBinder();

    private FusedLocationProviderClient mFusedLocationClient;
    private NotificationManager mNotificationManager;
    private TextToSpeech mTextToSpeech;

    /**
     * Null when the binding intent had no target; then there is no distance text, no speech and no
     * notification title.
     */
    private PlaceEntity mTargetPlace;
    /**
     * 0 when the binding intent had no track id; every stored point gets this value.
     */
    private long mTrackId;
    // Time of the fix that became the latest flag; -1 until the first fix of a walk.
    private long mFlagTime = -1;

    /**
     * Kept in a field because removeLocationUpdates must hand back the very callback that was
     * registered; of a batch of fixes only the last is handled.
     */
    private final LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            onNewLocation(locationResult.getLastLocation());
        }
    };

    public class LocalBinder extends Binder {
        public LocationUpdatesService getService() {
            return LocationUpdatesService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mNotificationManager.createNotificationChannel(new NotificationChannel(Constants.CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        // Speaking before the engine is ready just fails, so the init status is not kept.
        mTextToSpeech = new TextToSpeech(this, status -> Timber.i("TextToSpeech init: %d", status));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started only to outlive unbinding; nothing to restart after the process dies.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        readExtras(intent);
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        readExtras(intent);
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // true makes the next binding call onRebind, where the new target and track id arrive.
        return true;
    }

    @Override
    public void onDestroy() {
        mTextToSpeech.shutdown();
        super.onDestroy();
    }

    private void readExtras(Intent intent) {
        // A missing extra still overwrites the old value: the target becomes null and the track id
        // 0.
        mTargetPlace = intent.getParcelableExtra(EXTRA_TARGET_PLACE);
        mTrackId = intent.getLongExtra(EXTRA_TRACK_ID, 0);
        Timber.i("Bound for track %d", mTrackId);
    }

    public void requestLocationUpdates() {
        Timber.i("Requesting location updates");
        PreferencesTools.setRequestingLocationUpdates(this, true);
        // The flags of an earlier walk go.
        PreferencesTools.removeLocationFromSharedPreferences(this, Constants.PREF_PREV_MARKER_LOCATION);
        PreferencesTools.removeLocationFromSharedPreferences(this, Constants.PREF_LATEST_MARKER_LOCATION);
        // With -1 the first fix of this walk becomes a flag at once.
        mFlagTime = -1;

        // Being started as well as bound keeps the service alive when the activity unbinds; the
        // first notification text is the distance from the stored own location, or none when that
        // location or the target is missing.
        startService(new Intent(getApplicationContext(), LocationUpdatesService.class));
        startForeground(Constants.NOTIFICATION_ID, getNotification(getDistanceText(
                PreferencesTools.getLocationFromSharedPreferences(this, Constants.PREF_MY_LATEST_LOCATION))));

        LocationRequest locationRequest = LocationRequest.create();
        // The interval constant is in seconds: a value of 10 asks for a fix every 10000 ms and
        // accepts them as often as every 5000 ms.
        locationRequest.setInterval(Constants.LOCATION_REQUEST_INTERVAL * 1000L);
        locationRequest.setFastestInterval(Constants.LOCATION_REQUEST_INTERVAL * 1000L / 2);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        try {
            mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback,
                    Looper.getMainLooper());
        } catch (SecurityException e) {
            Timber.e(e, "Lost location permission. Could not request updates.");
            // Undoes the start: switch off, notification removed, service stopped.
            removeLocationUpdates();
        }
    }

    public void removeLocationUpdates() {
        Timber.i("Removing location updates");
        // The switch is cleared right after the callback is removed, so a fix already queued is
        // dropped; stopSelf ends the started state, and the service is destroyed once no client is
        // bound.
        mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        PreferencesTools.setRequestingLocationUpdates(this, false);
        stopForeground(true);
        stopSelf();
    }

    private void onNewLocation(Location location) {
        // A fix still queued when updates were removed belongs to no walk.
        if (location == null || !PreferencesTools.requestingLocationUpdates(this)) return;
        String distance = getDistanceText(location);

        // The notification period is in seconds. Example: period 60 and the last flag at 1000000
        // ms; a fix at 1059000 ms only updates the notification, while one at 1060000 ms becomes
        // the new flag.
        if (mFlagTime < 0 || location.getTime() - mFlagTime >= PreferencesTools.getNotificationPeriod(this) * 1000L) {
            mFlagTime = location.getTime();
            // The latest flag moves to the previous slot before it is replaced, so the two slots
            // hold the last two flags of the walk.
            PreferencesTools.putLocationInSharedPreferences(this, Constants.PREF_PREV_MARKER_LOCATION,
                    PreferencesTools.getLocationFromSharedPreferences(this, Constants.PREF_LATEST_MARKER_LOCATION));
            PreferencesTools.putLocationInSharedPreferences(this, Constants.PREF_LATEST_MARKER_LOCATION, location);
            if (distance != null && PreferencesTools.isVoiceEnabled(this)) {
                // The older speak() call, since the newer one needs API 21 and minSdk is 16.
                mTextToSpeech.speak(distance, TextToSpeech.QUEUE_FLUSH, null);
            }
        }

        // Only fixes more accurate than the critical limit become track points, with the accuracy
        // cut to whole metres (7.8 becomes 7); every fix past the gate is still broadcast and
        // shown.
        if (location.getAccuracy() < Constants.CRITICAL_ACCURACY) {
            DataRepository.getInstance(getApplication()).insertTrackPoint(new TrackPoint(mTrackId,
                    location.getTime(), location.getLatitude(), location.getLongitude(),
                    (int) location.getAccuracy()));
        }

        Intent intent = new Intent(ACTION_BROADCAST);
        intent.putExtra(EXTRA_LOCATION, location);
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);

        // Uses the same id as startForeground, so the foreground notification is replaced in place
        // rather than added.
        mNotificationManager.notify(Constants.NOTIFICATION_ID, getNotification(distance));
    }

    private String getDistanceText(Location location) {
        // Null when the location or the target is missing; the notification then has no text and
        // nothing is spoken.
        if (location == null || mTargetPlace == null) return null;
        return PlaceTools.getDistanceString(this, mTargetPlace.getDistanceTo(location));
    }

    private Notification getNotification(String text) {
        // Opens the map on the same target; an open map comes to the front as it is.
        Intent intent = new Intent(this, MapActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (mTargetPlace != null) {
            intent.putExtra(Constants.INSTANCE_PLACE_ID, mTargetPlace.getId());
            intent.putExtra(Constants.INSTANCE_PLACE_ENTITY, mTargetPlace);
        }
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one pending intent, and each new
        // notification replaces its extras, so a tap opens the current target.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Ongoing, so the user cannot swipe it away during the walk; setOnlyAlertOnce keeps the
        // frequent updates silent.
        return new NotificationCompat.Builder(this, Constants.CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_walk_white)
                .setContentTitle(mTargetPlace != null ? mTargetPlace.getPlaceName() : null)
                .setContentText(text)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .build();
    }
}
