/*
 * Backs up and restores the database file forest_places_db and the jpg photos in the app's
 * Pictures folder, to an SD card location or to Google Drive, chosen with two radio buttons. Each
 * action passes through a confirmation dialog and then either a storage permission check or a
 * Google sign-in, and the actual work runs in one of four AsyncTasks off the main thread. Sign-in
 * results arrive in onActivityResult, which builds the Drive helper the Drive tasks share and
 * picks the follow-up from the request code; permission results come back through
 * onRequestPermissionsResult and re-enter the backup or restore path. A Drive backup mirrors local
 * photos to Drive and replaces the database copy; a Drive restore mirrors the other way,
 * overwrites the local database file and offers a restart through restartApp. Button, label and
 * progress state is shared by all these paths and refreshed through setUiByType, setUiByNetwork
 * and setUiEnabled.
 */
package su.selralia.forestplaces.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.material.snackbar.Snackbar;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import su.selralia.forestplaces.ErrorTrap;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.db.AppDatabase;
import su.selralia.forestplaces.utils.BackupDatabase;
import su.selralia.forestplaces.utils.GoogleDriveServiceHelper;
import su.selralia.forestplaces.vm.NetworkStateViewModel;
import su.selralia.forestplaces.vm.PlaceListViewModel;

import timber.log.Timber;

/**
 * Резервное копирование и восстановление БД на SD карту или Google Drive
 */

public class BackupActivity extends AppCompatActivity {

    /**
     * Backup targets held in mBackupType; backupDatabase, restoreDatabase and both confirmation
     * dialogs switch on these two values.
     */
    private static final int BACKUP_SD_CARD = 1;
    private static final int BACKUP_GOOGLE_DRIVE = 2;
    /**
     * Permission request codes; onRequestPermissionsResult compares against them to resume backup
     * after a write grant or restore after a read grant.
     */
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 5;
    private static final int REQUEST_READ_EXTERNAL_STORAGE = 4;
    /**
     * Sign-in request codes passed through requestSignIn to startActivityForResult; all three take
     * the same sign-in path in onActivityResult, and the code only decides what runs after it
     * succeeds.
     */
    private static final int REQUEST_SIGN_IN_FOR_BACKUP = 10;
    private static final int REQUEST_SIGN_IN_FOR_RESTORE = 20;
    private static final int REQUEST_SIGN_IN_FOR_LATEST_BACKUP_DATE = 30;
    
    /**
     * Built once in onCreate and passed to BackupDatabase both for the SD card path and for the
     * Drive root folder name, so every backup location is derived from it.
     */
    private String mBackupName;
    /**
     * Starts as SD card to match the setUiByType(BACKUP_SD_CARD) call in onCreate; only
     * onRadioButtonClicked changes it.
     */
    private int mBackupType = BACKUP_SD_CARD;

    private PlaceListViewModel mViewModel;
    private TextView mFileTextView;
    private TextView mTimeTextView;
    private NetworkStateViewModel networkStateViewModel;
    private ProgressBar mProgressBar;
    private TextView mPercentTextView;
    /**
     * Null until a sign-in succeeds in onActivityResult; the Drive tasks read it without a check,
     * and they are started only from that success listener.
     */
    private GoogleDriveServiceHelper mGoogleDriveServiceHelper;
    /**
     * Cache of the Drive database copy's modified time, filled by
     * RestoreDatabaseFromGoogleDriveTask.onPostExecute; when set, switching back to Google Drive
     * shows it without another sign-in.
     */
    private String mLatestGoogleDriveBackupTime;

