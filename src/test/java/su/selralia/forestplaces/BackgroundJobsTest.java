/*
 * Exercises three background parts through the real screens: the worker that removes photo files
 * no place points to, the network watch that greys out online-only controls, and the preference
 * screen whose values PreferencesTools reads. Places and photos go through DataRepository and the
 * app's external Pictures folder. Network changes are made by setting the shadow
 * ConnectivityManager's active network and calling its registered callbacks by hand. Each test
 * starts from reset singletons with fine location granted.
 */
package su.selralia.forestplaces;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.preference.TwoStatePreference;
import android.widget.ImageButton;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;
import java.util.UUID;

import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.db.PlaceLocation;
import su.selralia.forestplaces.ui.BackupActivity;
import su.selralia.forestplaces.ui.MapActivity;
import su.selralia.forestplaces.ui.PlaceDetailActivity;
import su.selralia.forestplaces.ui.PlacesActivity;
import su.selralia.forestplaces.ui.SettingsActivity;
import su.selralia.forestplaces.utils.HCGCWorker;
import su.selralia.forestplaces.utils.PreferencesTools;
import su.selralia.forestplaces.vm.NetworkStateViewModel;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 29-31: the photo clean-up worker, the network watch and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {

    private Application app;
    /**
     * The app's external Pictures folder, where the photo files of places are created and where
     * the worker's deletions are checked.
     */
    private File pictures;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    @Test
    public void job29_hcgcWorkerDeletesPhotosNoPlaceRefersTo() throws Exception {
        // Three places: two with photos and one whose photo is null, so the worker runs with a
        // place that has no photo.
        addPlaces("a.jpg", "b.jpg", null);
        File orphan = photo("orphan.jpg");
        File notes = photo("notes.txt");
        // Opening the places screen makes the repository's list of places load; without it the
        // worker sees no places, as the next test shows.
        Robolectric.buildActivity(PlacesActivity.class).setup();
        TestSupport.settle();

        // Only orphan.jpg goes. Both referenced photos stay, and notes.txt stays too, so a file
        // that is not a photo is left alone.
        assertEquals(ListenableWorker.Result.success(), runWorker());
        assertFalse(orphan.exists());
        assertTrue(new File(pictures, "a.jpg").exists());
        assertTrue(new File(pictures, "b.jpg").exists());
        assertTrue(notes.exists());
    }

    /** What the app's own start does not give the worker: with no screen observing the places, it keeps every photo. */
    @Test
    public void hcgcWorkerWithThePlacesNotLoadedDeletesNothing() throws Exception {
        addPlaces("a.jpg", "b.jpg");
        File orphan = photo("orphan.jpg");
        TestSupport.settle();

        assertEquals(ListenableWorker.Result.success(), runWorker());
        // Nothing observed the list, so its value is still null and the worker had no referenced
        // names to compare against.
        assertNull(DataRepository.getInstance(app).getAllPlaces().getValue());
        assertTrue(orphan.exists());
    }

    @Test
    public void job30_offlineDisablesDriveAddressVoiceAndWarnsOnMap() throws Exception {
        addPlaces("a.jpg", "b.jpg");
        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class).setup().get();
        TestSupport.settle();

        // Online at first; then the default network is lost (the N+ callback path) and comes back
        shadowOf(places).clickMenuItem(R.id.action_backup);
        // Built from the intent the menu item started, so this is the screen a user would reach.
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class,
                shadowOf(places).getNextStartedActivityForResult().intent).setup().get();
        // Lets the view model's first network value reach the radio button.
        shadowOf(getMainLooper()).idle();
        assertTrue(backup.findViewById(R.id.radio_google_drive).isEnabled());
        // Losing the network disables the Drive choice and shows a toast; regaining it enables the
        // same button again, so the state follows the callbacks both ways.
        setOnline(false);
        assertFalse(backup.findViewById(R.id.radio_google_drive).isEnabled());
        assertEquals(app.getString(R.string.msg_no_internet_for_google_drive), ShadowToast.getTextOfLatestToast());
        setOnline(true);
        assertTrue(backup.findViewById(R.id.radio_google_drive).isEnabled());

        // Offline when the screens open: the ViewModel seeds its state from the active network
        setOnline(false);
        // The add button starts PlaceDetailActivity; start() checks that this was the activity
        // started and opens it while already offline.
        places.findViewById(R.id.fab_add).performClick();
        PlaceDetailActivity detail = start(PlaceDetailActivity.class, places);
        assertGray(detail, R.id.btn_get_address, R.drawable.ic_location_city_gray);
        assertGray(detail, R.id.btn_voice_input, R.drawable.ic_keyboard_voice_gray);
        assertEquals(app.getString(R.string.msg_no_internet_for_voice_input), ShadowToast.getTextOfLatestToast());

        shadowOf(places).clickMenuItem(R.id.action_map);
        start(MapActivity.class, places);
        // Checks that the map's warning was shown at some point, not that it was the latest toast.
        assertTrue(ShadowToast.showedToast(app.getString(R.string.msg_no_internet_for_map)));
    }

    @Test
    public void networkWatchWithNoActiveNetworkIsOfflineAndClosingTheScreenUnregistersIt() throws Exception {
        // A null active network means no network at all, which is a separate case from a
        // DISCONNECTED one.
        shadowOf(connectivity()).setActiveNetworkInfo(null);
        ActivityController<BackupActivity> backup = Robolectric.buildActivity(BackupActivity.class).setup();
        shadowOf(getMainLooper()).idle();
        assertFalse(backup.get().findViewById(R.id.radio_google_drive).isEnabled());
        // The open screen has one network callback registered; destroying the screen must remove
        // it, or the callback would outlive the activity.
        assertEquals(1, shadowOf(connectivity()).getNetworkCallbacks().size());

        backup.pause().stop().destroy();
        assertTrue(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());
        // With no screen alive, a new view model built on the same missing network reads false.
        assertFalse(new NetworkStateViewModel(app).isNetworkAvailable().getValue());
    }

    @Test
    public void job31_settingsChangedOnTheScreenAreReadByTheCode() throws Exception {
        // Defaults on fresh preferences: rotation type 0, voice on, a period of 30 and no accuracy
        // on tracks.
        assertEquals(0, PreferencesTools.getMapRotationType(app));
        assertTrue(PreferencesTools.isVoiceEnabled(app));
        assertEquals(30, PreferencesTools.getNotificationPeriod(app));
        assertFalse(PreferencesTools.isAccuracyOnTracks(app));

        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class).setup().get();
        shadowOf(places).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = start(SettingsActivity.class, places);
        // A list preference stores the entry value of the row picked in its dialog
        pick(settings, R.string.pref_key_rotation_type, 1);
        // isVoiceEnabled follows this notifications switch: toggling that key turns it from true
        // to false below.
        toggle(settings, R.string.pref_key_enable_notifications);
        // Row 2 of the interval list stores the value that getNotificationPeriod then reads as 60.
        pick(settings, R.string.pref_key_notification_interval, 2);
        toggle(settings, R.string.pref_key_show_accuracy_on_tracks);

        assertEquals(1, PreferencesTools.getMapRotationType(app));
        assertFalse(PreferencesTools.isVoiceEnabled(app));
        assertEquals(60, PreferencesTools.getNotificationPeriod(app));
        assertTrue(PreferencesTools.isAccuracyOnTracks(app));
    }

    @Test
    public void rotationTypeStoresOnlyKnownValuesAndReadsUnknownAsManual() {
        // After asking for 7, which is not a known type, the stored rotation reads back as the
        // manual one.
        PreferencesTools.setMapRotationType(app, 7);
        assertEquals(app.getString(R.string.pref_rotation_manual), PreferencesTools.getMapRotationTypeStr(app));
        // A string that is not one of the list's values, written straight into the preferences,
        // reads back as 0.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(app.getString(R.string.pref_key_rotation_type), "upside down").commit();
        assertEquals(0, PreferencesTools.getMapRotationType(app));
    }

    @Test
    public void savedLocationRoundTripsAndNeedsAllItsParts() {
        Location fix = new Location("gps");
        fix.setLatitude(55.75);
        fix.setLongitude(37.62);
        fix.setAccuracy(12.5f);
        // Stored under separate keys built from the name, such as home_LAT and home_ACCURACY, and
        // read back with the provider kept.
        PreferencesTools.putLocationInSharedPreferences(app, "home", fix);
        Location read = PreferencesTools.getLocationFromSharedPreferences(app, "home");
        assertEquals(55.75, read.getLatitude(), 0);
        assertEquals(37.62, read.getLongitude(), 0);
        assertEquals(12.5f, read.getAccuracy(), 0);
        assertEquals("gps", read.getProvider());

        // With one part gone the read yields null rather than a Location built from partial data;
        // remove then clears the remaining keys.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("home_ACCURACY").commit();
        assertNull(PreferencesTools.getLocationFromSharedPreferences(app, "home"));
        PreferencesTools.removeLocationFromSharedPreferences(app, "home");
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("home_LAT"));
    }

    /** Builds and runs the worker as WorkManager's WorkerWrapper does: app context, startWork(), its result. */
    private ListenableWorker.Result runWorker() throws Exception {
        // Runnable::run as the background executor runs the work inline on this thread. Data.EMPTY
        // is used because the worker gets no input, and the tag is the class name the app enqueues
        // under.
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
                Collections.singletonList(HCGCWorker.class.getName()), new WorkerParameters.RuntimeExtras(),
                0, Runnable::run, null, null, null, null);
        // get() blocks until startWork's future completes, so the file checks after it see the
        // finished run.
        return new HCGCWorker(app, params).startWork().get();
    }

    /**
     * A null name inserts a place with no photo and creates no file; every place gets the same
     * fixed location.
     */
    private void addPlaces(String... photos) throws Exception {
        for (String photo : photos) {
            if (photo != null) photo(photo);
            DataRepository.getInstance(app).insertPlace(new PlaceEntity("", "Place " + photo, "", 1, 1, photo,
                    new PlaceLocation(55.7, 37.6, 5), "", System.currentTimeMillis()));
        }
        TestSupport.settle();
    }

    private File photo(String name) throws Exception {
        File file = new File(pictures, name);
        // createNewFile returns false when the file already exists, so a leftover file fails here
        // instead of going unnoticed.
        assertTrue(file.createNewFile());
        return file;
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Sets the active network to a connected or disconnected Wi-Fi info, then calls onAvailable or
     * onLost on each registered callback. That way the seed-from-active-network path and the
     * callback path both see the same state. The final idle lets posted LiveData values reach the
     * views.
     */
    private void setOnline(boolean online) {
        shadowOf(connectivity()).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                online ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, online));
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity()).getNetworkCallbacks()) {
            if (online) callback.onAvailable(ShadowNetwork.newInstance(1));
            else callback.onLost(ShadowNetwork.newInstance(1));
        }
        shadowOf(getMainLooper()).idle();
    }

    private static <T extends Activity> T start(Class<T> type, Activity from) throws Exception {
        // Takes the next started intent, so calls must follow the order in which the activities
        // were started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        TestSupport.settle();
        return activity;
    }

    private static void assertGray(Activity activity, int buttonId, int grayIcon) {
        ImageButton button = activity.findViewById(buttonId);
        assertFalse(button.isEnabled());
        // The shadow records which drawable resource the button's image was made from, so the gray
        // icon is checked by resource id.
        assertEquals(grayIcon, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @SuppressWarnings("deprecation")
    private static void pick(SettingsActivity settings, int keyId, int row) {
        // findPreference takes the key string, not its resource id.
        ListPreference list = (ListPreference) settings.findPreference(settings.getString(keyId));
        // row indexes the entry values, not the displayed entries; setValue writes the chosen
        // value to the shared preferences.
        list.setValue(list.getEntryValues()[row].toString());
    }

    @SuppressWarnings("deprecation")
    private static void toggle(SettingsActivity settings, int keyId) {
        TwoStatePreference preference = (TwoStatePreference) settings.findPreference(settings.getString(keyId));
        // Flips whatever the current state is, so a second call restores it.
        preference.setChecked(!preference.isChecked());
    }
}
