/*
 * A WorkManager background job deletes every .jpg in the app's Pictures folder whose name no
 * stored place gives as its preferred photo. It reports success even when it returns early and
 * deletes nothing.
 */
package su.selralia.forestplaces.utils;

import android.content.Context;
import android.os.Environment;

import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import su.selralia.forestplaces.DataRepository;
import su.selralia.forestplaces.db.PlaceEntity;

public class HCGCWorker extends Worker {
    private final Context mContext;

    public HCGCWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        mContext = context;
    }

    @Override
    public ListenableWorker.Result doWork() {
        deleteOrphanedFiles(mContext);
        return ListenableWorker.Result.success();
    }

    // Removes photos that no stored place refers to.
    private static void deleteOrphanedFiles(Context context) {
        File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // A null place list or a missing Pictures folder ends the job before anything is deleted.
        List<PlaceEntity> places = DataRepository.getInstance(context.getApplicationContext()).getAllPlaces().getValue();
        if (places == null || picturesDir == null || !picturesDir.exists()) {
            return;
        }
        List<String> allPhotoNames = new ArrayList<>();
        for (PlaceEntity place : places) {
            // Only each place's preferred photo name counts. Names are compared exactly against
            // file names on disk.
            allPhotoNames.add(place.getPreferredPhotoUri());
        }
        // Only names ending in ".jpg", case-sensitive, are considered, so every other file is
        // kept.
        List<File> filesOnDisk = new ArrayList<>(Arrays.asList(picturesDir.listFiles((file, name) -> name.endsWith(".jpg"))));
        for (File fileOnDisk : filesOnDisk) {
            if (!allPhotoNames.contains(fileOnDisk.getName())) {
                //noinspection ResultOfMethodCallIgnored
                fileOnDisk.delete();
            }
        }
    }
}