    /**
     * Views are bound and networkStateViewModel is created before setUiByType runs, because
     * setUiByType ends by reading the network LiveData and setUiByNetwork looks up views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backup_database);

        // Название бекапа. Бекапы с разными именами не задевают друг друга
        mBackupName = "APP." + getString(R.string.app_name_for_backup) + ".BACKUP";

        mViewModel = ViewModelProviders.of(this).get(PlaceListViewModel.class);
        mProgressBar = findViewById(R.id.progress_bar);
        mFileTextView = findViewById(R.id.tv_backup_file);
        mTimeTextView = findViewById(R.id.tv_backup_time);
        mPercentTextView = findViewById(R.id.tv_percent);

        networkStateViewModel = ViewModelProviders.of(this).get(NetworkStateViewModel.class);
        // Observed with the activity as owner, so setUiByNetwork runs on each connectivity change
        // while the activity is active and switches the Drive radio button on or off.
        networkStateViewModel.isNetworkAvailable().observe(this, this::setUiByNetwork);

        // Заполнить поля бекапа для резервирования/восстановления
        setUiByType(BACKUP_SD_CARD);
    }

    /**
     * Установить в UI параметры текущего бекапа
     * @param backupType пока Google Drive или SD карта
     */
    private void setUiByType(int backupType) {

        // For SD card, setUiEnabled(true) runs first so that the later setEnabled(false) on the
        // restore button wins when the backup path does not exist; the time label is filled only
        // when BackupDatabase reports a non-null date.
        switch (backupType) {

            case BACKUP_SD_CARD:
                setUiEnabled(true);
                String backupFilePath = BackupDatabase.getBackupDirName(mBackupName);
                if (new File(backupFilePath).exists()) {
                    mFileTextView.setText(backupFilePath);
                    if (BackupDatabase.getBackupDate(mBackupName) != null) {
                        mTimeTextView.setText(BackupDatabase.getBackupDate(mBackupName).toString());
                    }
                } else {
                    mFileTextView.setText("");
                    mTimeTextView.setText("");
                    findViewById(R.id.btn_restore).setEnabled(false);
                }
                break;

            // For Google Drive the label shows the cached time if an earlier lookup succeeded;
            // otherwise it is cleared and a sign-in for the latest backup date starts, whose task
            // later sets both the label and the restore button.
            case BACKUP_GOOGLE_DRIVE:
                mFileTextView.setText(getString(R.string.google_drive));
                if (mLatestGoogleDriveBackupTime != null) {
                    mTimeTextView.setText(mLatestGoogleDriveBackupTime);
                } else {
                    mTimeTextView.setText("");
                    requestSignIn(REQUEST_SIGN_IN_FOR_LATEST_BACKUP_DATE);
                }
                setUiEnabled(true);
                break;

        }

        // Runs last so that an offline state overrides setUiEnabled(true) and leaves the Drive
        // radio button disabled; it uses the LiveData's current value instead of waiting for the
        // next change.
        setUiByNetwork(networkStateViewModel.isNetworkAvailable().getValue());
    }

    /**
     * Offline disables only the Google Drive radio button and shows a toast; online enables it
     * again, and the SD card controls are left as they are.
     */
    private void setUiByNetwork(Boolean isNetworkAvailable) {

        // Блок работы с Google диском
        if (!isNetworkAvailable) {

            findViewById(R.id.radio_google_drive).setEnabled(false);

            String msg = getString(R.string.msg_no_internet_for_google_drive);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

        } else {

            findViewById(R.id.radio_google_drive).setEnabled(true);

        }

    }

    /**
     * All controls are toggled together around each task: every task calls this with false in
     * onPreExecute and with true in onPostExecute.
     */
    private void setUiEnabled(boolean enabled) {

        findViewById(R.id.btn_backup).setEnabled(enabled);
        findViewById(R.id.btn_restore).setEnabled(enabled);
        findViewById(R.id.radio_google_drive).setEnabled(enabled);
        findViewById(R.id.radio_sd_card).setEnabled(enabled);
        mFileTextView.setEnabled(enabled);
        mTimeTextView.setEnabled(enabled);
        
        // Блокировать тумблер кнопки Backup при отсутствии списка мест в базе
        if (enabled) {
            // Each enable registers an observer on the place list; whenever the list is null or
            // empty it disables the backup button again, even just after the lines above enabled
            // it, so an empty database offers no backup.
            mViewModel.getAllPlaces().observe(this, places -> {
                Timber.d("Updating list of places from LiveData in ViewModel from PlacesActivity");
                if (places == null || places.size() == 0) findViewById(R.id.btn_backup).setEnabled(false);
            });
        }

    }

    /**
     * The clicked view is cast to RadioButton; only a checked button changes mBackupType, and the
     * UI is refreshed for the current type in either case.
     */
    public void onRadioButtonClicked(View view) {

        // Сработал тумблер переключатель, теперь выбрана другая кнопка
        boolean checked = ((RadioButton) view).isChecked();

        // Check which radio button was clicked
        switch(view.getId()) {

            case R.id.radio_sd_card:
                if (checked) mBackupType = BACKUP_SD_CARD;
                break;

            case R.id.radio_google_drive:
                if (checked) mBackupType = BACKUP_GOOGLE_DRIVE;
                break;

        }

        // Установить в UI параметры текущего бекапа
        setUiByType(mBackupType);

    }

    /**
     * SD card backup goes straight to the permission check; Drive backup first needs a sign-in,
     * and the upload starts only from the success listener in onActivityResult.
     */
    private void backupDatabase() {

        switch (mBackupType) {

            case BACKUP_SD_CARD:
                backupDatabaseToSDCard();
                break;

            case BACKUP_GOOGLE_DRIVE:
                requestSignIn(REQUEST_SIGN_IN_FOR_BACKUP);  // -> onActivityResult() -> backupDatabaseToGoogleDrive();
                break;

        }

    }

    /**
     * A second confirmation after the dialog: nothing is restored unless the user taps the
     * Snackbar action while it is still shown.
     */
    private void restoreDatabase() {

        // Предупредить о замене данных в бд по кнопке с подтверждением
        Snackbar.make(mFileTextView, R.string.warn_replace_data, Snackbar.LENGTH_LONG)
            .setAction(R.string.yes, view -> {

                switch (mBackupType){

                    case BACKUP_SD_CARD:
                        restoreDatabaseFromSDCard();
                        break;

                    case BACKUP_GOOGLE_DRIVE:
                        requestSignIn(REQUEST_SIGN_IN_FOR_RESTORE);  // -> onActivityResult() -> restoreDatabaseFromGoogleDrive(false);
                        break;

                }
            })
            .show();

    }

