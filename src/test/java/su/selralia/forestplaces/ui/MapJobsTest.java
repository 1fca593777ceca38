/*
 * Drives MapActivity through Robolectric as a user would reach it, either from the places screen's
 * map menu item or from a shared map link, and then checks the GoogleMap's markers, circles,
 * polylines and camera, along with preferences, toasts, dialogs, the walk notification and the
 * database. setUp resets the singletons, turns on real service binding, grants fine location,
 * enables GPS with a last fix at HERE and stores two places, Spring and Oak. The walk tests
 * advance the main looper's clock before each simulated GPS fix, so time-based rules in the map
 * and service see time pass. Database reads run on the disk IO executor while the test thread
 * blocks on the result.
 */
package su.selralia.forestplaces.ui;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import su.selralia.forestplaces.AppExecutors;
import su.selralia.forestplaces.Constants;
import su.selralia.forestplaces.DataRepository;
import su.selralia.forestplaces.LocationUpdatesService;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.TestSupport;
import su.selralia.forestplaces.db.AppDatabase;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.db.TrackHeader;
import su.selralia.forestplaces.db.TrackPoint;
import su.selralia.forestplaces.utils.PreferencesTools;
import timber.log.Timber;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 18-23: the map, opened as the app opens it. The service binds for real
 * (robolectric.bindRealServices), so it gets MapActivity's own bind intent; the GPS is
 * ShadowLocationManager, behind the fused-location stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class MapJobsTest {
    /**
     * HERE is the last known GPS fix set in setUp, so a map opened with no place or link centres
     * on it; the three points step 0.01 degrees apart in each axis.
     */
    private static final LatLng HERE = new LatLng(55.70, 37.50);
    private static final LatLng SPRING = new LatLng(55.71, 37.51);
    private static final LatLng OAK = new LatLng(55.72, 37.52);

    private Application app;
    private LocationManager locationManager;
    /**
     * start sets this each time a map opens, so job21 can recreate that same activity to act out
     * the phone turning.
     */
    private ActivityController<MapActivity> controller;

    @Before
    public void setUp() throws Exception {
        // Runs before addPlace first calls DataRepository.getInstance, so the places stored below
        // belong to this test's instances.
        TestSupport.resetSingletons();
        // Must be set before start builds the activity, since the bind happens then; tearDown
        // clears it again for other test classes.
        System.setProperty("robolectric.bindRealServices", "true");
        app = RuntimeEnvironment.getApplication();
        // Granted by default here; linkOpenedBeforeLocationIsGrantedShowsItsTargetOnceGranted
        // denies it again to reach the permission request path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(app.getPackageName(), true);
        locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Accuracy 5 m; withoutFixTheLatestWalkLocationIsTheTarget replaces this fix with null to
        // test the fallback.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(HERE, 5));
        // Both places are stored with accuracy 8, and job18 counts one accuracy circle for each.
        addPlace("Spring", SPRING);
        addPlace("Oak", OAK);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
        // Removes the counting tree planted in job19, so it does not keep counting log lines in
        // later tests.
        Timber.uprootAll();
    }

    @Test
    public void job18_mapShowsPlacesAndCurrentLocationAsTarget() throws Exception {
        MapActivity map = openMapFromPointsTab();
        GoogleMap googleMap = mapOf(map);

        assertEquals(SPRING, marker(googleMap, "Spring").getPosition());
        assertEquals(OAK, marker(googleMap, "Oak").getPosition());
        assertEquals(2, googleMap.getCircles().size()); // their accuracy
        // With no link and no tapped place, the current fix from setUp becomes the target and the
        // camera goes there.
        assertEquals(HERE, googleMap.getCameraPosition().target);
    }

    @Test
    public void job19_longPressMarkSavesNewPlaceAfterEmptyNameIsRefused() throws Exception {
        MapActivity map = openMapFromPointsTab();
        GoogleMap googleMap = mapOf(map);
        LatLng point = new LatLng(55.73, 37.53);
        // The helper long-presses the point, opens the new mark's info window and returns the save
        // dialog that appears.
        AlertDialog dialog = saveDialogForMarkAt(map, googleMap, point);

        // The name field starts empty, so this click is refused with a toast and the dialog has to
        // stay open for another try.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.place_must_have_name), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        ((EditText) dialog.findViewById(R.id.et_name)).setText("Birch");
        int[] redraws = {0}; // the map logs each redraw of the places
        // Counts only messages ending with "from MapActivity"; exactly one after saving shows the
        // new list was drawn once rather than several times.
        Timber.plant(new Timber.Tree() {
            @Override protected void log(int priority, String tag, String message, Throwable t) {
                if (message.endsWith("from MapActivity")) redraws[0]++;
            }
        });
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Settles before asserting, because the saved place has to come back through the observed
        // places list.
        TestSupport.settle();
        assertEquals(1, redraws[0]);
        assertFalse(dialog.isShowing());
        assertEquals(app.getString(R.string.msg_place_added), ShadowToast.getTextOfLatestToast());
        // The saved place keeps the long-pressed coordinates, and the redraw gives it a marker
        // titled with its name.
        assertEquals(point, placeNamed("Birch").getLatLng());
        assertEquals(point, marker(googleMap, "Birch").getPosition());
    }

    @Test
    public void job20_tappedMarkerBecomesTargetAndItsInfoWindowOpensThePlace() throws Exception {
        MapActivity map = openMapFromPointsTab();
        GoogleMap googleMap = mapOf(map);
        Marker oak = marker(googleMap, "Oak");
        // The listener is called directly, and idle runs the work it posts on the main looper.
        map.onMarkerClick(oak);
        shadowOf(getMainLooper()).idle();

        // The target marker is the last one added; its tag holds the place id, which is how the
        // info window click finds the place.
        Marker target = googleMap.getMarkers().get(googleMap.getMarkers().size() - 1);
        assertEquals(placeNamed("Oak").getId(), target.getTag());
        assertEquals(OAK, target.getPosition());
        // The -1 default makes a missing id extra fail the assertion rather than match.
        map.onInfoWindowClick(target);
        Intent detail = shadowOf(map).getNextStartedActivity();
        assertEquals(PlaceDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(placeNamed("Oak").getId(), detail.getLongExtra(Constants.INSTANCE_PLACE_ID, -1));
    }

    @Test
    public void job21_walkRecordsTrackAndStopWritesItsHeader() throws Exception {
        MapActivity map = openMapFromPointsTab();
        GoogleMap googleMap = mapOf(map);
        map.onMarkerClick(marker(googleMap, "Oak"));
        shadowOf(getMainLooper()).idle();
        // Read before the walk starts, because the walk records under this id and stopping moves
        // the counter on by one, as checked further down.
        long trackId = PreferencesTools.getNextTrackId(app);

        map.findViewById(R.id.fab_guidance).performClick();
        TestSupport.settle();
        assertTrue(PreferencesTools.requestingLocationUpdates(app));
        // The walk's notification opens the map with the tapped place, Oak, still as its target.
        assertEquals(placeNamed("Oak").getId(), walkNotificationIntent().getLongExtra(Constants.INSTANCE_PLACE_ID, -1));
        LatLng first = new LatLng(55.701, 37.501);
        LatLng second = new LatLng(55.705, 37.505);
        // An accurate fix (5 m) arrives 11 s on, just past the 10 s request interval.
        walkTo(first, 5, 11);
        // The phone turned: the map is created again and draws the walk on. The started service
        // outlives the map's unbinding, as on a device (Robolectric ends a service with its last binding).
        ServiceConnection started = new ServiceConnection() {
            @Override public void onServiceConnected(ComponentName name, IBinder service) { }
            @Override public void onServiceDisconnected(ComponentName name) { }
        };
        // Flag 0 means this bind does not create the service; it only attaches to the one the walk
        // already started.
        app.bindService(new Intent(app, LocationUpdatesService.class), started, 0);
        map = controller.recreate().get();
        TestSupport.settle();
        // Unbinds only after the recreated map has bound, so the service always has at least one
        // binding during the turn.
        app.unbindService(started);
        googleMap = mapOf(map);
        walkTo(second, 5, 31); // past the 30 s voice period: the flags move on

        // One point from each map instance, both under the same track id.
        assertEquals(2, trackPoints(trackId).size());
        assertEquals(second.latitude, PreferencesTools.getLocationFromSharedPreferences(app,
                Constants.PREF_MY_LATEST_LOCATION).getLatitude(), 1e-9); // the map got the broadcast
        assertEquals(3, googleMap.getPolylines().size()); // track, dashed line between flags, direction
        assertNotNull(markerAt(googleMap, first));
        assertNotNull(markerAt(googleMap, second));
        // Voice is on by default, and the two fixes give exactly two spoken messages across the
        // recreation.
        assertEquals(2, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().size());

        map.findViewById(R.id.fab_guidance).performClick();
        TestSupport.settle();
        assertFalse(PreferencesTools.requestingLocationUpdates(app));
        TrackHeader header = onDisk(() -> AppDatabase.getInstance(app).trackHeaderDao().getTrackHeaderById(trackId));
        // First to second is 0.004° in each axis: about 445 m north and about 251 m east at
        // latitude 55.7 (0.004 × 111.3 km × cos 55.7°), so about 510 m in all, which is over 400.
        assertTrue(header.getLength() > 400);
        assertEquals(trackId + 1, PreferencesTools.getNextTrackId(app));
        // Stopping clears the drawn walk: its polylines, the flag at the last fix and the ongoing
        // notification.
        assertTrue(googleMap.getPolylines().isEmpty());
        assertNull(markerAt(googleMap, second));
        assertNull(shadowOf(notificationManager()).getNotification(Constants.NOTIFICATION_ID));

        map.findViewById(R.id.fab_guidance).performClick(); // the next walk has its own track
        TestSupport.settle();
        walkTo(second, 5, 11);
        // The new walk's single fix is stored under the next id, not appended to the finished
        // track.
        assertEquals(1, trackPoints(trackId + 1).size());
    }

    @Test
    public void job22_rotationMapTypeAndMuteButtons() throws Exception {
        MapActivity map = openMapFromPointsTab();
        GoogleMap googleMap = mapOf(map);
        ImageView rotation = map.findViewById(R.id.btn_rotation_type);
        ImageView mute = map.findViewById(R.id.btn_mute);
        // Each icon-only control must carry a content description so screen readers can name it.
        for (View button : new View[] {rotation, mute, map.findViewById(R.id.fab_guidance)}) {
            assertFalse(TextUtils.isEmpty(button.getContentDescription()));
        }

        // The first click from the default rotation type stores the compass value and swaps the
        // icon.
        rotation.performClick();
        assertEquals(app.getString(R.string.pref_rotation_by_compass), PreferenceManager
                .getDefaultSharedPreferences(app).getString(app.getString(R.string.pref_key_rotation_type), null));
        assertEquals(R.drawable.ic_rotation_by_compass, shadowOf(rotation.getDrawable()).getCreatedFromResId());
        // A second click brings the stored rotation type back to 0.
        rotation.performClick();
        assertEquals(0, PreferencesTools.getMapRotationType(app));

        CheckBox hybrid = map.findViewById(R.id.btn_switch_map_type);
        assertTrue(hybrid.isChecked()); // hybrid is the default
        hybrid.performClick();
        // Unchecking changes both the live map and the stored map type; checking it again restores
        // hybrid.
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, googleMap.getMapType());
        assertEquals(GoogleMap.MAP_TYPE_NORMAL, PreferencesTools.getMapType(app));
        hybrid.performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, googleMap.getMapType());

        // Voice starts enabled, so one click turns it off and shows the muted icon.
        mute.performClick();
        assertFalse(PreferencesTools.isVoiceEnabled(app));
        assertEquals(R.drawable.ic_volume_off, shadowOf(mute.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void job23_sharedLinkPointBecomesTarget() throws Exception {
        // The link carries "q=lat,lng"; the map centres on that point within 1e-5 degrees.
        MapActivity map = openLink("https://maps.google.com/?q=55.75,37.61");
        GoogleMap googleMap = mapOf(map);
        assertEquals(55.75, googleMap.getCameraPosition().target.latitude, 1e-5);
        assertEquals(37.61, googleMap.getCameraPosition().target.longitude, 1e-5);
        // The places, loaded after the link's point was marked, leave its marker
        assertNotNull(marker(googleMap, "Oak"));
        // The link's point is drawn as a marker titled with the destination string.
        assertNotNull(marker(googleMap, app.getString(R.string.destination)));

        map.findViewById(R.id.fab_guidance).performClick();
        TestSupport.settle();
        // Starting the walk passes the link's point to the service as a whole PlaceEntity extra,
        // not as a place id.
        PlaceEntity target = walkNotificationIntent().getParcelableExtra(Constants.INSTANCE_PLACE_ENTITY);
        assertEquals(55.75, target.getLatLng().latitude, 1e-5);
    }

    // ---- rules the jobs rest on

    @Test
    public void saveDialogRefusesBadLatitudeAndPlacesPastTheLimit() throws Exception {
        // The limit comes from resources. Spring and Oak are already stored, so the loop from 2 to
        // limit−1 fills the list up to the limit exactly: with a limit of 5 it adds Place 2, 3 and
        // 4 at latitudes 55.02, 55.03 and 55.04.
        int limit = app.getResources().getInteger(R.integer.places_count_limit);
        for (int i = 2; i < limit; i++) addPlace("Place " + i, new LatLng(55 + i / 100.0, 37));
        MapActivity map = openMapFromPointsTab();
        AlertDialog dialog = saveDialogForMarkAt(map, mapOf(map), new LatLng(55.74, 37.54));
        ((EditText) dialog.findViewById(R.id.et_name)).setText("Pine");

        ((EditText) dialog.findViewById(R.id.et_lat)).setText("55,74");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.invalid_coordinate_format), ShadowToast.getTextOfLatestToast());
        // A latitude past the pole is refused too
        ShadowToast.reset();
        ((EditText) dialog.findViewById(R.id.et_lat)).setText("95");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(app.getString(R.string.invalid_coordinate_format), ShadowToast.getTextOfLatestToast());

        ((EditText) dialog.findViewById(R.id.et_lat)).setText("55.74");
        // Valid coordinates reach the save step, where the full list refuses the place; the toast
        // names the limit and the count stays unchanged.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.settle();
        assertTrue(ShadowToast.getTextOfLatestToast().contains(String.valueOf(limit)));
        assertNull(placeNamed("Pine"));
        assertEquals(limit, DataRepository.getInstance(app).getPlacesCount());
    }

    @Test
    public void walkKeepsAccurateFixesOnlyAndSilentFlagsWithinThePeriod() throws Exception {
        // Set before the map opens, so no fix in this walk is spoken.
        PreferencesTools.setVoiceEnabled(app, false);
        MapActivity map = openMapFromPointsTab(); // target: the current location
        GoogleMap googleMap = mapOf(map);
        long trackId = PreferencesTools.getNextTrackId(app);
        map.findViewById(R.id.fab_guidance).performClick();
        TestSupport.settle();

        walkTo(new LatLng(55.701, 37.501), 5, 11);
        // Accuracy just past CRITICAL_ACCURACY keeps the fix out of the track.
        walkTo(new LatLng(55.702, 37.502), Constants.CRITICAL_ACCURACY + 5, 11); // not recorded
        walkTo(new LatLng(55.703, 37.503), 60, 11); // too coarse for the map too
        assertEquals(app.getString(R.string.msg_no_navigation_signal), ShadowToast.getTextOfLatestToast());

        // Only the first, 5 m fix was recorded; the later two were too coarse.
        assertEquals(1, trackPoints(trackId).size());
        // No previous flag location is stored after these fixes.
        assertNull(PreferencesTools.getLocationFromSharedPreferences(app, Constants.PREF_PREV_MARKER_LOCATION));
        assertEquals(2, googleMap.getPolylines().size()); // track and direction, no line between flags
        assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList().isEmpty());
    }

    @Test
    public void backDuringWalkStopsItAndWritesTheHeader() throws Exception {
        MapActivity map = openMapFromPointsTab();
        long trackId = PreferencesTools.getNextTrackId(app);
        map.findViewById(R.id.fab_guidance).performClick();
        TestSupport.settle();
        walkTo(new LatLng(55.701, 37.501), 5, 11);

        // Back during a walk finishes the activity, stops location updates and still writes a
        // header for the running track.
        map.onBackPressed();
        TestSupport.settle();
        assertTrue(map.isFinishing());
        assertFalse(PreferencesTools.requestingLocationUpdates(app));
        assertNotNull(onDisk(() -> AppDatabase.getInstance(app).trackHeaderDao().getTrackHeaderById(trackId)));
    }

    @Test
    public void compassTurnsTheMapOnlyWhenRotationIsByCompass() throws Exception {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        // Registered before the map opens, so the map can find a rotation vector sensor when it
        // starts listening.
        Sensor rotationVector = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensors).addSensor(rotationVector);
        MapActivity map = openMapFromPointsTab();
        GoogleMap googleMap = mapOf(map);
        // A rotation vector holds axis × sin(θ/2) and then cos(θ/2); z = sin(π/4) with w =
        // cos(π/4) gives θ/2 = 45°, so a 90° turn about the vertical axis.
        float[] turnedQuarter = {0f, 0f, (float) Math.sin(Math.PI / 4), (float) Math.cos(Math.PI / 4)};

        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotationVector, turnedQuarter).build());
        // With the default rotation type the compass event leaves the bearing at 0.
        assertEquals(0f, googleMap.getCameraPosition().bearing, 0f);
        map.findViewById(R.id.btn_rotation_type).performClick();
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotationVector, turnedQuarter).build());
        // After switching to compass rotation the same event turns the camera by 90°; the sign
        // depends on convention, so only its size is checked, within 1°.
        assertEquals(90f, Math.abs(googleMap.getCameraPosition().bearing), 1f);
    }

    @Test
    public void linkOpenedBeforeLocationIsGrantedShowsItsTargetOnceGranted() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapActivity map = openLink("https://maps.google.com/?q=55.75,37.61");
        GoogleMap googleMap = mapOf(map);
        // Without the permission the link's point is not drawn yet, and the map requests location
        // instead.
        assertTrue(googleMap.getMarkers().isEmpty());
        ShadowActivity.PermissionsRequest request = shadowOf(map).getLastRequestedPermission();

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Replays the answer to the map's own request code, as the system would after the user
        // grants access.
        map.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        TestSupport.settle();
        assertEquals(55.75, googleMap.getCameraPosition().target.latitude, 1e-5);
        assertNotNull(marker(googleMap, "Oak"));
    }

    @Test
    public void withoutFixTheLatestWalkLocationIsTheTarget() throws Exception {
        // No last known fix, so the target has to come from the stored latest walk location, set
        // to SPRING.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        PreferencesTools.putLocationInSharedPreferences(app, Constants.PREF_MY_LATEST_LOCATION, fix(SPRING, 5));
        GoogleMap googleMap = mapOf(openMapFromPointsTab());
        assertEquals(SPRING, marker(googleMap, app.getString(R.string.destination)).getPosition());
        assertNotNull(marker(googleMap, "Oak"));
        assertEquals(SPRING, googleMap.getCameraPosition().target);
        // So does a link without a point
        for (String link : new String[] {"https://maps.google.com/?q=Moscow", "https://maps.google.com/?q=55.75"}) {
            googleMap = mapOf(openLink(link));
            assertEquals(SPRING, marker(googleMap, app.getString(R.string.destination)).getPosition());
        }
    }

    // ---- helpers

    private MapActivity openMapFromPointsTab() throws Exception {
        // Settles after setup so the places screen has loaded its list before the menu click.
        PlacesActivity places = Robolectric.buildActivity(PlacesActivity.class).setup().get();
        TestSupport.settle();
        shadowOf(places).clickMenuItem(R.id.action_map);
        // Starts the map with the exact intent the places screen built, not one made up by the
        // test.
        return start(shadowOf(places).getNextStartedActivity());
    }

    private MapActivity start(Intent intent) throws Exception {
        // Kept in the field so job21 can recreate this same activity.
        controller = Robolectric.buildActivity(MapActivity.class, intent).setup();
        TestSupport.settle();
        return controller.get();
    }

    private MapActivity openLink(String link) throws Exception {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        // Finds the activity the manifest declares for this VIEW link, then makes the intent
        // explicit so buildActivity can start it.
        String activity = app.getPackageManager().resolveActivity(intent, 0).activityInfo.name;
        return start(intent.setClassName(app, activity));
    }

    private static AlertDialog saveDialogForMarkAt(MapActivity map, GoogleMap googleMap, LatLng point) {
        map.onMapLongClick(point);
        Marker mark = markerAt(googleMap, point);
        // A fresh long-press mark has tag 0L, unlike saved places, which are tagged with their
        // ids; this is what the info window click checks to offer saving.
        assertEquals(0L, mark.getTag());
        map.onInfoWindowClick(mark);
        shadowOf(getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static GoogleMap mapOf(MapActivity activity) {
        // The callback cannot assign a local, so a one-slot array holds the map; it stays null if
        // idle does not deliver the callback.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(getMainLooper()).idle();
        return map[0];
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            // Returns the first marker with an equal title, or null, which tests use to assert a
            // marker is gone.
            if (title.equals(marker.getTitle())) return marker;
        }
        return null;
    }

    private static Marker markerAt(GoogleMap map, LatLng position) {
        for (Marker marker : map.getMarkers()) {
            // Matches by exact LatLng equality, with no tolerance.
            if (position.equals(marker.getPosition())) return marker;
        }
        return null;
    }

    private void addPlace(String name, LatLng latLng) throws Exception {
        // Id 0L and accuracy 8 m; it settles so the insert is finished before any map opens.
        DataRepository.getInstance(app).insertPlace(new PlaceEntity(0L, name, latLng, 8));
        TestSupport.settle();
    }

    private PlaceEntity placeNamed(String name) {
        // The open map observes the list, so it is current.
        for (PlaceEntity place : DataRepository.getInstance(app).getAllPlaces().getValue()) {
            if (name.equals(place.getPlaceName())) return place;
        }
        return null;
    }

    private Intent walkNotificationIntent() {
        Notification shown = shadowOf(notificationManager()).getNotification(Constants.NOTIFICATION_ID);
        // The notification's content PendingIntent keeps the intent it opens, which carries the
        // walk's target extras.
        return shadowOf(shown.contentIntent).getSavedIntent();
    }

    private List<TrackPoint> trackPoints(long trackId) throws Exception {
        return onDisk(() -> AppDatabase.getInstance(app).trackDao().getTrackById(trackId));
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static Location fix(LatLng latLng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latLng.latitude);
        location.setLongitude(latLng.longitude);
        location.setAccuracy(accuracy);
        // The time grows with elapsed realtime, so after idleFor each fix is later than the one
        // before it.
        location.setTime(1_600_000_000_000L + SystemClock.elapsedRealtime());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The GPS gives a fix after the given seconds (the request asks for one each 10 s). */
    private void walkTo(LatLng latLng, float accuracy, long afterSeconds) throws Exception {
        // Moves the main looper clock forward first, so the service and map see the given seconds
        // pass before the fix arrives.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(afterSeconds));
        shadowOf(locationManager).simulateLocation(fix(latLng, accuracy));
        TestSupport.settle();
    }

    private static <T> T onDisk(Callable<T> query) throws Exception {
        // The query runs on the disk IO executor rather than the test thread; get blocks until it
        // has run and rethrows its failure wrapped in ExecutionException.
        FutureTask<T> task = new FutureTask<>(query);
        AppExecutors.getInstance().diskIO().execute(task);
        return task.get();
    }
}
