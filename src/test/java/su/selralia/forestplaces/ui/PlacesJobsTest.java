/*
 * Drives the app's place screens end to end under Robolectric, mostly from PlacesActivity as a
 * user would, and checks what ends up on screen, in the database and in the app's pictures and
 * cache folders. Each test seeds places through DataRepository with store, opens screens with the
 * open helpers, and answers the intents those screens start, such as the camera, voice input,
 * choosers and dialogs. Background work is waited on with TestSupport.settle and settleUntil, and
 * main-thread work with idle. Database checks read through dbRows, and on-screen checks through
 * row, rowNames, coordinates and screen. setUp resets the shared singletons before each test, so
 * one test's database and repository do not carry into the next.
 */
package su.selralia.forestplaces.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.speech.RecognizerIntent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import su.selralia.forestplaces.AppExecutors;
import su.selralia.forestplaces.DataRepository;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.TestSupport;
import su.selralia.forestplaces.db.AppDatabase;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.db.PlaceLocation;
import su.selralia.forestplaces.utils.PreferencesTools;
import su.selralia.forestplaces.utils.PlaceTools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 2-10: the places, run from the launcher screen as a user runs them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlacesJobsTest {

    /**
     * One hour in milliseconds; store multiplies it by a place's hour, so a larger hour gives a
     * later place.
     */
    private static final long HOUR = 3600_000L;
    /**
     * Shared by every helper for resources, files and package-manager shadows.
     */
    private Application app;
    private LocationManager gps;
    private File pictures;
    /**
     * The launcher screen under test; it stays null until openPlaces runs, and openFromPlaces and
     * openRow open it on first use.
     */
    private PlacesActivity places;

    @Before
    public void setUp() throws Exception {
        // Clears the app's singletons so each test starts with an empty database and fresh
        // repository and executors.
        TestSupport.resetSingletons();
        app = RuntimeEnvironment.getApplication();
        // Location is granted by default; job03 denies it itself to walk the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        gps = (LocationManager) app.getSystemService(Application.LOCATION_SERVICE);
        // With GPS on, the detail screen can take fixes; newPlaceWithoutFixIsRefused turns it off
        // to get the settings prompt.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The app's photos live here; tests check photo files by name in this folder.
        pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    // ---- jobs ----

    @Test
    public void job02_listsPlacesByTimeWithDistanceAndEmptyText() throws Exception {
        // A last known fix at the place "Old spring" is stored at, so its row shows 0 m.
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(55.0, 37.0, 5));
        openPlaces();
        // With no places stored, the free-version empty view is shown.
        assertEquals(View.VISIBLE, places.findViewById(R.id.free_ver_empty_list).getVisibility());
        assertTrue(text(places.findViewById(R.id.tv_empty_list)).contains("Up to 10 places"));

        // Stored at hour 1 with a note over forty characters and no photo.
        store("Old spring", "A long note that is cut after forty characters", 55.0, 37.0, 1, null);
        store("New oak", "", 55.001, 37.0, 2, "FR2.jpg");
        // Time order puts the newer place, stored at hour 2, first.
        assertEquals(Arrays.asList("New oak", "Old spring"), rowNames());
        assertEquals(View.GONE, places.findViewById(R.id.free_ver_empty_list).getVisibility());
        // The fix sits a thousandth of a degree of latitude south of New oak, about 111 m, and the
        // row reads 110 m.
        assertEquals("110 m", text(row(0).findViewById(R.id.tv_len)));
        assertEquals("0 m", text(row(1).findViewById(R.id.tv_len)));
        // The note is cut to its first 40 characters: "A long note that is cut after forty char"
        // is exactly 40.
        assertEquals("A long note that is cut after forty char", text(row(1).findViewById(R.id.tv_description)));

        // A row rebound before its photo has loaded (none in memory, as in a long list) keeps the
        // icon of its new place
        Glide.with(places).clear((View) row(0).findViewById(R.id.iv_thumbnail_photo));
        // Emptying Glide's memory cache means no photo can be drawn at once; any load must finish
        // later.
        Glide.get(app).clearMemory();
        // Outside the RecyclerView's own binding, a fresh holder is bound first to New oak, which
        // has a photo, and then to Old spring, which has none.
        PointsAdapter adapter = (PointsAdapter) list().getAdapter();
        PointsAdapter.PointViewHolder holder = adapter.createViewHolder(list(), 0);
        adapter.bindViewHolder(holder, 0);
        adapter.bindViewHolder(holder, 1);
        ImageView icon = holder.itemView.findViewById(R.id.iv_thumbnail_photo);
        // The icon shown for the photo-less place, captured right after the second bind.
        Drawable shown = icon.getDrawable();
        // Settles up to ten times, stopping early once the drawable changes, so a late photo load
        // for New oak would show here.
        for (int i = 0; i < 10 && icon.getDrawable() == shown; i++) TestSupport.settle();
        // The same drawable must remain: the load started for the first bind must not overwrite
        // the rebound row.
        assertSame(shown, icon.getDrawable());
    }

    @Test
    public void job03_addPlaceWithFixVoiceAndCameraPhoto() throws Exception {
        // A place already stored, so the new one is the second row and the second database row.
        store("Old spring", "", 55.0, 37.0, 1, null);
        // First use: the location permission is asked for, and updates start once it is granted
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Opening a new place with the permission denied makes the detail screen ask for it.
        PlaceDetailActivity detail = openFromPlaces(R.id.fab_add);
        // The asked request code must be 77, the code passed back through
        // onRequestPermissionsResult below.
        assertEquals(77, shadowOf(detail).getLastRequestedPermission().requestCode);
        // A fix sent before the grant must not reach the screen, so the latitude stays empty.
        shadowOf(gps).simulateLocation(fix(55.0, 37.0, 5));
        idle();
        assertEquals("", text(detail.findViewById(R.id.tv_latitude)));
        // The grant and its callback together start location updates.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        detail.onRequestPermissionsResult(77, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_GRANTED});
        TextView accuracy = detail.findViewById(R.id.tv_accuracy);
        int ownColor = accuracy.getCurrentTextColor();
        // A fix with accuracy 47 shows the accuracy text in red.
        shadowOf(gps).simulateLocation(fix(55.75, 37.61, 47));
        idle();
        // The accuracy number is checked here only by colour; the later fix checks the digits.
        assertEquals(Color.RED, accuracy.getCurrentTextColor());
        // Moves the main-looper clock three seconds before the next fix arrives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Accuracy 12.8 is shown as 12, and the text colour returns to the one the view started
        // with.
        shadowOf(gps).simulateLocation(fix(55.75, 37.61, 12.8f));
        idle();
        assertEquals("55.75 37.61 12", coordinates(detail));
        assertEquals(ownColor, accuracy.getCurrentTextColor());

        ((TextView) detail.findViewById(R.id.et_name)).setText("   ");
        // A name of only spaces counts as no name: a toast is shown and the screen stays open.
        detail.findViewById(R.id.btn_done).performClick();
        assertEquals(app.getString(R.string.place_must_have_name), ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());
        ((TextView) detail.findViewById(R.id.et_name)).setText("");
        // Each image button has a word
        for (int id : new int[] {R.id.btn_done, R.id.btn_take_photo, R.id.btn_voice_input, R.id.btn_get_address}) {
            assertFalse(TextUtils.isEmpty(detail.findViewById(id).getContentDescription()));
        }
        // The add button on the places screen must carry a description too.
        assertFalse(TextUtils.isEmpty(places.findViewById(R.id.fab_add).getContentDescription()));

        // Voice input starts the speech recognizer; its first result becomes the name.
        detail.findViewById(R.id.btn_voice_input).performClick();
        answer(detail, RecognizerIntent.ACTION_RECOGNIZE_SPEECH, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Collections.singletonList("Birch grove"))));
        assertEquals("Birch grove", text(detail.findViewById(R.id.et_name)));

        // Registers a camera app so the take-photo button can start one.
        handle(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        // A cancelled shot removes the file the camera was given and leaves the take-a-photo
        // placeholder visible.
        assertFalse(shoot(detail, Activity.RESULT_CANCELED).exists());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_take_a_photo).getVisibility());
        // A shot answered OK keeps its file and shows the photo view.
        File photo = shoot(detail, Activity.RESULT_OK);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_detail_photo).getVisibility());

        // Saving stores the new place on the disk executor; settle lets it finish before the
        // checks.
        detail.findViewById(R.id.btn_done).performClick();
        TestSupport.settle();
        assertTrue(detail.isFinishing());
        // The new place keeps the fix's coordinates, its accuracy cut to 12 and the camera file's
        // name; the old place keeps sigma 5 from store.
        assertEquals(Arrays.asList("Old spring||55.0|37.0|5|",
                "Birch grove||55.75|37.61|12|" + photo.getName()), dbRows());
        assertEquals(Arrays.asList("Birch grove", "Old spring"), rowNames());
    }

    @Test
    public void job04_viewPlaceFromRow() throws Exception {
        // store writes "jpeg", four bytes, into FR1.jpg; the viewer check below reads that size
        // back.
        store("Old spring", "Cold water", 55.0, 37.0, 1, "FR1.jpg");
        store("New oak", "", 56.0, 38.0, 2, null);
        // Row 1 is the older place, Old spring, under time order.
        PlaceDetailActivity detail = openRow(1);
        assertEquals("Old spring", text(detail.findViewById(R.id.et_name)));
        assertEquals("Cold water", text(detail.findViewById(R.id.tv_description)));
        assertEquals("55.0 37.0 5", coordinates(detail));
        assertFalse(text(detail.findViewById(R.id.tv_date)).isEmpty());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_detail_photo).getVisibility());
        // An existing place opens read-only, so the done button is hidden.
        assertFalse(detail.findViewById(R.id.btn_done).isShown());
        // The photo opens in a viewer app, when there is one, which can read it
        detail.findViewById(R.id.iv_detail_photo).performClick();
        // With no app able to view images, tapping the photo starts nothing.
        assertNull(shadowOf(detail).getNextStartedActivity());
        // Registers an image viewer for ACTION_VIEW with an image type.
        handle(new Intent(Intent.ACTION_VIEW).setType("image/*"));
        detail.findViewById(R.id.iv_detail_photo).performClick();
        Intent viewer = shadowOf(detail).getNextStartedActivity();
        // The viewer gets a content URI with read permission granted, not a file path.
        assertTrue((viewer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The content URI resolves through the app's own provider, and its SIZE column must equal
        // the four bytes store wrote.
        try (Cursor photo = app.getContentResolver().query(viewer.getData(), null, null, null, null)) {
            photo.moveToFirst();
            assertEquals(4, photo.getLong(photo.getColumnIndex(OpenableColumns.SIZE)));
        }

        // Up leads to a new places screen, started while the old one is still there
        shadowOf(detail).clickMenuItem(android.R.id.home);
        // The Up intent is built into a fresh places screen while the first places screen is still
        // alive.
        places = Robolectric.buildActivity(PlacesActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        TestSupport.settle();
        assertEquals(Arrays.asList("New oak", "Old spring"), rowNames());

        // A place deleted meanwhile leaves the screen empty
        Intent gone = new Intent(app, PlaceDetailActivity.class).putExtra("instance_place_id", 99L);
        // Opens a place id that no row has; after settling, the name field is still empty.
        Activity empty = Robolectric.buildActivity(PlaceDetailActivity.class, gone).setup().get();
        TestSupport.settle();
        assertEquals("", text(empty.findViewById(R.id.et_name)));
    }

    @Test
    public void job05_editNameNoteAndGalleryPhoto() throws Exception {
        store("Old spring", "Cold water", 55.0, 37.0, 1, "FR1.jpg");
        store("New oak", "", 56.0, 38.0, 2, null);
        PlaceDetailActivity detail = openRow(1);
        // The edit menu item makes the name and note fields editable.
        shadowOf(detail).clickMenuItem(R.id.action_edit);
        ((TextView) detail.findViewById(R.id.et_name)).setText("Warm spring");
        ((TextView) detail.findViewById(R.id.et_description)).setText("Warm water");

        // Take-photo here opens a chooser whose result carries the picked image.
        detail.findViewById(R.id.btn_take_photo).performClick();
        answer(detail, Intent.ACTION_CHOOSER, Activity.RESULT_CANCELED, null);
        // A cancelled choice leaves the stored photo in place.
        assertTrue(new File(pictures, "FR1.jpg").exists());

        // A gallery image outside the pictures folder, holding the text "picked" to recognise its
        // copy.
        File picked = write(new File(app.getCacheDir(), "gallery.jpg"), "picked");
        detail.findViewById(R.id.btn_take_photo).performClick();
        // The chooser answers with the gallery file's URI.
        answer(detail, Intent.ACTION_CHOOSER, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Until saved, the stored place keeps its photo
        assertTrue(new File(pictures, "FR1.jpg").exists());
        // Saving copies the picked image into the pictures folder and removes the old photo.
        shadowOf(detail).clickMenuItem(R.id.action_save);
        TestSupport.settle();
        // The visit time stays
        openPlaces();
        // The edited place still sorts after New oak, so saving did not move its time.
        assertEquals(Arrays.asList("New oak", "Warm spring"), rowNames());

        // Database rows are in id order, so the edited Old spring is first.
        List<String> rows = dbRows();
        assertTrue(rows.get(0), rows.get(0).startsWith("Warm spring|Warm water|55.0|37.0|5|FR"));
        // The new photo name is the text after the last separator of the row.
        String photo = rows.get(0).substring(rows.get(0).lastIndexOf('|') + 1);
        // The stored photo is a copy of the picked file, not the original in the cache folder.
        assertEquals("picked", read(new File(pictures, photo)));
        assertFalse(new File(pictures, "FR1.jpg").exists());
        // The other place is left unchanged.
        assertEquals("New oak||56.0|38.0|5|", rows.get(1));
    }

    @Test
    public void job06_deleteFromRowPopUpAndDetailMenu() throws Exception {
        store("Old spring", "", 55.0, 37.0, 1, "FR1.jpg");
        store("New oak", "", 56.0, 38.0, 2, "FR2.jpg");
        // Sorted by distance without a fix yet, and back once from another screen
        PreferencesTools.setSortOrder(app, 1);
        // Setup, then pause through resume, as after a visit to another screen, with distance
        // order kept and no fix at all.
        ActivityController<PlacesActivity> controller = Robolectric.buildActivity(PlacesActivity.class).setup();
        places = controller.pause().stop().restart().start().resume().get();
        TestSupport.settle();
        // Third pop-up item on the first row; the dialogs below show it asks before deleting.
        popUp(0, 2);
        // Cancelling the dialog deletes nothing.
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        TestSupport.settle();
        assertEquals(2, dbRows().size());

        // Array cell so the anonymous observer can count changes.
        int[] updates = {0};
        // onChanged fires on whole-list refreshes only, not on item-range notifications.
        list().getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { updates[0]++; }
        });
        popUp(0, 2);
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        TestSupport.settle();
        // The delete brings exactly one whole-list refresh of the list.
        assertEquals(1, updates[0]);
        assertEquals(Collections.singletonList("Old spring"), rowNames());
        // The deleted place's photo file is removed with it.
        assertFalse(new File(pictures, "FR2.jpg").exists());

        // Deleting from the detail screen's menu finishes that screen and removes the last place
        // and its photo.
        PlaceDetailActivity detail = openRow(0);
        shadowOf(detail).clickMenuItem(R.id.action_delete);
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        TestSupport.settle();
        assertTrue(detail.isFinishing());
        assertTrue(dbRows().isEmpty());
        assertFalse(new File(pictures, "FR1.jpg").exists());
    }

    @Test
    public void job07_shareZipsPlaceJsonAndPhotoThroughChooser() throws Exception {
        store("Old spring", "Cold water", 55.0, 37.0, 1, "FR1.jpg");
        store("New oak", "", 56.0, 38.0, 2, null);
        PlaceDetailActivity detail = openRow(1);
        // No app takes the archive: nothing is offered
        shadowOf(detail).clickMenuItem(R.id.action_share);
        // Share starts nothing when no app is registered for the archive type.
        assertNull(shadowOf(detail).getNextStartedActivity());

        // Registers an app for several streams of the app's own archive type, so the share can go
        // through.
        Intent send = new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/vnd.forestplaces");
        handle(send);
        shadowOf(detail).clickMenuItem(R.id.action_share);
        // Share goes through a chooser that wraps the send intent.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The subject is the place name, and the text links to its coordinates.
        Intent shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Old spring", shared.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT).contains("https://maps.google.com/?q=55.0,37.0"));
        // The second stream is the archive, named after the photo with the .fpc extension.
        ArrayList<Uri> streams = shared.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // FR1.jpg gives FR1.fpc.
        assertEquals("FR1.fpc", streams.get(1).getLastPathSegment());
        // The archive, written to the external cache folder, holds the photo and place.json;
        // entries sorts the names, so order within the zip does not matter.
        assertEquals(Arrays.asList("FR1.jpg", "place.json"), entries(new File(app.getExternalCacheDir(), "FR1.fpc")));

        // The other place, without photo, from the row's pop-up
        popUp(0, 1);
        // The second pop-up item shares the place on row 0, which has no photo; its archive then
        // takes the name from_my_places.fpc and holds only place.json.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(places).getNextStartedActivity().getAction());
        assertEquals(Collections.singletonList("place.json"),
                entries(new File(app.getExternalCacheDir(), "from_my_places.fpc")));
    }

    @Test
    public void job08_importFpcFileOpenedWithTheApp() throws Exception {
        store("Old spring", "", 55.0, 37.0, 1, null);
        // An archive with place.json for a place at 60.5, 30.25 and its photo FR77.jpg holding
        // "jpeg".
        File fpc = fpc("spring.fpc", new PlaceEntity("u", "Far spring", "From a friend",
                1L, 1, "FR77.jpg", new PlaceLocation(60.5, 30.25, 7), "a", 5 * HOUR), "FR77.jpg");

        // No place.json, only a photo: the data-not-loaded message is shown.
        Activity bad = openFile(fpc("broken.fpc", null, "FR78.jpg"));
        assertTrue(screen(bad).contains(app.getString(R.string.msg_data_not_loaded)));
        // An entry named place.json holding "jpeg", which is not the JSON of a place: the same
        // message.
        Activity damaged = openFile(fpc("damaged.fpc", null, "place.json"));
        assertTrue(screen(damaged).contains(app.getString(R.string.msg_data_not_loaded)));

        // A good archive fills the detail screen with the imported place.
        Activity detail = openFile(fpc);
        assertEquals("Far spring", text(detail.findViewById(R.id.et_name)));
        assertEquals("60.5 30.25 7", coordinates(detail));
        detail.findViewById(R.id.btn_done).performClick();
        TestSupport.settle();
        assertTrue(detail.isFinishing());
        // The imported place is the second database row, after Old spring.
        assertEquals("Far spring|From a friend|60.5|30.25|7|FR77.jpg", dbRows().get(1));
        // The photo entry is unpacked into the pictures folder under its own name.
        assertEquals("jpeg", read(new File(pictures, "FR77.jpg")));

        // Opening the same archive again hides done and says the photo is already loaded.
        Activity again = openFile(fpc);
        assertFalse(again.findViewById(R.id.btn_done).isShown());
        assertTrue(screen(again).contains(app.getString(R.string.msg_photo_already_loaded)));
    }

    @Test
    public void job09_sortByDistanceOrTimeFromMainMenuIsKept() throws Exception {
        store("Near old", "", 55.001, 37.0, 1, null);
        store("Far new", "", 55.5, 37.0, 2, null);
        ActivityController<PlacesActivity> controller = Robolectric.buildActivity(PlacesActivity.class).setup();
        places = controller.get();
        TestSupport.settle();
        // With no fix, rows show no distance.
        assertEquals("", text(row(0).findViewById(R.id.tv_len)));
        // Without a location fix distance cannot sort: the choice is not kept
        shadowOf(places).clickMenuItem(R.id.action_sort_by_distance);
        // The sort order stays 2, time order, because there is no fix to sort by distance.
        assertEquals(2, PreferencesTools.getSortOrder(app));

        // A last known fix near "Near old"; recreate lets the new activity read it.
        shadowOf(gps).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(55.0, 37.0, 5));
        places = controller.recreate().get();
        TestSupport.settle();
        // Still time order after recreate: the newer "Far new" first.
        assertEquals(Arrays.asList("Far new", "Near old"), rowNames());
        // Distance order now works and is saved as 1.
        shadowOf(places).clickMenuItem(R.id.action_sort_by_distance);
        idle();
        assertEquals(Arrays.asList("Near old", "Far new"), rowNames());
        assertEquals(1, PreferencesTools.getSortOrder(app));
        // Back to time order, saved as 2.
        shadowOf(places).clickMenuItem(R.id.action_sort_by_time);
        idle();
        assertEquals(Arrays.asList("Far new", "Near old"), rowNames());
        assertEquals(2, PreferencesTools.getSortOrder(app));

        // A new start whose fix comes before the first load: the kept order once loaded
        shadowOf(places).clickMenuItem(R.id.action_sort_by_distance);
        // Saves distance order, then drops the singletons so the next start loads everything anew.
        TestSupport.resetSingletons();
        // The activity is built inside TestSupport.withQueriesHeld, so, per the comment above, its
        // fix arrives before the first load.
        TestSupport.withQueriesHeld(() -> places = Robolectric.buildActivity(PlacesActivity.class).setup().get());
        // Waits up to 100 settles for both rows.
        settleUntil(() -> list().getAdapter().getItemCount() == 2);
        // The loaded list follows the saved distance order.
        assertEquals(Arrays.asList("Near old", "Far new"), rowNames());
    }

    @Test
    public void job10_emptyListLinkAndLimitDialogOpenStore() throws Exception {
        openPlaces();
        // The empty list's link opens the paid version's store page.
        places.findViewById(R.id.tv_empty_link).performClick();
        assertStoreLink(shadowOf(places).getNextStartedActivity());

        // Ten places at hours 0 to 9, a hundredth of a degree apart in latitude.
        for (int i = 0; i < 10; i++) store("Place " + i, "", 55.0 + i / 100.0, 37.0, i, null);
        // With ten places stored, the add button shows a dialog instead of the detail screen.
        places.findViewById(R.id.fab_add).performClick();
        // The negative answer starts nothing.
        answerDialog(AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(places).getNextStartedActivity());
        places.findViewById(R.id.fab_add).performClick();
        // The positive answer opens the store link.
        answerDialog(AlertDialog.BUTTON_POSITIVE);
        assertStoreLink(shadowOf(places).getNextStartedActivity());
    }

    // ---- rules ----

    /** FetchAddressIntentService hands every address line, the last too, to the note. */
    @Test
    @Config(shadows = TwoLineGeocoder.class)
    public void addressButtonAppendsAllAddressLinesToNote() throws Exception {
        // The new place screen opens with GPS on but no fix yet.
        PlaceDetailActivity detail = openFromPlaces(R.id.fab_add);
        // Without a fix the address button starts no lookup service.
        detail.findViewById(R.id.btn_get_address).performClick();
        assertNull(shadowOf(app).getNextStartedService());

        // After a fix the button starts FetchAddressIntentService with a lookup intent.
        shadowOf(gps).simulateLocation(fix(55.75, 37.61, 10));
        idle();
        detail.findViewById(R.id.btn_get_address).performClick();
        Intent lookup = shadowOf(app).getNextStartedService();
        // The service runs on the test thread with the captured intent and TwoLineGeocoder in
        // place of the geocoder.
        Robolectric.buildIntentService(su.selralia.forestplaces.FetchAddressIntentService.class, lookup)
                .create().handleIntent();
        idle();
        // Each address line is added to the note after a line break, so the two lines give
        // "\nTverskaya 1\nMoscow".
        assertEquals("\nTverskaya 1\nMoscow", text(detail.findViewById(R.id.et_description)));
    }

    /** Without a fix a new place is refused, and GPS off asks for the location settings. */
    @Test
    public void newPlaceWithoutFixIsRefused() throws Exception {
        // With GPS off and no fix, the detail screen shows the set-GPS-on prompt.
        shadowOf(gps).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        PlaceDetailActivity detail = openFromPlaces(R.id.fab_add);
        assertTrue(screen(detail).contains(app.getString(R.string.set_gps_on)));
        ((TextView) detail.findViewById(R.id.et_name)).setText("Nowhere");
        // Done with a name but no fix shows a toast and saves nothing.
        detail.findViewById(R.id.btn_done).performClick();
        TestSupport.settle();
        assertEquals(app.getString(R.string.msg_location_is_undefined), ShadowToast.getTextOfLatestToast());
        assertFalse(detail.isFinishing());
        assertTrue(dbRows().isEmpty());
    }

    /** An import past places_count_limit is refused by PlaceDetailActivity's own check, also
     *  when the file is opened while the app is not running. */
    @Test
    public void importPastLimitIsRefused() throws Exception {
        // Ten stored places, the count the limit checks here allow.
        for (int i = 0; i < 10; i++) store("Place " + i, "", 55.0, 37.0, i, null);
        // An eleventh place in an archive, without a photo.
        File fpc = fpc("eleventh.fpc", new PlaceEntity("u", "Eleventh", "", 1L, 1, null,
                new PlaceLocation(60.5, 30.25, 7), "a", HOUR));
        // Opening the archive goes straight to PlaceDetailActivity, as when the app was not
        // running.
        Activity detail = openFile(fpc);
        // The user reads the screen before saving: the list of places has loaded by then
        settleUntil(() -> DataRepository.getInstance(app).getPlacesCount() == 10);
        // Done is refused: the screen stays open, the limit message shows, and the count stays 10.
        detail.findViewById(R.id.btn_done).performClick();
        TestSupport.settle();
        assertFalse(detail.isFinishing());
        assertTrue(screen(detail).contains("keeps up to 10 places"));
        assertEquals(10, dbRows().size());
    }

    /** Archive entries and photo names that point outside the app's folders are refused. */
    @Test
    public void importRefusesPathsOutsideItsFolders() throws Exception {
        // Both the archive entry and the place's photo name climb two folders up.
        File fpc = fpc("evil.fpc", new PlaceEntity("u", "Evil", "", 1L, 1, "../../evil.jpg",
                new PlaceLocation(60.5, 30.25, 7), "a", HOUR), "../../evil.jpg");
        // The import is refused with the data-not-loaded message.
        Activity detail = openFile(fpc);
        assertTrue(screen(detail).contains(app.getString(R.string.msg_data_not_loaded)));
        // Nothing was written at the path the entry names, relative to the cache folder.
        assertFalse(new File(app.getExternalCacheDir(), "../../evil.jpg").exists());
    }

    /** Distances of a kilometre and more are shown in km. */
    @Test
    public void distanceStringsInKilometres() {
        // 4321 m shows with two decimals as 4.32 km.
        assertEquals("4.32 km", PlaceTools.getDistanceString(app, 4321));
        // 12345 m shows as a whole 12 km.
        assertEquals("12 km", PlaceTools.getDistanceString(app, 12345));
    }

    // ---- helpers ----

    /** Stands in for the device's geocoder with one address of two lines. */
    @Implements(Geocoder.class)
    public static class TwoLineGeocoder {
        /**
         * Answers every lookup with the same single address, whatever the coordinates and maximum.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) {
            // Line indexes 0 and 1 give the two lines the address test expects in the note.
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, "Tverskaya 1");
            address.setAddressLine(1, "Moscow");
            return Collections.singletonList(address);
        }
    }

    /**
     * Setup runs create, start and resume; settle then lets the first load fill the list.
     */
    private void openPlaces() throws Exception {
        places = Robolectric.buildActivity(PlacesActivity.class).setup().get();
        TestSupport.settle();
    }

    /**
     * Clicks a view on the places screen, opening that screen first if needed, and returns the
     * detail screen it starts.
     */
    private PlaceDetailActivity openFromPlaces(int clickedId) throws Exception {
        if (places == null) openPlaces();
        places.findViewById(clickedId).performClick();
        return startNext(places);
    }

    /**
     * Taps the row at the given position and waits up to 100 settles for the detail screen to fill
     * its name field, so callers can read the place's fields at once.
     */
    private PlaceDetailActivity openRow(int position) throws Exception {
        if (places == null) openPlaces();
        row(position).performClick();
        PlaceDetailActivity detail = startNext(places);
        settleUntil(() -> !text(detail.findViewById(R.id.et_name)).isEmpty());
        return detail;
    }

    /**
     * Takes the next intent the given activity started, checks it names PlaceDetailActivity, and
     * builds that activity from it.
     */
    private PlaceDetailActivity startNext(Activity from) throws Exception {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(PlaceDetailActivity.class.getName(), intent.getComponent().getClassName());
        PlaceDetailActivity detail = Robolectric.buildActivity(PlaceDetailActivity.class, intent).setup().get();
        TestSupport.settle();
        return detail;
    }

    /** Opens a .fpc file as a file manager does: the manifest's filter picks the activity. */
    private Activity openFile(File fpc) throws Exception {
        // setPackage keeps resolution within this app.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(fpc), "application/vnd.forestplaces")
                .setPackage(app.getPackageName());
        // Resolution goes through the manifest's intent filters; the assert fails if
        // PlaceDetailActivity does not handle the type.
        ComponentName target = view.resolveActivity(app.getPackageManager());
        assertEquals(PlaceDetailActivity.class.getName(), target.getClassName());
        // The activity is built with the intent targeting the resolved component, as the system
        // would deliver it.
        Activity detail = Robolectric.buildActivity(PlaceDetailActivity.class, view.setComponent(target)).setup().get();
        TestSupport.settle();
        return detail;
    }

    /** A .fpc archive as another device shares it: place.json (when given) and photo entries. */
    private File fpc(String name, PlaceEntity place, String... photos) throws IOException {
        // Written to the app's internal files folder, apart from the pictures and cache folders
        // the app reads and writes.
        File fpc = new File(app.getFilesDir(), name);
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(fpc))) {
            // A null place gives an archive with no place.json, as in the broken case of job08.
            if (place != null) {
                zip.putNextEntry(new ZipEntry("place.json"));
                zip.write(new Gson().toJson(place).getBytes());
            }
            // Each named entry gets the four bytes "jpeg", whatever its name, so a photo named
            // place.json stands in as bad JSON.
            for (String photo : photos) {
                zip.putNextEntry(new ZipEntry(photo));
                zip.write("jpeg".getBytes());
            }
        }
        return fpc;
    }

    /**
     * Stores a place through the repository as if made at the given hour, optionally with a photo
     * file holding "jpeg".
     */
    private void store(String name, String note, double lat, double lng, int hour, String photo) throws Exception {
        // The photo file is written before the insert, so the place never names a missing file.
        if (photo != null) write(new File(pictures, photo), "jpeg");
        // The hour sets both time values passed to the entity; accuracy is always 5.
        DataRepository.getInstance(app).insertPlace(new PlaceEntity("no_user_id", name, note, hour * HOUR, 1,
                photo, new PlaceLocation(lat, lng, 5), "no_author", hour * HOUR));
        TestSupport.settle();
        // With the places screen open, waits until its list has as many rows as the database.
        if (places != null) settleUntil(() -> list().getAdapter().getItemCount() == dbRows().size());
    }

    /** Settles until done, as a user's pause would let the app load what it shows. */
    private static void settleUntil(Callable<Boolean> done) throws Exception {
        // Stops at the first true answer, or after 100 settles; it does not fail, so the caller's
        // asserts report what is left.
        for (int i = 0; i < 100 && !done.call(); i++) TestSupport.settle();
    }

    /** name|note|lat|lng|sigma|photo of each place in the database, by id. */
    private List<String> dbRows() throws Exception {
        // The query runs on the app's disk executor, and get blocks the test until the rows are
        // back.
        FutureTask<List<String>> query = new FutureTask<>(() -> {
            List<String> rows = new ArrayList<>();
            // A missing photo is read as an empty string, so a place without one ends in a bare
            // separator.
            try (android.database.Cursor c = AppDatabase.getInstance(app).query("SELECT place_name || '|' || description"
                    + " || '|' || latitude || '|' || longitude || '|' || sigma || '|' || ifnull(preferred_photo_uri, '')"
                    + " FROM places ORDER BY id", null)) {
                while (c.moveToNext()) rows.add(c.getString(0));
            }
            return rows;
        });
        AppExecutors.getInstance().diskIO().execute(query);
        return query.get();
    }

    /**
     * A GPS fix at the given coordinates and accuracy.
     */
    private Location fix(double lat, double lng, float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setAccuracy(accuracy);
        // Both clocks a Location carries are set to now.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    private RecyclerView list() {
        return places.findViewById(R.id.rv_point_list);
    }

    /**
     * Runs pending main-thread work first, so recent data changes reach the list before the holder
     * is looked up.
     */
    private View row(int position) {
        idle();
        // Throws if the position is not laid out.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Reads the name of each row, top to bottom, for the adapter's current count.
     */
    private List<String> rowNames() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) names.add(text(row(i).findViewById(R.id.tv_name)));
        return names;
    }

    /** Long-presses a row and picks an item of its pop-up menu, by position. */
    private void popUp(int row, int position) {
        // The long-press opens the row's pop-up menu as a new window.
        row(row).performLongClick();
        idle();
        // The pop-up is the newest root window, so the last root name is taken.
        WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        String[] names = windows.getViewRootNames();
        for (View view : views(windows.getRootView(names[names.length - 1]))) {
            // Clicks the item at the given position in the pop-up's list.
            if (view instanceof ListView) ((ListView) view).performItemClick(null, position, position);
        }
        idle();
    }

    private void handle(Intent intent) throws Exception {
        ComponentName handler = new ComponentName("org.example.handler", "org.example.handler.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(intent.getAction());
        if (intent.getType() != null) filter.addDataType(intent.getType());
        // Activities started implicitly must declare the default category to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
    }

    /**
     * Takes the next activity started for result, checks its action, delivers the given result and
     * runs pending main-thread work.
     */
    private void answer(Activity activity, String action, int resultCode, Intent data) {
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(action, asked.intent.getAction());
        shadowOf(activity).receiveResult(asked.intent, resultCode, data);
        idle();
    }

    /** The camera writes its picture to the file it was given, then answers. */
    private File shoot(Activity detail, int resultCode) throws IOException {
        detail.findViewById(R.id.btn_take_photo).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(detail).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = write(new File(pictures, output.getLastPathSegment()), "jpeg");
        // The result is delivered only after the file exists, so both the cancel and OK paths see
        // the written file.
        shadowOf(detail).receiveResult(camera.intent, resultCode, null);
        return photo;
    }

    /** Dialog buttons post their clicks to the main looper. */
    private static void answerDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Without this idle, the button's effect would not have run when the call returns.
        idle();
    }

    /**
     * The store link must be a view intent for the paid version's address from the app's strings.
     */
    private void assertStoreLink(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(app.getString(R.string.link_to_paid_version), intent.getDataString());
    }

    /**
     * Names of all entries in the archive, sorted.
     */
    private static List<String> entries(File zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipFile file = new ZipFile(zip)) {
            for (ZipEntry entry : Collections.list(file.entries())) names.add(entry.getName());
        }
        Collections.sort(names);
        return names;
    }

    /**
     * Writes the text's bytes to the file, replacing what was there, and returns the file.
     */
    private static File write(File file, String content) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes());
        }
        return file;
    }

    /**
     * Reads a whole file back as text.
     */
    private static String read(File file) throws IOException {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()));
    }

    /**
     * Latitude, longitude and accuracy texts joined by spaces, such as "55.0 37.0 5".
     */
    private static String coordinates(Activity detail) {
        return text(detail.findViewById(R.id.tv_latitude)) + " " + text(detail.findViewById(R.id.tv_longitude))
                + " " + text(detail.findViewById(R.id.tv_accuracy));
    }

    /**
     * Throws if the view is not a TextView.
     */
    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    /** Every text the activity's window shows. */
    private static String screen(Activity activity) {
        // Texts are joined with line breaks, so tests check a message with contains wherever it
        // sits.
        StringBuilder out = new StringBuilder();
        for (View view : views(activity.getWindow().getDecorView())) {
            if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        }
        return out.toString();
    }

    /**
     * The view and all its descendants, each parent before its children.
     */
    private static List<View> views(View view) {
        List<View> all = new ArrayList<>(Collections.singletonList(view));
        // A plain View ends the loop at once and returns just itself.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.addAll(views(((ViewGroup) view).getChildAt(i)));
        }
        return all;
    }

    /**
     * Runs main-looper tasks that are due now, without moving the clock forward.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