    /**
     * With write permission granted the copy runs at once; otherwise the grant comes back through
     * onRequestPermissionsResult, which calls backupDatabase again and so repeats this check
     * before starting the task.
     */
    private void backupDatabaseToSDCard() {

        // Здесь проверяется доступность разрешения на запись
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            new BackupDatabaseToSDCardTask().execute();

            // Если нет прав на запись, вызвать диалог о разрешении доступа. После запроса управление уходит в onRequestPermissionsResult().
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_EXTERNAL_STORAGE);  // -> onRequestPermissionsResult()
        }

    }

    /**
     * Relies on mGoogleDriveServiceHelper having just been set by the sign-in success listener
     * that calls this.
     */
    private void backupDatabaseToGoogleDrive() {

        Timber.d("Do backup to Google Drive");
        new BackupDatabaseToGoogleDriveTask().execute();

    }

    /**
     * Same pattern as the SD card backup with read permission; after a grant
     * onRequestPermissionsResult calls restoreDatabase, so the Snackbar confirmation appears again
     * before the restore runs.
     */
    private void restoreDatabaseFromSDCard() {

        // Если есть права на чтение
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            new RestoreDatabaseFromSDCardTask().execute();

            // If there is no read permission, raise the permission dialog.
            // The result is handled in onRequestPermissionsResult().
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_READ_EXTERNAL_STORAGE);
        }

    }

    /**
     * true only reads the date of the Drive backup; false first downloads photos and the database
     * file and then reads the date.
     */
    private void restoreDatabaseFromGoogleDrive(boolean restoreDateOnly) {
        Timber.d("Do restore from Google Drive");
        new RestoreDatabaseFromGoogleDriveTask().execute(restoreDateOnly);
    }

    /**
     * Schedules the app's launch intent 100 ms ahead with AlarmManager and then ends the process
     * with System.exit(0), so the app comes back in a new process that starts from the restored
     * files. If the AlarmManager service is unavailable the process still exits, just without the
     * relaunch.
     */
    public static void restartApp(Context context) {

        Timber.i("Restart app");

        PendingIntent intent = PendingIntent.getActivity(context, 0,
                context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()),
                Intent.FLAG_ACTIVITY_NEW_TASK);
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        if (manager != null) {
            manager.set(AlarmManager.RTC, System.currentTimeMillis() + 100, intent);
        }

        System.exit(0);
    }

    /**
     * Диалог с подтверждением Backup
     */
    public void showBackupConfirmationDialog(View view) {

        // Public with a View parameter so it can serve as a click handler; the message follows
        // mBackupType and stays empty for any other value, and only the positive button goes on to
        // backupDatabase.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Chose message for backup dialog
        String message = "";
        switch (mBackupType) {
            case BACKUP_SD_CARD:
                message = getString(R.string.msg_backup_to_sd_card);
                break;
            case BACKUP_GOOGLE_DRIVE:
                message = getString(R.string.msg_backup_to_google_drive);
                break;
        }
        builder.setMessage(message);

        // Button for backup
        builder.setPositiveButton(R.string.backup_database, (dialog, id) -> backupDatabase());

        // Button for cancel
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            if (dialog != null) {
                dialog.dismiss();
            }
        });

        // Create and show the AlertDialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Диалог с подтверждением Restore
     */
    public void showRestoreConfirmationDialog(View view) {

        // Built like the backup dialog; confirming calls restoreDatabase, which asks once more
        // through a Snackbar before anything changes.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Chose message for restore dialog
        String message = "";
        switch (mBackupType) {
            case BACKUP_SD_CARD:
                message = getString(R.string.msg_restore_from_sd_card);
                break;
            case BACKUP_GOOGLE_DRIVE:
                message = getString(R.string.msg_restore_from_google_drive);
                break;
        }
        builder.setMessage(message);

        // Button for restore
        builder.setPositiveButton(R.string.restore_database, (dialog, id) -> restoreDatabase());

        // Button for cancel
        builder.setNegativeButton(R.string.cancel, (dialog, id) -> {
            if (dialog != null) {
                dialog.dismiss();
            }
        });

        // Create and show the AlertDialog
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

        // Only a single granted result counts; a denial, or an empty array when the request was
        // cancelled, finishes the activity. After a grant the request code picks backup for the
        // write permission and restore for the read permission.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Timber.i("We can now safely use the storage we requested access.");
            if (requestCode == REQUEST_WRITE_EXTERNAL_STORAGE) {
                backupDatabase();
            } else if (requestCode == REQUEST_READ_EXTERNAL_STORAGE) {
                restoreDatabase();
            }
        } else {
            // Permission was denied or request was cancelled
            Timber.w("Permission was denied or request was cancelled.");
            BackupActivity.this.finish();
        }

    }

    /**
     * Starts a sign-in activity for Google Drive access
     */
    private void requestSignIn(int requestCode) {
        Timber.d("Requesting sign-in");

        // Requests the email and the DRIVE_FILE scope, which limits Drive access to files the app
        // creates or opens; the credential built in onActivityResult uses the same scope.
        GoogleSignInOptions signInOptions =
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestScopes(new Scope(DriveScopes.DRIVE_FILE))
                    .build();
        GoogleSignInClient client = GoogleSignIn.getClient(this, signInOptions);

        // The result of the sign-in Intent is handled in onActivityResult.
        startActivityForResult(client.getSignInIntent(), requestCode);
    }

    /**
     * Handles results of the sign-in flow:
     * REQUEST_SIGN_IN_FOR_BACKUP backs up the database and then reads the date of the latest backup.
     * REQUEST_SIGN_IN_FOR_RESTORE restores the database from Google Drive.
     * REQUEST_SIGN_IN_FOR_LATEST_BACKUP_DATE reads the date of the latest backup.
     * @param requestCode Request code indicating which activity result is being handled.
     * @param resultCode Either {@link android.app.Activity#RESULT_OK} or
     *                   {@link android.app.Activity#RESULT_CANCELED} indicating the result of the
     *                   sign-in attempt.
     * @param data {@link Intent} pointing to the signed-in account.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All three sign-in codes share one path: on success a Drive service and helper are built
        // and the code chooses the follow-up, while a result other than RESULT_OK or missing data
        // shows an error. super.onActivityResult runs for every request code.
        switch (requestCode) {
            case REQUEST_SIGN_IN_FOR_BACKUP:
            case REQUEST_SIGN_IN_FOR_RESTORE:
            case REQUEST_SIGN_IN_FOR_LATEST_BACKUP_DATE:
                if (resultCode == Activity.RESULT_OK && data != null) {

                    GoogleSignIn
                        .getSignedInAccountFromIntent(data)
                        .addOnSuccessListener(
                            googleAccount -> {
                                Timber.d("Signed in as %s", googleAccount.getEmail());

                                // Use the authenticated account to sign in to the Drive service.
                                GoogleAccountCredential credential =
                                        GoogleAccountCredential.usingOAuth2(
                                                this, Collections.singleton(DriveScopes.DRIVE_FILE));
                                credential.setSelectedAccount(googleAccount.getAccount());
                                // The Drive client carries the signed-in account's OAuth2
                                // credential; its helper goes into a field because the AsyncTasks
                                // run later and read it from there.
                                Drive googleDriveService =
                                    new Drive.Builder(
                                            AndroidHttp.newCompatibleTransport(),
                                            new GsonFactory(),
                                            credential)
                                        .setApplicationName(getString(R.string.app_name))
                                        .setRootUrl(System.getProperty("drive.root.url", Drive.DEFAULT_ROOT_URL))
                                        .build();

                                // Its instantiation is required before handling any Drive actions.
                                mGoogleDriveServiceHelper = new GoogleDriveServiceHelper(googleDriveService);

                                // For a backup the date lookup is queued right behind the upload;
                                // AsyncTask.execute runs tasks one at a time on the default serial
                                // executor, so the date is read after the upload finishes and
                                // shows the new copy's time.
                                switch (requestCode) {
                                    case REQUEST_SIGN_IN_FOR_BACKUP:
                                        backupDatabaseToGoogleDrive();
                                        restoreDatabaseFromGoogleDrive(true);
                                        break;
                                    case REQUEST_SIGN_IN_FOR_RESTORE:
                                        restoreDatabaseFromGoogleDrive(false);
                                        break;
                                    case REQUEST_SIGN_IN_FOR_LATEST_BACKUP_DATE:
                                        restoreDatabaseFromGoogleDrive(true);
                                        break;
                                }
                            }
                        )
                        .addOnFailureListener(exception -> {
                            Timber.e(exception, getString(R.string.msg_unable_to_sign_in));
                            Toast.makeText(getApplicationContext(),
                                getString(R.string.msg_unable_to_sign_in),
                                Toast.LENGTH_LONG
                            ).show();
                        });

                } else {
                    ErrorTrap.showErrorMsg(getApplicationContext(), getString(R.string.msg_unable_to_sign_in));
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * AsyncTask for backing database to Google Drive
     */
    private class BackupDatabaseToGoogleDriveTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * The result is false when uploadDbToGoogleDrive catches an error or returns early, so
         * onPostExecute shows the saved message only after a complete upload.
         */
        @Override
        protected Boolean doInBackground(Void... args) {
            return uploadDbToGoogleDrive(getApplication(), "forest_places_db", mGoogleDriveServiceHelper);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The value arrives already in percent from updateProgress.
            mPercentTextView.setText(String.format(Locale.getDefault(), "%d%%", values[0]));
        }

        @Override
        protected void onPreExecute() {
            setUiEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);
            mPercentTextView.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean dbIsSaved) {
            // Here the Snackbar's restart action only finishes this activity; unlike the restore
            // tasks it does not call restartApp.
            if (dbIsSaved) {
                Snackbar.make(mTimeTextView, R.string.msg_db_is_saved, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.restart, view -> BackupActivity.this.finish())
                    .show();
            }
            setUiEnabled(true);
            // Only the progress bar is hidden; the percent text stays visible with its last value.
            mProgressBar.setVisibility(View.INVISIBLE);
        }

        /**
         * Синхронизировать БД и фотки в папке Pictures приложения с папкой backup на GD
         *
         * @param context   - контекст, чтобы получить путь к файлу, подлежащему бекапу
         * @param dbName    - имя базы, которую надо бекапить
         * @param googleDriveServiceHelper - класс для работы с Google Drive API
         * @return true when the photos and the database file are all on Google Drive
         */
        boolean uploadDbToGoogleDrive(Context context, String dbName, GoogleDriveServiceHelper googleDriveServiceHelper) {

            // Закрыть экземпляр бд
            AppDatabase.destroyInstance();

            // With the database instance closed just above, the file at this path is what gets
            // uploaded at the end; getExternalFilesDir returns null when shared storage is
            // unavailable, and that case ends the backup below.
            File dbFile = context.getDatabasePath(dbName);
            File pictureDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);

            String rootBackupFolderName = BackupDatabase.getGoogleDriveBackupName(mBackupName);

            try {

                // Получить Id папки backup. Если ее нет, создать ее
                updateProgress(0, 100);
                // Layout on Drive: one root folder named from mBackupName at the top level (null
                // parent), holding the database file and a subfolder named like the local Pictures
                // directory with the jpg photos. The latest folder with the name is reused, and
                // one is created only if none exists.
                String backupFolderId = googleDriveServiceHelper.getLatestFileId(rootBackupFolderName, null, GoogleDriveServiceHelper.MIME_TYPE_FOLDER);
                if (backupFolderId == null) {
                    backupFolderId = googleDriveServiceHelper.createFolder(rootBackupFolderName, null);
                }

                // Старые версии файла базы: every copy of the database file in the root folder is
                // noted here and deleted only after the new copy is uploaded at the end, so a run
                // that stops earlier leaves the previous copy in place.
                List<com.google.api.services.drive.model.File> oldDbFiles = googleDriveServiceHelper.getFileList(backupFolderId, null);

                if (pictureDir != null) {

                    // Получить id папки с фотками, при отсутствии создать ее
                    String backupPictureDirId = googleDriveServiceHelper.getLatestFileId(pictureDir.getName(), backupFolderId, GoogleDriveServiceHelper.MIME_TYPE_FOLDER);
                    if (backupPictureDirId == null) {
                        backupPictureDirId = googleDriveServiceHelper.createFolder(pictureDir.getName(), backupFolderId);
                    }

                    // Получить список фоток на Google Drive
                    List<com.google.api.services.drive.model.File> googleDrivePhotoFiles = googleDriveServiceHelper.getFileList(backupPictureDirId, GoogleDriveServiceHelper.MIME_TYPE_IMAGE_JPEG);
                    // Only names are compared, so a photo present on both sides is neither deleted
                    // nor uploaded, whatever its contents.
                    ArrayList<String> googleDrivePhotoFileNames = new ArrayList<>();
                    for (com.google.api.services.drive.model.File googleDrivePhotoFile : googleDrivePhotoFiles) {
                        googleDrivePhotoFileNames.add(googleDrivePhotoFile.getName());
                    }

                    // Получить список фоток на приложении
                    String[] applicationPictureDirFileNamesArray = pictureDir.list((dir, name) -> name.toLowerCase().endsWith(".jpg"));
                    ArrayList<String> applicationPictureDirFileNames = new ArrayList<>(Arrays.asList(applicationPictureDirFileNamesArray));

                    // Удалить фотки на Google Drive, которых нет в приложении
                    List<String> photoFilesToDelete = BackupDatabase.getToDelete(googleDrivePhotoFileNames, applicationPictureDirFileNames);

                    // Добавить фотки, которых нет на Google Drive, но которые есть в приложении
                    List<String> photoFilesToAdd = BackupDatabase.getToUpload(googleDrivePhotoFileNames, applicationPictureDirFileNames);

                    // One progress step per deletion and per upload. Example: 3 to delete and 5 to
                    // upload give total 8; after the fourth step updateProgress(4, 8) publishes
                    // 50. With nothing to do, total 0 publishes 100.
                    int total = photoFilesToDelete.size() + photoFilesToAdd.size();
                    int count = 0;
                    updateProgress(0, total);

                    for (String fileToDelete : photoFilesToDelete) {
                        String fileId = googleDriveServiceHelper.getLatestFileId(fileToDelete, backupPictureDirId, GoogleDriveServiceHelper.MIME_TYPE_IMAGE_JPEG);
                        // Удалять, пока на диске остаются файлы с таким именем
                        do {
                            // Repeats until no file with this name remains, so same-named
                            // duplicates go too; one name counts as a single progress step however
                            // many copies it had.
                            googleDriveServiceHelper.deleteFile(fileId);
                            fileId = googleDriveServiceHelper.getLatestFileId(fileToDelete, backupPictureDirId, GoogleDriveServiceHelper.MIME_TYPE_IMAGE_JPEG);
                        } while (fileId != null);
                        updateProgress(++count, total);
                    }

                    // Заливать файлы фоток на диск
                    for (String photoFileToAdd : photoFilesToAdd) {
                        File photoFile = new File(pictureDir, photoFileToAdd);
                        // Uploaded under the local file name, which is the name the next
                        // comparison will use.
                        googleDriveServiceHelper.uploadFileToFolder(photoFile, backupPictureDirId, GoogleDriveServiceHelper.MIME_TYPE_IMAGE_JPEG);
                        updateProgress(++count, total);
                    }

                } else {

                    // Without a local Pictures directory the method returns here, so neither
                    // photos nor the database file are uploaded in this run.
                    runOnUiThread(() -> ErrorTrap.showErrorMsg(getApplicationContext(), getString(R.string.msg_photo_folder_not_found)));
                    return false;

                } // else pictureDir == null

                // Progress jumps to 99 before the single database upload and to 100 after it.
                updateProgress(99, 100);

                // Залить файл базы на Google Drive
                googleDriveServiceHelper.uploadFileToFolder(dbFile, backupFolderId, null);
                // Удалить старые версии файла базы
                for (com.google.api.services.drive.model.File oldDbFile : oldDbFiles) {
                    if (dbFile.getName().equals(oldDbFile.getName())) googleDriveServiceHelper.deleteFile(oldDbFile.getId());
                }
                updateProgress(100, 100);
                return true;

            } catch (Exception exception) {
                // Any exception ends the backup with one generic message; Drive changes already
                // made, such as photo deletions, stay in place.
                runOnUiThread(() -> ErrorTrap.showErrorMsg(getApplicationContext(), getString(R.string.msg_backup_fails)));
                return false;
            }
        }

        // Прогресс в процентах
        private void updateProgress(int count, int total) {
            // Integer division rounds down: count 1 of total 3 gives 33. A total of 0 means there
            // was nothing to do and reports 100 instead of dividing by zero.
            int percent = (total != 0) ? count * 100 / total : 100;
            publishProgress(percent);
        }

    }

    /**
     * AsyncTask for restoring Google Drive backup to database
     */
    private class RestoreDatabaseFromGoogleDriveTask extends AsyncTask<Boolean, Integer, String> {

        /**
         * Set from the execute argument in doInBackground and read in onPostExecute, which
         * AsyncTask runs only after doInBackground has returned.
         */
        boolean mRestoreDateOfBackupOnly = false;
        /**
         * Set in doInBackground to the result of a full restore; onPostExecute offers the restart
         * only when it is true.
         */
        boolean mRestored = false;

        @Override
        protected String doInBackground(Boolean... restoreDateOnly) {

            // The date is read in both modes; in a full restore it comes after the download and so
            // describes the copy just restored.
            mRestoreDateOfBackupOnly = restoreDateOnly[0];
            if (!mRestoreDateOfBackupOnly) mRestored = downloadDbFromGoogleDrive(getApplication(), mGoogleDriveServiceHelper);
            return getBackupDate();

        }

        @Override
        protected void onPreExecute() {
            setUiEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(String backupDate) {

            super.onPostExecute(backupDate);
            // Controls are enabled first so that the restore button state set below wins.
            setUiEnabled(true);

            // A null date (no root folder, no database file or an I/O error) or an empty one
            // clears the label and disables restore; a non-empty date is cached in
            // mLatestGoogleDriveBackupTime and enables restore.
            if (TextUtils.isEmpty(backupDate)) {
                mTimeTextView.setText("");
                findViewById(R.id.btn_restore).setEnabled(false);
            } else {  // Backup time not empty
                mLatestGoogleDriveBackupTime = backupDate;
                mTimeTextView.setText(mLatestGoogleDriveBackupTime);
                findViewById(R.id.btn_restore).setEnabled(true);
            }

            // In full restore mode the Snackbar appears when the restore went through, and its
            // action calls restartApp before finishing this activity.
            if (!mRestoreDateOfBackupOnly && mRestored) {
                Snackbar.make(mTimeTextView, R.string.msg_db_is_restored, Snackbar.LENGTH_INDEFINITE)
                .setAction(R.string.restart, view -> {
                    BackupActivity.restartApp(getApplicationContext());
                    BackupActivity.this.finish();
                })
                .show();
            }

            mProgressBar.setVisibility(View.INVISIBLE);

        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // onPreExecute leaves the percent text unchanged, so the first progress value makes it
            // visible; date-only runs publish no progress at all.
            if (mPercentTextView.getVisibility() != View.VISIBLE) mPercentTextView.setVisibility(View.VISIBLE);
            mPercentTextView.setText(String.format(Locale.getDefault(), "%d%%", values[0]));
        }

        /**
         * Восстановить базу и фотки из бекапа на Google Drive
         *
         * @param googleDriveServiceHelper - класс для работы с Google Drive API
         * @return true when the photos and the database file are restored
         */
        boolean downloadDbFromGoogleDrive(Context context, GoogleDriveServiceHelper googleDriveServiceHelper) {

            // Закрыть экземпляр бд
            AppDatabase.destroyInstance();

            // A null Pictures directory stops the restore before anything on Drive is looked up or
            // any local file is touched.
            File pictureDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            if (pictureDir == null) {

                runOnUiThread(() -> ErrorTrap.showErrorMsg(getApplicationContext(), getString(R.string.msg_no_folder_of_photos)));
                return false;

            }

            String backupFolderName = BackupDatabase.getGoogleDriveBackupName(mBackupName);

            try {

                // Получить Id корневой папки. Если такой нет, вернуть ошибку о том, что бекапа нет
                updateProgress(0, 100);
                // Looks up the same root folder name the backup uses; a missing folder means there
                // is no backup, and the restore ends with a toast, leaving local files unchanged.
                String backupFolderId = googleDriveServiceHelper.getLatestFileId(backupFolderName, null,
                        GoogleDriveServiceHelper.MIME_TYPE_FOLDER);
                if (backupFolderId == null) {
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), String.format(getString(R.string.msg_gd_backup_folder_not_found), backupFolderName), Toast.LENGTH_LONG).show());
                    return false;
                }

                // Получить Id папки с фотками. Если такой нет, вернуть ошибку
                String backupPictureDirId = googleDriveServiceHelper.getLatestFileId(pictureDir.getName(), backupFolderId, GoogleDriveServiceHelper.MIME_TYPE_FOLDER);
                // A missing photo subfolder likewise ends the restore before any local file
                // changes.
                if (backupPictureDirId == null) {

                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), getString(R.string.msg_gd_photo_not_found), Toast.LENGTH_LONG).show());
                    return false;

                }

                // Получить список фоток на Google Drive
                List<com.google.api.services.drive.model.File> googleDrivePhotosFiles =
                        googleDriveServiceHelper.getFileList(backupPictureDirId, GoogleDriveServiceHelper.MIME_TYPE_IMAGE_JPEG);
                ArrayList<String> googleDrivePhotoFileNames = new ArrayList<>();
                for (com.google.api.services.drive.model.File googleDrivePhotoFile : googleDrivePhotosFiles) {
                    googleDrivePhotoFileNames.add(googleDrivePhotoFile.getName());
                }

                // Получить список фоток на приложении
                String[] applicationPictureDirFileNamesArray = pictureDir.list((dir, name) -> name.toLowerCase().endsWith(".jpg"));
                ArrayList<String> applicationPictureDirFileNames = new ArrayList<>(Arrays.asList(applicationPictureDirFileNamesArray));

                // Удалить фотки на приложении, которых нет на Google Drive
                List<String> photoFilesToDelete = BackupDatabase.getToDelete(applicationPictureDirFileNames, googleDrivePhotoFileNames);

                // Добавить фотки с Google Drive, которых нет в приложении
                List<String> photoFilesToAdd = BackupDatabase.getToUpload(applicationPictureDirFileNames, googleDrivePhotoFileNames);

                int total = photoFilesToDelete.size() + photoFilesToAdd.size();
                int count = 0;
                updateProgress(0, total);

                // Добавить фотки, которых не хватает
                for (String file : photoFilesToAdd) {
                    // Each missing photo is found by name in the Drive photo folder and written
                    // under the same name into pictureDir.
                    String fileId = googleDriveServiceHelper.getLatestFileId(file, backupPictureDirId,
                            GoogleDriveServiceHelper.MIME_TYPE_IMAGE_JPEG);
                    if (fileId != null) {
                        // Восстановить файл
                        File photoFile = new File(pictureDir.getPath() + "/" + file);
                        googleDriveServiceHelper.downloadFileFromFolder(
                            fileId,
                            photoFile.getPath()
                        );
                        updateProgress(++count, total);
                    } else {  // Нет бекапа конкретной фотки
                        // If any listed photo cannot be found the restore stops here, before the
                        // database file, so the local database stays as it was while the photos
                        // downloaded so far remain.
                        runOnUiThread(() -> Toast.makeText(getApplicationContext(), String.format("File %s not found in Google Drive backup.", file), Toast.LENGTH_LONG).show());
                        return false;
                    }
                }

                // Восстановить файл базы с Google Drive
                updateProgress(99, 100);

                // The database comes after the photos: the latest Drive file named
                // forest_places_db in the root folder is downloaded to the local database path,
                // replacing the file whose instance was closed at the top of this method.
                File dbFileToRestore = context.getDatabasePath("forest_places_db");
                String backupDbFileId = googleDriveServiceHelper.getLatestFileId("forest_places_db", backupFolderId, null);
                if (backupDbFileId != null) {
                    // Восстановить файл

                    googleDriveServiceHelper.downloadFileFromFolder(
                        backupDbFileId,
                        dbFileToRestore.getPath()
                    );

                } else {  // Нет бекапа базы в папке
                    runOnUiThread(() -> Toast.makeText(getApplicationContext(), String.format("File %s not found in Google Drive backup.", "forest_places_db"), Toast.LENGTH_LONG).show());
                    return false;
                }

                // Удалить лишние фотки на устройстве, only once the database is restored, so a
                // restore that stops earlier leaves the photos the local database refers to.
                for (String file : photoFilesToDelete) {
                    // Device photos are removed by name inside pictureDir.
                    File photoFile = new File(pictureDir, file);
                    photoFile.delete();
                    updateProgress(++count, total);
                }
                updateProgress(100, 100);
                return true;

            } catch (Exception exception) {
                // Errors from any Drive call end up here with the same message the backup uses;
                // files already downloaded stay as they are.
                runOnUiThread(() -> ErrorTrap.showErrorMsg(getApplicationContext(), getString(R.string.msg_backup_fails)));
                return false;
            }

        }

        // Прогресс в процентах
        private void updateProgress(int count, int total) {
            // Same rule as in the backup task: count * 100 / total rounded down, and 100 when
            // total is 0.
            int percent = (total != 0) ? count * 100 / total : 100;
            publishProgress(percent);
        }

        /**
         * Получить время modifiedTime файла базы в папке backup
         */
        private String getBackupDate() {

            // Returns null when the root folder or the database file is missing, or when the
            // lookup throws an IOException, which is also reported through ErrorTrap;
            // onPostExecute treats null as no backup.
            String backupDate = null;
            try {
                String rootBackupFolderName = BackupDatabase.getGoogleDriveBackupName(mBackupName);
                String rootBackupFolderId = mGoogleDriveServiceHelper.getLatestFileId(rootBackupFolderName, null, GoogleDriveServiceHelper.MIME_TYPE_FOLDER);
                if (rootBackupFolderId != null) {

                    // Получить последний файл с именем базы в бекап папке. Вытащить и вернуть время
                    com.google.api.services.drive.model.File dbFile = mGoogleDriveServiceHelper.getLatestFile("forest_places_db", rootBackupFolderId, null);
                    if (dbFile != null) {
                        // The label shows the Drive modifiedTime in its toString form, not a
                        // localized date.
                        backupDate = dbFile.getModifiedTime().toString();
                    }
                }
            } catch (IOException exception) {
                runOnUiThread(() -> ErrorTrap.showErrorMsg(getApplicationContext(), exception));
            }
            return backupDate;

        }

    }

    private class BackupDatabaseToSDCardTask extends AsyncTask<Void, Void, Boolean>  {

        @Override
        protected Boolean doInBackground(Void... args) {

            // Delegates to BackupDatabase with the same database name and mBackupName that
            // setUiByType uses to find the backup path; onPostExecute takes the success branch
            // only when the copy went through.
            return BackupDatabase.copyDbToSDCard(BackupActivity.this.getApplication(), "forest_places_db", mBackupName);
        }

        @Override
        protected void onPreExecute() {
            setUiEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean backupSuccess) {
            if (backupSuccess) {
                // Refreshes the time label from the backup just written, when BackupDatabase
                // reports a date for it.
                if (BackupDatabase.getBackupDate(mBackupName) != null) {
                    mTimeTextView.setText(BackupDatabase.getBackupDate(mBackupName).toString());
                }
                Snackbar.make(mTimeTextView, R.string.msg_db_is_saved, Snackbar.LENGTH_INDEFINITE)
                    .setAction(R.string.restart, view -> BackupActivity.this.finish())
                    .show();
            }
            setUiEnabled(true);
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

    private class RestoreDatabaseFromSDCardTask extends AsyncTask<Void, Void, Boolean>  {

        @Override
        protected Boolean doInBackground(Void... args) {
            // Delegates to BackupDatabase with the same names as the backup; the restored message
            // follows only when the files were loaded.
            return BackupDatabase.loadFromSdCard(BackupActivity.this.getApplication(), "forest_places_db", mBackupName);
        }

        @Override
        protected void onPreExecute() {
            setUiEnabled(false);
            mProgressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(Boolean restoreSuccess) {
            if (restoreSuccess) {
                        // The restart action relaunches through restartApp and then finishes this
                        // activity, so the app comes back in a new process after the file was
                        // loaded.
                        Snackbar.make(mTimeTextView, R.string.msg_db_is_restored, Snackbar.LENGTH_INDEFINITE)
                            .setAction(R.string.restart, view -> {
                                BackupActivity.restartApp(getApplicationContext());
                                BackupActivity.this.finish();
                            })
                            .show();
            }
            // Controls are enabled again whether or not the user takes the restart action.
            setUiEnabled(true);
            mProgressBar.setVisibility(View.INVISIBLE);
        }
    }

}
