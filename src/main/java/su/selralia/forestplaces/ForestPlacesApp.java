/*
 * At process start, this app class runs three steps. It syncs the next track id in preferences on
 * the disk executor. It initialises the ads SDK with an app id from resources. It enqueues a daily
 * periodic job for HCGCWorker. It also gives WorkManager a default configuration and exposes the
 * database through AppDatabase.getInstance.
 */
package su.selralia.forestplaces;

import android.os.Build;

import androidx.annotation.NonNull;
import androidx.multidex.MultiDexApplication;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.gms.ads.MobileAds;

import java.util.concurrent.TimeUnit;

import su.selralia.forestplaces.db.AppDatabase;
import su.selralia.forestplaces.utils.HCGCWorker;
import su.selralia.forestplaces.utils.PreferencesTools;

/**
 * App class.
 */
public class ForestPlacesApp extends MultiDexApplication implements Configuration.Provider { // App class to set nextTrackId values at app start
    @Override
    public void onCreate() {
        super.onCreate();
        // This returns at once, because the query runs on the disk executor, so the preference may
        // change only after onCreate has finished.
        setNextTrackId();
        MobileAds.initialize(this, getString(R.string.admob_app_id));
        startHCGC();
    }

    /**
     * Lets WorkManager initialise itself on first use, since no manifest provider does it here.
     */
    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    public AppDatabase getDatabase() {
        return AppDatabase.getInstance(this);
    }


    private void setNextTrackId() {
        AppExecutors.getInstance().diskIO().execute(() -> {
            long trackId = AppDatabase.getInstance(getApplicationContext()).trackDao().getNewTrackId();
            // A query result of 0 becomes 1, so 0 is never written as the next id.
            if (trackId == 0) trackId++;
            // Store the id in preferences only when it differs
            if (trackId != PreferencesTools.getNextTrackId(getApplicationContext()))
                PreferencesTools.setNextTrackId(getApplicationContext(), trackId);
        });
    }

    // --------------> HCGC periodic work

    private void startHCGC() {

        Constraints.Builder builder = new Constraints.Builder()
                .setRequiresBatteryNotLow(true)
                .setRequiresCharging(true);

        // setRequiresDeviceIdle exists only from API 23, so older devices get only the battery and
        // charging constraints.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            builder.setRequiresDeviceIdle(true);
        }
        Constraints constraints = builder.build();

        // The job repeats once a day, but it runs only while all the constraints are met.
        PeriodicWorkRequest periodicWorkRequest = new PeriodicWorkRequest.Builder(HCGCWorker.class,1 , TimeUnit.DAYS)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(this).enqueue(periodicWorkRequest);
    }
 }
