/*
 * Robolectric tests that drive the launcher screen's Tracks tab (position 1 of its pager) against
 * the app's real Room database. Each test records tracks with record(), which stores fixes one at
 * a time through DataRepository and then writes the header. It then opens the screen with
 * openTracks() and works through rows, menu items, pop-ups and dialogs. Rows are told apart by the
 * start time they show, which the recorded map turns back into track ids. After every step that
 * posts database work, settle() or clickDialog() waits for the disk executor and runs the main
 * looper. Reads in header() and points() queue on that same executor, so they see every write
 * posted before them.
 */
package su.selralia.forestplaces.ui;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.FutureTask;

import su.selralia.forestplaces.AppExecutors;
import su.selralia.forestplaces.Constants;
import su.selralia.forestplaces.DataRepository;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.TestSupport;
import su.selralia.forestplaces.db.AppDatabase;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.db.Track;
import su.selralia.forestplaces.db.TrackHeader;
import su.selralia.forestplaces.db.TrackPoint;
import su.selralia.forestplaces.utils.PreferencesTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 11-17: the Tracks tab, run from the launcher screen on tracks recorded as guidance records
 * them (fixes stored one by one, the header written at stop).
 */
@RunWith(RobolectricTestRunner.class)
public class TracksJobsTest {

    /**
     * Milliseconds; steps and durations are built from it, e.g. 20 * MINUTE = 1 200 000 ms for the
     * night track.
     */
    private static final long MINUTE = 60_000L;
    private Application app;
    private ActivityController<PlacesActivity> controller;
    private PlacesActivity places;
    private MapActivity mapActivity;
    private long walkStart, nightStart;
    /**
     * Start text (dd.MM.yyyy HH:mm) of each recorded track mapped to its id; rowIds reads rows
     * back through it, so every track in a test needs its own start minute.
     */
    private final Map<String, Long> recorded = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        // Finishes what an earlier test left on the disk thread and the main looper before the
        // singletons it uses are dropped.
        TestSupport.settle();
        TestSupport.resetSingletons();
        // Set before any activity is built; tearDown clears it so it does not carry over to later
        // tests.
        System.setProperty("robolectric.bindRealServices", "true"); // the map binds guidance
        app = RuntimeEnvironment.getApplication();
        // With the permission granted, getMyLocation skips the request and goes straight to the
        // last known fix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        System.clearProperty("robolectric.bindRealServices");
    }

    /** Track 1: 40 days ago, 10:00, 2.5 min north; track 2: two days ago 23:50 to 00:10, east. */
    private void recordTwoTracks() throws Exception {
        // 40 days back at 10:00:00.000 local time; three fixes 75 000 ms apart, so the track ends
        // 150 000 ms (2.5 min) after it starts, running 55.0 to 55.002 north.
        walkStart = at(40, 10, 0);
        record(1, walkStart, 75_000L, 55.0, 37.0, 55.001, 37.0, 55.002, 37.0);
        nightStart = at(2, 23, 50);
        // Two fixes 20 minutes apart: 23:50 two days back to 00:10 the next day, so the finish
        // falls on a later date than the start.
        record(2, nightStart, 20 * MINUTE, 55.0, 37.0, 55.0, 37.02);
        // Guidance stores where the last walk ended
        Location end = new Location(LocationManager.GPS_PROVIDER);
        end.setLatitude(55.0);
        end.setLongitude(37.02);
        // Stored where guidance keeps the end of the last walk; jobs 12 and 13 check that it adds
        // no marker to the map.
        PreferencesTools.putLocationInSharedPreferences(app, Constants.PREF_MY_LATEST_LOCATION, end);
    }

    // ---- jobs ----

    @Test
    public void job11_listsTracksWithTimesDurationLengthNameAndLock() throws Exception {
        recordTwoTracks();
        TrackHeader night = header(2);
        night.setName("Night walk");
        night.setLocked(1);
        DataRepository.getInstance(app).updateTrackHeader(night);
        openTracks();

        // The latest finish comes first
        assertEquals(dateTime(nightStart), text(row(0), R.id.tv_start));
        assertEquals(dateTime(nightStart + 20 * MINUTE), text(row(0), R.id.tv_finish));
        assertEquals("20 min", text(row(0), R.id.tv_duration));
        // 0.02 degrees of longitude at latitude 55 is about 0.02 * 111.3 km * cos 55° ≈ 1.28 km.
        assertEquals("1.28 km", text(row(0), R.id.tv_len));
        assertEquals("Night walk", text(row(0), R.id.tv_name));
        assertEquals(R.drawable.ic_lock_black, icon(row(0), R.id.iv_lock));
        // Same day: the finish shows the time only; 2.5 min rounds to 3
        assertEquals(dateTime(walkStart), text(row(1), R.id.tv_start));
        // Start and finish fall on the same date, so only HH:mm is shown; 150 000 = 2 * 75 000.
        assertEquals(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(walkStart + 150_000L),
                text(row(1), R.id.tv_finish));
        assertEquals("3 min", text(row(1), R.id.tv_duration));
        // Two steps of 0.001 degree of latitude, about 111 m each, 222 m in all, shown as 220 m.
        assertEquals("220 m", text(row(1), R.id.tv_len));
        assertEquals(View.GONE, row(1).findViewById(R.id.tv_name).getVisibility());
        assertEquals(R.drawable.ic_lock_open_gray, icon(row(1), R.id.iv_lock));
        assertEquals(View.GONE, places.findViewById(R.id.empty_text).getVisibility());

        // Sorting by distance with no location known: the list stays as it is
        shadowOf(places).clickMenuItem(R.id.action_sort_by_distance);
        // No fix was given to the fused client here, so the tab refuses the sort and keeps its
        // order.
        assertEquals(app.getString(R.string.no_location_data), ShadowToast.getTextOfLatestToast());
        assertEquals("Night walk", text(row(0), R.id.tv_name));
        // A track recorded meanwhile shows at once
        record(3, at(1, 12, 0), MINUTE, 56.0, 38.0, 56.001, 38.0);
        assertEquals(Arrays.asList(3L, 2L, 1L), rowIds());

        // A new places screen, started while this one is still there, lists them too
        openTracks();
        assertEquals(Arrays.asList(3L, 2L, 1L), rowIds());
    }

    @Test
    public void job12_showsOneTrackOnMapFromRowAndPopUp() throws Exception {
        recordTwoTracks();
        openTracks();
        // Row 1 is the walk with three fixes, hence three points in the extra.
        row(1).performClick();
        TestSupport.settle();
        Intent intent = nextStarted();
        assertEquals(3, intent.getParcelableArrayListExtra("instance_track_points").size());
        GoogleMap map = openMap(intent);
        assertEquals(1, map.getPolylines().size());
        // The camera fits the track; the end of the last walk is no target
        assertLatLng(55.001, 37.0, map.getCameraPosition().target);
        assertEquals(0, map.getMarkers().size());
        // A place added meanwhile redraws the places and leaves the track
        DataRepository.getInstance(app).insertPlace(new PlaceEntity(0L, "Oak", new LatLng(55.0, 37.0), 8));
        TestSupport.settle();
        assertEquals(1, map.getMarkers().size());
        assertEquals(1, map.getPolylines().size());

        // Long-press row 0 (the night track) and take the pop-up's first item; the map centres at
        // 37.01, the middle of 37.0 to 37.02.
        popUp(0, 0);
        TestSupport.settle();
        map = openMap(nextStarted());
        assertEquals(1, map.getPolylines().size());
        assertLatLng(55.0, 37.01, map.getCameraPosition().target);
    }

    @Test
    public void job13_showsPickedTracksOnMap() throws Exception {
        recordTwoTracks();
        openTracks();
        // No track picked: a prompt, no map
        shadowOf(places).clickMenuItem(R.id.action_map);
        TestSupport.settle();
        assertEquals(app.getString(R.string.pick_tracks_for_map), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(places).getNextStartedActivity());

        row(0).findViewById(R.id.cb_pick).performClick();
        row(1).findViewById(R.id.cb_pick).performClick();
        shadowOf(places).clickMenuItem(R.id.action_map);
        TestSupport.settle();
        Intent intent = nextStarted();
        // The tracks cross a process boundary on a device: hand them over parcelled
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Intent received = Intent.CREATOR.createFromParcel(parcel);
        received.setExtrasClassLoader(Track.class.getClassLoader());
        List<Track> tracks = received.getParcelableArrayListExtra("instance_stored_tracks");
        assertEquals(2, tracks.size());
        // Track 0 is the night track, which has two fixes.
        assertEquals(2, tracks.get(0).getListOfPoints().size());
        GoogleMap map = openMap(received);
        assertEquals(2, map.getPolylines().size());
        // The middle of the box around both tracks: latitude 55.0 to 55.002, longitude 37.0 to
        // 37.02.
        assertLatLng(55.001, 37.01, map.getCameraPosition().target);
        assertEquals(0, map.getMarkers().size());
        // No target is set from these tracks, so guidance asks for one.
        mapActivity.findViewById(R.id.fab_guidance).performClick();
        assertEquals(app.getString(R.string.pick_target_place_on_map), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void job14_locksAndUnlocksByLockIcon() throws Exception {
        recordTwoTracks();
        openTracks();
        // A quick second tap comes before the rows are laid out again
        View lock = row(1).findViewById(R.id.iv_lock);
        lock.performClick();
        lock.performClick();
        TestSupport.settle();
        assertEquals(1, header(1).getLocked());
        assertEquals(R.drawable.ic_lock_black, icon(row(1), R.id.iv_lock));

        // Unlocking asks first; No keeps the lock
        row(1).findViewById(R.id.iv_lock).performClick();
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, header(1).getLocked());
        row(1).findViewById(R.id.iv_lock).performClick();
        assertEquals(app.getString(R.string.unlock_track_for_deletion), ((TextView) ShadowDialog
                .getLatestDialog().findViewById(R.id.alertTitle)).getText().toString());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, header(1).getLocked());
        assertEquals(R.drawable.ic_lock_open_gray, icon(row(1), R.id.iv_lock));
        // Only the tapped track changes; track 2 stays unlocked.
        assertEquals(0, header(2).getLocked());
    }

    @Test
    public void job15_namesTrackFromPopUp() throws Exception {
        recordTwoTracks();
        openTracks();
        // Long-press row 1 (the walk) and take item 1, the naming dialog.
        popUp(1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText("Lake loop");
        // Cancelling drops the typed name; the stored name stays the empty string.
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("", header(1).getName());

        popUp(1, 1);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_name)).setText("Lake loop");
        // The dialog's lock box locks the track along with the rename.
        dialog.findViewById(R.id.cb_lock).performClick();
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Lake loop", header(1).getName());
        assertEquals(1, header(1).getLocked());
        assertEquals("Lake loop", text(row(1), R.id.tv_name));
        assertEquals(R.drawable.ic_lock_black, icon(row(1), R.id.iv_lock));
        assertEquals("", header(2).getName());
    }

    @Test
    public void job16_deletesTrackByCrossOrPopUpButNotLockedOne() throws Exception {
        recordTwoTracks();
        // Track 3 is newest, so rows run 3, 2, 1 and row 1 is the locked track 2.
        record(3, at(1, 12, 0), MINUTE, 56.0, 38.0, 56.001, 38.0);
        TrackHeader named = header(1);
        named.setName("Lake loop");
        DataRepository.getInstance(app).updateTrackHeader(named);
        TrackHeader locked = header(2);
        locked.setLocked(1);
        DataRepository.getInstance(app).updateTrackHeader(locked);
        openTracks();
        // Back once from another screen
        controller.pause().stop().restart().start().resume();
        TestSupport.settle();

        // Locked: refused at once
        row(1).findViewById(R.id.iv_delete).performClick();
        assertEquals(app.getString(R.string.track_protected_from_deletion), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        row(0).findViewById(R.id.iv_delete).performClick();
        // Track 3 has no name, so the plain question is shown.
        assertEquals("Delete the track?", message());
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Arrays.asList(3L, 2L, 1L), rowIds());
        row(0).findViewById(R.id.iv_delete).performClick();
        // A one-element array, because the anonymous observer can only capture effectively final
        // locals; it is registered after the dialog opens, so only the confirmed deletion counts.
        int[] updates = {0};
        list().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { updates[0]++; }
        });
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, updates[0]);
        assertEquals(Arrays.asList(2L, 1L), rowIds());
        // Deleting a track removes its points as well as its header.
        assertTrue(points(3).isEmpty());

        // Row 1 is now track 1, named Lake loop; item 2 of its pop-up deletes, and the question
        // quotes the name.
        popUp(1, 2);
        assertEquals("Delete \"Lake loop\"?", message());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Collections.singletonList(2L), rowIds());
        assertTrue(points(1).isEmpty());
        // The locked track 2 keeps both its fixes.
        assertEquals(2, points(2).size());
    }

    @Test
    public void job17_deletesPickedTracksOrTracksOlderThanDays() throws Exception {
        recordTwoTracks();
        record(3, at(1, 12, 0), MINUTE, 56.0, 38.0, 56.001, 38.0);
        // Track 4 starts 20 days back and is locked below.
        record(4, at(20, 12, 0), MINUTE, 56.0, 38.0, 56.001, 38.0);
        TrackHeader locked = header(4);
        locked.setLocked(1);
        DataRepository.getInstance(app).updateTrackHeader(locked);
        // Rows by finish: 3 (1 day back), 2 (2 days), 4 (20 days), 1 (40 days).
        openTracks();

        // Picked tracks: the unlocked one goes, the locked one stays
        row(0).findViewById(R.id.cb_pick).performClick();
        row(2).findViewById(R.id.cb_pick).performClick();
        shadowOf(places).clickMenuItem(R.id.action_delete);
        assertEquals(app.getString(R.string.msg_del_selected_records),
                message());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(2L, 4L, 1L), rowIds());

        // Row 1 now holds the locked track 4, which stayed; its pick is cleared after the
        // deletion.
        assertFalse(((CheckBox) row(1).findViewById(R.id.cb_pick)).isChecked());

        // None picked: older than N days; 0 days is taken as 1
        shadowOf(places).clickMenuItem(R.id.action_delete);
        // Runs the looper so the days dialog is shown before it is read.
        idle();
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText field = days.findViewById(R.id.et_days);
        assertEquals("30", field.getText().toString());
        // The field rewrites 0 as 1, and the label switches to the singular form.
        field.setText("0");
        assertEquals("1", field.getText().toString());
        assertEquals("Tracks older than 1 day", ((TextView) days.findViewById(R.id.tv_days)).getText().toString());
        field.setText("7");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Seven days: 7 * 24 * 60 * 60 000 ms before now, formatted like the start times.
        String cutoff = dateTime(System.currentTimeMillis() - 7 * 24 * 60 * MINUTE);
        assertEquals("Delete the unlocked tracks older than " + cutoff + "?",
                message());
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Only track 1 (40 days, unlocked) is older than the cutoff without a lock; the locked
        // track 4 (20 days) stays.
        assertEquals(Arrays.asList(2L, 4L), rowIds());
        assertTrue(points(1).isEmpty());

        // Any count the field takes: 30000 days keeps the recent track
        shadowOf(places).clickMenuItem(R.id.action_delete);
        idle();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.et_days)).setText("30000");
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(Arrays.asList(2L, 4L), rowIds());
    }

    // ---- rules ----

    @Test
    public void sortByDistance_putsTrackWhoseBoxHoldsTheLocationFirst() throws Exception {
        recordTwoTracks();
        record(3, at(1, 12, 0), MINUTE, 56.0, 38.0, 56.001, 38.0);
        // The walk's middle fix, so it lies inside track 1's box; it is set as the GPS provider's
        // last known location.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(55.001);
        here.setLongitude(37.0);
        shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        openTracks();
        assertEquals(Arrays.asList(3L, 2L, 1L), rowIds());
        shadowOf(places).clickMenuItem(R.id.action_sort_by_distance);
        assertEquals(Arrays.asList(1L, 2L, 3L), rowIds());
        // The activity stores an order only when the shown tab applied it, so this confirms the
        // distance sort took effect.
        assertEquals(1, PreferencesTools.getSortOrder(app));

        // Brought back on this tab after the system ended the app: the fix comes before the load
        Bundle state = new Bundle();
        // onSaveInstanceState puts the sort order and the current location into this bundle.
        controller.pause().saveInstanceState(state).stop();
        // Dropping the database and repository singletons stands in for the system ending the
        // process.
        TestSupport.resetSingletons();
        // Room's queries are held until the main looper has run what setup posted, so the restored
        // fix reaches the tab before its list loads; settle then runs the held queries.
        TestSupport.withQueriesHeld(() -> places = Robolectric.buildActivity(PlacesActivity.class).setup(state).get());
        TestSupport.settle();
        assertEquals(Arrays.asList(1L, 2L, 3L), rowIds());
    }

    @Test
    public void pickedTracksSurviveRecreation() throws Exception {
        recordTwoTracks();
        // Built by hand rather than with openTracks, so the activity has only one settle before
        // the pick.
        controller = Robolectric.buildActivity(PlacesActivity.class).setup();
        places = controller.get();
        ((ViewPager) places.findViewById(R.id.view_pager)).setCurrentItem(1);
        TestSupport.settle();
        row(1).findViewById(R.id.cb_pick).performClick();
        // The recreated activity must restore the pick on row 1 (the walk).
        places = controller.recreate().get();
        TestSupport.settle();
        assertTrue(((CheckBox) row(1).findViewById(R.id.cb_pick)).isChecked());
        shadowOf(places).clickMenuItem(R.id.action_map);
        TestSupport.settle();
        List<Track> tracks = nextStarted().getParcelableArrayListExtra("instance_stored_tracks");
        assertEquals(1, tracks.size());
        // The one picked track is the walk, with three fixes.
        assertEquals(3, tracks.get(0).getListOfPoints().size());
    }

    // ---- helpers ----

    private void openTracks() throws Exception {
        // The first settle lets the screen load; the second follows the switch to the Tracks tab.
        controller = Robolectric.buildActivity(PlacesActivity.class).setup();
        places = controller.get();
        TestSupport.settle();
        ((ViewPager) places.findViewById(R.id.view_pager)).setCurrentItem(1);
        TestSupport.settle();
    }

    /** Stores the fixes one after another, then the header, as guidance and its stop do. */
    private void record(long trackId, long start, long step, double... latLng) throws Exception {
        DataRepository repository = DataRepository.getInstance(app);
        // latLng holds pairs; fix i gets time start + i * step, e.g. 75 000 ms steps give start,
        // +75 s and +150 s.
        for (int i = 0; i < latLng.length / 2; i++) {
            repository.insertTrackPoint(new TrackPoint(trackId, start + i * step, latLng[2 * i], latLng[2 * i + 1], 5));
        }
        // The header is written only after every fix is stored, the order in which guidance stops.
        repository.writeTrackHeader(trackId);
        TestSupport.settle();
        // Keyed by the same format rowIds reads from the start column.
        recorded.put(dateTime(start), trackId);
    }

    private static long at(int daysAgo, int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        // The date moves back first, then the clock fields are set; e.g. at(2, 23, 50) gives
        // 23:50:00.000 two days before today, local time.
        calendar.add(Calendar.DATE, -daysAgo);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private static String dateTime(long time) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(time);
    }

    private <T> T query(java.util.concurrent.Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        // diskIO is single-threaded and runs tasks in order, so this read runs after every write
        // posted before it; get blocks the test thread and rethrows a task failure as
        // ExecutionException.
        AppExecutors.getInstance().diskIO().execute(task);
        return task.get();
    }

    private TrackHeader header(long trackId) throws Exception {
        return query(() -> AppDatabase.getInstance(app).trackHeaderDao().getTrackHeaderById(trackId));
    }

    private List<TrackPoint> points(long trackId) throws Exception {
        return query(() -> AppDatabase.getInstance(app).trackDao().getTrackById(trackId));
    }

    private RecyclerView list() {
        return places.findViewById(R.id.rv_track_list);
    }

    private View row(int position) {
        RecyclerView list = list();
        // Runs the looper first so the list is laid out; findViewHolderForAdapterPosition gives
        // null for a row that is not laid out, and the itemView read would then throw.
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Track ids of the rows, known by the start they show. */
    private List<Long> rowIds() {
        RecyclerView list = list();
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Each row's start text is looked up in recorded, so a row from a track not recorded
            // through record() yields null.
            ids.add(recorded.get(text(row(i), R.id.tv_start)));
        }
        return ids;
    }

    private void popUp(int row, int item) {
        // The long-press opens a pop-up in its own window; the last root view name is taken as
        // that newest window, and its item is clicked by position.
        row(row).performLongClick();
        idle();
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        ListView list = find(windows.getRootView(names[names.length - 1]), ListView.class);
        list.performItemClick(list.getChildAt(item), item, item);
        idle();
    }

    private static void clickDialog(int button) throws Exception {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestSupport.settle();
    }

    private static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    private Intent nextStarted() {
        // Robolectric hands out each started intent once, so successive calls return successive
        // starts.
        Intent intent = shadowOf(places).getNextStartedActivity();
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Opens the map as started and takes the map its fragment hands over. */
    private GoogleMap openMap(Intent intent) throws Exception {
        mapActivity = Robolectric.buildActivity(MapActivity.class, intent).setup().get();
        TestSupport.settle();
        GoogleMap[] shown = new GoogleMap[1];
        ((SupportMapFragment) mapActivity.getSupportFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(map -> shown[0] = map);
        idle();
        return shown[0];
    }

    private static void assertLatLng(double lat, double lng, LatLng actual) {
        // A tolerance of 1e-9 degrees allows for floating-point error in the computed midpoints.
        assertEquals(lat, actual.latitude, 1e-9);
        assertEquals(lng, actual.longitude, 1e-9);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row, int id) {
        // Compares the resource id the drawable was inflated from, not pixels.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Depth-first over the children in order; the first match wins, or null if none.
     */
    private static <T> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
