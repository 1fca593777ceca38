/*
 * Drives backup and restore end to end. The launcher's Backup menu item opens BackupActivity, its
 * buttons open confirmation dialogs, a restore also needs a snackbar Yes, and Drive work needs a
 * sign-in result answered by the test. SD card copies go to a folder under external storage, and
 * Drive copies go to a DriveServer started in-process, where a separate GoogleDriveServiceHelper
 * prepares or inspects the folders. Setup gives Oak with FR1.jpg and Birch with FR2.jpg, and
 * changeLocalData swaps Birch for Pine with FR3.jpg, so each check can tell old data from new. The
 * work runs in AsyncTasks, so results are awaited by pumping the main looper.
 */
package su.selralia.forestplaces.ui;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.LiveData;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import drive.DriveServer;
import su.selralia.forestplaces.Constants;
import su.selralia.forestplaces.DataRepository;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.TestSupport;
import su.selralia.forestplaces.db.PlaceEntity;
import su.selralia.forestplaces.db.PlaceLocation;
import su.selralia.forestplaces.utils.GoogleDriveServiceHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs 24-28: backup and restore of the places and photos to the SD card and to Google Drive (the
 * Drive replacement server), started from the launcher's main menu item Backup.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupJobsTest {
    /**
     * Folder name used both on the SD card and as the top Drive folder.
     */
    private static final String BACKUP = "APP.ForestPlacesFree.BACKUP";
    /**
     * Drive MIME type that restricts lookups to folders.
     */
    private static final String FOLDER = GoogleDriveServiceHelper.MIME_TYPE_FOLDER;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept as a controller so the tests can step the launcher's lifecycle around the backup
     * screen.
     */
    private ActivityController<PlacesActivity> places;
    /**
     * The intent that opened the backup screen, needed to hand the result back to the launcher.
     */
    private Intent backupIntent;
    private File pictures;
    /**
     * Null unless a test started the server; tearDown stops it.
     */
    private DriveServer drive;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        pictures = app.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Built from the resolved launch intent so its menu is the one a user sees; the places are
        // added after it is created.
        places = Robolectric.buildActivity(PlacesActivity.class, launch).setup();
        addPlace("Oak", "FR1.jpg");
        addPlace("Birch", "FR2.jpg");
        TestSupport.settle();
    }

    @After
    public void tearDown() {
        if (drive != null) drive.stop();
        // Cleared so that a later test does not see the address of a stopped server.
        System.clearProperty("drive.root.url");
    }

    @Test
    public void job24_backupToSdCardCopiesDatabaseAndPhotos() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BackupActivity backup = openBackup();
        // No backup exists yet, so there is nothing to restore.
        assertFalse(backup.findViewById(R.id.btn_restore).isEnabled());

        // Without shared storage there is no Pictures folder: an error, and no saved message.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        confirm(backup, R.id.btn_backup);
        waitForTasksWithout(backup, R.string.msg_db_is_saved);
        assertEquals(app.getString(R.string.msg_no_folder_for_photo_backup), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        confirm(backup, R.id.btn_backup);
        waitForText(backup, R.string.msg_db_is_saved);

        File folder = new File(Environment.getExternalStorageDirectory(), BACKUP);
        // A successful backup fills in its time.
        assertFalse(text(backup, R.id.tv_backup_time).isEmpty());
        // Read with plain SQLite: the places must be in the copied file, not left behind in -wal.
        assertEquals(Arrays.asList("Birch", "Oak"), placeNames(new File(folder, "forest_places_db")));
        // Each photo file holds its own name, so matching content proves that the copy is that
        // photo.
        assertEquals("FR1.jpg", content(new File(folder, "FR1.jpg")));
        assertEquals("FR2.jpg", content(new File(folder, "FR2.jpg")));
    }

    @Test
    public void job25_restoreFromSdCardBringsBackPlacesAndPhotos() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        BackupActivity backup = openBackup();
        confirm(backup, R.id.btn_backup);
        waitForText(backup, R.string.msg_db_is_saved);
        returnToPlaces(backup);
        // Birch and FR2.jpg are gone and Pine with FR3.jpg is added, so a restore must undo all
        // three changes.
        changeLocalData();
        // The Points tab follows the database reopened on return
        assertEquals(Arrays.asList("Oak", "Pine"), shownPlaces());

        backup = openBackup();
        // The screen shows where the SD backup lives, and Restore is offered now that the backup
        // exists.
        assertEquals(new File(Environment.getExternalStorageDirectory(), BACKUP).getPath(),
                text(backup, R.id.tv_backup_file));
        assertTrue(backup.findViewById(R.id.btn_restore).isEnabled());
        confirm(backup, R.id.btn_restore);
        clickSnackbarAction(backup, R.string.yes);
        waitForText(backup, R.string.msg_db_is_restored);
        // After a restore the screen offers a restart.
        assertNotNull(findText(backup.getWindow().getDecorView(), app.getString(R.string.restart)));

        assertEquals("FR2.jpg", content(new File(pictures, "FR2.jpg")));
        // FR3.jpg was added after the backup and is removed, so the restore replaces the photo
        // folder rather than merging into it.
        assertFalse(new File(pictures, "FR3.jpg").exists());
        returnToPlaces(backup);
        assertEquals(Arrays.asList("Birch", "Oak"), storedPlaces());
        // The stored list and the visible list both show the restored data, so the launcher picked
        // up the reopened database.
        assertEquals(Arrays.asList("Birch", "Oak"), shownPlaces());
    }

    @Test
    public void job26_backupToGoogleDriveAfterSignIn() throws Exception {
        startDrive();
        BackupActivity backup = openBackup();
        chooseGoogleDrive(backup);
        // Drive has no backup yet, so there is no time and no Restore.
        assertEquals("", text(backup, R.id.tv_backup_time));
        assertFalse(backup.findViewById(R.id.btn_restore).isEnabled());

        // Harmless mistake: the sign-in is cancelled, so nothing goes to Drive.
        confirm(backup, R.id.btn_backup);
        // Cancelling the account chooser ends with a toast and no folder created on Drive.
        answerSignIn(backup, Activity.RESULT_CANCELED);
        assertEquals(app.getString(R.string.msg_unable_to_sign_in), ShadowToast.getTextOfLatestToast());
        assertNull(driveHelper().getLatestFileId(BACKUP, null, FOLDER));

        confirm(backup, R.id.btn_backup);
        answerSignIn(backup, Activity.RESULT_OK);
        waitForText(backup, R.string.msg_db_is_saved);
        // The backup time is checked with its own wait, apart from the saved message.
        waitFor(() -> !text(backup, R.id.tv_backup_time).isEmpty());

        GoogleDriveServiceHelper helper = driveHelper();
        String folderId = helper.getLatestFileId(BACKUP, null, FOLDER);
        String picturesId = helper.getLatestFileId(Environment.DIRECTORY_PICTURES, folderId, FOLDER);
        // Photos go into a Pictures subfolder of the backup folder.
        assertEquals(Arrays.asList("FR1.jpg", "FR2.jpg"), driveNames(helper, picturesId));
        com.google.api.services.drive.model.File db = helper.getLatestFile("forest_places_db", folderId, null);
        // The shown time is the Drive file's modified time as its toString gives it.
        assertEquals(db.getModifiedTime().toString(), text(backup, R.id.tv_backup_time));
        // The database on Drive is downloaded and read, which proves it holds both places.
        assertEquals(Arrays.asList("Birch", "Oak"), driveDatabasePlaces(helper, db.getId()));
        assertTrue(backup.findViewById(R.id.btn_restore).isEnabled());
    }

    @Test
    public void job27_restoreFromGoogleDriveAfterSignIn() throws Exception {
        BackupActivity backup = backUpToGoogleDrive();
        returnToPlaces(backup);
        changeLocalData();

        BackupActivity restore = openBackup();
        chooseGoogleDrive(restore);
        confirm(restore, R.id.btn_restore);
        clickSnackbarAction(restore, R.string.yes);
        // For a restore the sign-in comes after the snackbar's Yes.
        answerSignIn(restore, Activity.RESULT_OK);
        waitForText(restore, R.string.msg_db_is_restored);

        // FR3.jpg, added since the backup, is gone and FR2.jpg is back.
        assertEquals(Arrays.asList("FR1.jpg", "FR2.jpg"), sorted(pictures.list()));
        returnToPlaces(restore);
        assertEquals(Arrays.asList("Birch", "Oak"), storedPlaces());
    }

    @Test
    public void job28_latestGoogleDriveBackupDateShownWhenChosen() throws Exception {
        startDrive();
        GoogleDriveServiceHelper helper = driveHelper();
        // A backup made outside the app: an empty database file in the backup folder is enough for
        // the screen to show a date.
        String folderId = helper.createFolder(BACKUP, null);
        File db = new File(app.getCacheDir(), "forest_places_db");
        assertTrue(db.createNewFile());
        helper.uploadFileToFolder(db, folderId, null);
        String time = helper.getLatestFile("forest_places_db", folderId, null).getModifiedTime().toString();

        BackupActivity backup = openBackup();
        chooseGoogleDrive(backup);
        // With Drive chosen, the file line shows the Drive label instead of a path.
        assertEquals(app.getString(R.string.google_drive), text(backup, R.id.tv_backup_file));
        assertEquals(time, text(backup, R.id.tv_backup_time));
        assertTrue(backup.findViewById(R.id.btn_restore).isEnabled());

        // Back to the SD card and again to Drive: the date comes from the cache, without sign-in.
        backup.findViewById(R.id.radio_sd_card).performClick();
        backup.findViewById(R.id.radio_google_drive).performClick();
        // No sign-in was started on the second choice of Drive.
        assertNull(shadowOf(backup).getNextStartedActivityForResult());
        assertEquals(time, text(backup, R.id.tv_backup_time));
    }

    // Rules and error paths

    @Test
    public void sdCardBackupWithoutPermission_deniedRequestClosesScreenAndWritesNothing() throws Exception {
        BackupActivity backup = openBackup();
        confirm(backup, R.id.btn_backup);
        // Without write permission, the backup asks for it first.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(backup).getLastRequestedPermission().requestedPermissions[0]);
        backup.onRequestPermissionsResult(shadowOf(backup).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{-1});
        assertTrue(backup.isFinishing());
        assertFalse(new File(Environment.getExternalStorageDirectory(), BACKUP).exists());
    }

    @Test
    public void sdCardRestoreOfBackupWithoutDatabase_showsTheErrorAndKeepsPlacesAndPhotos() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // An empty backup folder makes the screen offer a restore of a backup that has no database
        // file.
        assertTrue(new File(Environment.getExternalStorageDirectory(), BACKUP).mkdirs());
        BackupActivity backup = openBackup();
        confirm(backup, R.id.btn_restore);
        clickSnackbarAction(backup, R.string.yes);
        waitForTasksWithout(backup, R.string.msg_db_is_restored);
        // The error names the missing database file; the toast is also the assertion message, so a
        // failure shows it.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("forest_places_db"));
        // Nothing local changed: both photos and both places remain.
        assertEquals(Arrays.asList("FR1.jpg", "FR2.jpg"), sorted(pictures.list()));
        returnToPlaces(backup);
        assertEquals(Arrays.asList("Birch", "Oak"), storedPlaces());
    }

    @Test
    public void googleDriveRestoreWithoutBackup_toastsAndKeepsLocalData() throws Exception {
        startDrive();
        BackupActivity backup = openBackup();
        // Chosen by a plain click with the first sign-in cancelled, so a second sign-in follows
        // the Restore confirmation.
        backup.findViewById(R.id.radio_google_drive).performClick();
        answerSignIn(backup, Activity.RESULT_CANCELED);
        confirm(backup, R.id.btn_restore);
        clickSnackbarAction(backup, R.string.yes);
        answerSignIn(backup, Activity.RESULT_OK);
        waitForTasksWithout(backup, R.string.msg_db_is_restored);
        // The toast names the backup folder that was searched.
        assertEquals(String.format(app.getString(R.string.msg_gd_backup_folder_not_found), BACKUP),
                ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("FR1.jpg", "FR2.jpg"), sorted(pictures.list()));
        returnToPlaces(backup);
        assertEquals(Arrays.asList("Birch", "Oak"), storedPlaces());
    }

    @Test
    public void googleDriveRestoreAfterTheDatabaseWentFromDrive_keepsLocalPlacesAndPhotos() throws Exception {
        returnToPlaces(backUpToGoogleDrive());
        changeLocalData();
        BackupActivity restore = openBackup();
        chooseGoogleDrive(restore);
        // Meanwhile the database copy is deleted on Drive, say in Drive's web page.
        GoogleDriveServiceHelper helper = driveHelper();
        // Removes only the database copy inside the backup folder; the photos there stay.
        helper.deleteFile(helper.getLatestFileId("forest_places_db", helper.getLatestFileId(BACKUP, null, FOLDER), null));
        confirm(restore, R.id.btn_restore);
        clickSnackbarAction(restore, R.string.yes);
        answerSignIn(restore, Activity.RESULT_OK);
        waitForTasksWithout(restore, R.string.msg_db_is_restored);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("forest_places_db"));
        // The failed restore leaves the local data as changed: FR3.jpg and Pine remain.
        assertTrue(new File(pictures, "FR3.jpg").exists());
        returnToPlaces(restore);
        assertEquals(Arrays.asList("Oak", "Pine"), storedPlaces());
    }

    @Test
    public void secondSdCardBackup_dropsPhotosDeletedSince() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        BackupActivity backup = openBackup();
        confirm(backup, R.id.btn_backup);
        waitForText(backup, R.string.msg_db_is_saved);
        returnToPlaces(backup);
        changeLocalData();

        backup = openBackup();
        confirm(backup, R.id.btn_backup);
        waitForText(backup, R.string.msg_db_is_saved);
        File folder = new File(Environment.getExternalStorageDirectory(), BACKUP);
        // FR2.jpg, deleted locally, is dropped from the backup folder and FR3.jpg is added; the
        // database copy holds the current places.
        assertEquals(Arrays.asList("FR1.jpg", "FR3.jpg", "forest_places_db"), sorted(folder.list()));
        assertEquals(Arrays.asList("Oak", "Pine"), placeNames(new File(folder, "forest_places_db")));
    }

    @Test
    public void secondGoogleDriveBackup_deletesPhotosGoneLocallyAndKeepsOneDatabase() throws Exception {
        BackupActivity backup = backUpToGoogleDrive();
        String firstTime = text(backup, R.id.tv_backup_time);
        returnToPlaces(backup);
        changeLocalData();

        BackupActivity again = openBackup();
        chooseGoogleDrive(again);
        // Reopening shows the first backup's time.
        assertEquals(firstTime, text(again, R.id.tv_backup_time));
        // Without shared storage there is no Pictures folder: the database copy on Drive stays.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        confirm(again, R.id.btn_backup);
        answerSignIn(again, Activity.RESULT_OK);
        waitForTasksWithout(again, R.string.msg_db_is_saved);
        // Without a Pictures folder the backup stops with this toast, and the earlier database
        // copy is still on Drive.
        assertEquals(app.getString(R.string.msg_photo_folder_not_found), ShadowToast.getTextOfLatestToast());
        GoogleDriveServiceHelper helper = driveHelper();
        assertNotNull(helper.getLatestFile("forest_places_db", helper.getLatestFileId(BACKUP, null, FOLDER), null));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        confirm(again, R.id.btn_backup);
        answerSignIn(again, Activity.RESULT_OK);
        // Waits until the shown time differs from the first backup's.
        waitFor(() -> !firstTime.equals(text(again, R.id.tv_backup_time)));

        String folderId = helper.getLatestFileId(BACKUP, null, FOLDER);
        String picturesId = helper.getLatestFileId(Environment.DIRECTORY_PICTURES, folderId, FOLDER);
        // FR2.jpg was deleted from Drive too.
        assertEquals(Arrays.asList("FR1.jpg", "FR3.jpg"), driveNames(helper, picturesId));
        List<com.google.api.services.drive.model.File> inFolder = helper.getFileList(folderId, null);
        // The backup folder holds just the database and the Pictures folder, so the second
        // database took the place of the first.
        assertEquals(2, inFolder.size());
        assertEquals(Arrays.asList("Oak", "Pine"), driveDatabasePlaces(helper,
                helper.getLatestFileId("forest_places_db", folderId, null)));
    }

    // Helpers

    private void addPlace(String name, String photo) throws Exception {
        // Writes the photo's own name as its content.
        try (FileOutputStream out = new FileOutputStream(new File(pictures, photo))) {
            out.write(photo.getBytes());
        }
        long now = System.currentTimeMillis();
        // A null id leaves the key to the database; the insert is not awaited here, so callers
        // settle afterwards.
        DataRepository.getInstance(app).insertPlace(new PlaceEntity(null, name, "", now, 1, photo,
                new PlaceLocation(55.75, 37.61, 5), null, now));
    }

    /** Deletes Birch with its photo and adds Pine with FR3.jpg. */
    private void changeLocalData() throws Exception {
        // Id 2 is Birch, the second place inserted into the fresh database.
        DataRepository.getInstance(app).deletePlace(2);
        assertTrue(new File(pictures, "FR2.jpg").delete());
        addPlace("Pine", "FR3.jpg");
        TestSupport.settle();
    }

    /** Main menu Backup, as the launcher starts it; the launcher stops while it is shown. */
    private BackupActivity openBackup() {
        assertTrue(shadowOf(places.get()).clickMenuItem(R.id.action_backup));
        IntentForResult started = shadowOf(places.get()).getNextStartedActivityForResult();
        assertEquals(Constants.REQUEST_BACKUP_RESTORE, started.requestCode);
        backupIntent = started.intent;
        // The launcher is paused and stopped while covered, as on a device, so its return path
        // runs from a restart.
        places.pause().stop();
        BackupActivity backup = Robolectric.buildActivity(BackupActivity.class, backupIntent).setup().get();
        idle();
        return backup;
    }

    /** Back to the launcher, in a device's order: onStart, then onActivityResult, then onResume. */
    private void returnToPlaces(BackupActivity backup) throws Exception {
        backup.finish();
        places.restart();
        // A cancelled result with no data, sent under the saved intent so that its request code
        // matches.
        shadowOf(places.get()).receiveResult(backupIntent, Activity.RESULT_CANCELED, null);
        places.resume();
        TestSupport.settle();
    }

    /** A first Google Drive backup from the launcher, signed in; the screen stays open. */
    private BackupActivity backUpToGoogleDrive() throws Exception {
        startDrive();
        BackupActivity backup = openBackup();
        chooseGoogleDrive(backup);
        confirm(backup, R.id.btn_backup);
        answerSignIn(backup, Activity.RESULT_OK);
        // Waits on the backup time rather than the saved message.
        waitFor(() -> !text(backup, R.id.tv_backup_time).isEmpty());
        return backup;
    }

    private void chooseGoogleDrive(BackupActivity backup) throws Exception {
        backup.findViewById(R.id.radio_google_drive).performClick();
        answerSignIn(backup, Activity.RESULT_OK);
        // Drive is ready once the Backup button is enabled again after sign-in.
        waitFor(() -> backup.findViewById(R.id.btn_backup).isEnabled());
    }

    /** Answers the sign-in the activity asked for last, as the account chooser does. */
    private void answerSignIn(BackupActivity backup, int resultCode) {
        // Idling first makes sure the sign-in request has been started; the next
        // started-for-result intent is then consumed here.
        idle();
        IntentForResult signIn = shadowOf(backup).getNextStartedActivityForResult();
        shadowOf(backup).receiveResult(signIn.intent, resultCode,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "user@example.com"));
        idle();
    }

    /** Taps the button (its android:onClick shows the dialog) and the dialog's positive button. */
    private void confirm(Activity activity, int buttonId) {
        assertTrue(activity.findViewById(buttonId).performClick());
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void clickSnackbarAction(Activity activity, int textId) throws Exception {
        // The snackbar action is found by its text, such as Yes.
        waitForText(activity, textId).performClick();
        idle();
    }

    private void startDrive() throws Exception {
        // Port 0 lets the server pick a free port.
        drive = DriveServer.start(0);
        // Code that reads drive.root.url reaches this server.
        System.setProperty("drive.root.url", drive.url());
    }

    private GoogleDriveServiceHelper driveHelper() {
        // A client with no request initializer, pointed at the same server, to set up and inspect
        // Drive state outside the app.
        return new GoogleDriveServiceHelper(new Drive.Builder(new NetHttpTransport(), new GsonFactory(), null)
                .setRootUrl(drive.url()).build());
    }

    private static List<String> driveNames(GoogleDriveServiceHelper helper, String folderId) throws Exception {
        List<String> names = new ArrayList<>();
        // Only JPEG files count, so subfolders and the database are not listed.
        for (com.google.api.services.drive.model.File file : helper.getFileList(folderId, "image/jpeg")) {
            names.add(file.getName());
        }
        return sorted(names.toArray(new String[0]));
    }

    private List<String> driveDatabasePlaces(GoogleDriveServiceHelper helper, String fileId) throws Exception {
        // Downloaded into the cache folder and read like a local file.
        File copy = new File(app.getCacheDir(), "drive_db");
        helper.downloadFileFromFolder(fileId, copy.getPath());
        return placeNames(copy);
    }

    /** Place names in a database file, read with plain SQLite. */
    private static List<String> placeNames(File db) {
        List<String> names = new ArrayList<>();
        // Opened read-only and closed in finally, so the check never changes the file.
        SQLiteDatabase database = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor cursor = database.rawQuery("SELECT place_name FROM places ORDER BY place_name", null)) {
            while (cursor.moveToNext()) names.add(cursor.getString(0));
        } finally {
            database.close();
        }
        return names;
    }

    /** Place names that the repository's list of all places holds. */
    private List<String> storedPlaces() throws Exception {
        LiveData<List<PlaceEntity>> all = DataRepository.getInstance(app).getAllPlaces();
        // A Room LiveData loads only while observed, so an empty observer starts the query.
        all.observeForever(list -> { });
        waitFor(() -> all.getValue() != null);
        List<String> names = new ArrayList<>();
        for (PlaceEntity place : all.getValue()) names.add(place.getPlaceName());
        return sorted(names.toArray(new String[0]));
    }

    private List<String> shownPlaces() {
        // Reads the names from the list's child rows, so only rows the RecyclerView has laid out
        // are counted.
        ViewGroup list = places.get().findViewById(R.id.rv_point_list);
        String[] names = new String[list.getChildCount()];
        for (int i = 0; i < names.length; i++) {
            names[i] = ((TextView) list.getChildAt(i).findViewById(R.id.tv_name)).getText().toString();
        }
        return sorted(names);
    }

    private static List<String> sorted(String[] names) {
        // Copied into an ArrayList and sorted, so the checks do not depend on file-system or list
        // order.
        List<String> list = new ArrayList<>(Arrays.asList(names));
        Collections.sort(list);
        return list;
    }

    private static String content(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()));
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper while the AsyncTasks work on their threads, until the condition holds. */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws Exception {
        // 200 rounds of 50 ms give about ten seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    /** Waits until the AsyncTasks started so far are done, then checks the screen lacks the text. */
    private void waitForTasksWithout(Activity activity, int textId) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so the latch counts down only after
        // every AsyncTask queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // Idle so that results posted back by those tasks reach the screen before the check.
        idle();
        assertNull(findText(activity.getWindow().getDecorView(), app.getString(textId)));
    }

    private View waitForText(Activity activity, int textId) throws Exception {
        String text = app.getString(textId);
        waitFor(() -> findText(activity.getWindow().getDecorView(), text) != null);
        // Looked up again to return the view the wait found.
        return findText(activity.getWindow().getDecorView(), text);
    }

    private static View findText(View view, String text) {
        // Matches the whole text exactly, depth first; the first match wins.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
