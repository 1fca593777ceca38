package su.selralia.forestplaces.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import su.selralia.forestplaces.ErrorTrap;
import su.selralia.forestplaces.R;
import su.selralia.forestplaces.db.AppDatabase;

public class BackupDatabase {

	private static File getLocalBackupFile(String name) {
		return new File(Environment.getExternalStorageDirectory().getPath(), name);
	}
	
	public static String getBackupDirName(String name) {
		return  getLocalBackupFile(name).getPath();
	}

	public static Date getBackupDate(String name) {
		File directory = getLocalBackupFile(name);
		if (directory.exists()) {
			return new Date(directory.lastModified());
		} else {
			return null;
		}
	}
	
	/**
	 * Closes the database instance before its file is copied, so the backup copy is taken from a
	 * closed file.
	 */
	public static void copyDbToSDCard(Context context, String dbName, String backupDirName) {
		AppDatabase.destroyInstance();
		File dbFile = context.getDatabasePath(dbName);
		File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (picturesDir == null) {
			new Handler(Looper.getMainLooper()).post(() -> ErrorTrap.showErrorMsg(context, context.getString(R.string.msg_no_folder_for_photo_backup)));
			return;
		}
		File localBackupDir = getLocalBackupFile(backupDirName);
		File backupDbFile = new File(localBackupDir, dbName);
		try {
			// Clears the old backup first, so photos deleted since the last backup do not linger;
			// if a later copy fails, the old backup is already gone.
			FileTools.deleteFolder(localBackupDir);
			FileTools.copyFolder(picturesDir, localBackupDir);
			// The database file is copied last, into the same folder as the photos.
			FileTools.copyFile(dbFile, backupDbFile);
		} catch (Exception e) {
			new Handler(Looper.getMainLooper()).post(() -> ErrorTrap.showErrorMsg(context, e));
		}
	}
	
	public static void loadFromSdCard(Context context, String dbName, String backupDirName) {
		// The open database is closed before its file is overwritten by the backup copy.
		AppDatabase.destroyInstance();
		File dbFile = context.getDatabasePath(dbName);
		File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (picturesDir == null) {
			new Handler(Looper.getMainLooper()).post(() -> ErrorTrap.showErrorMsg(context, context.getString(R.string.msg_no_backup_of_photos)));
			return;
		}
		File localBackupDir = getLocalBackupFile(backupDirName);
		File backupDbFile = new File(localBackupDir, dbName);
		try {
			// Local photos are removed before the restore; if the copy then fails they are not
			// brought back.
			FileTools.deleteFolder(picturesDir);
			FileTools.copyFolder(localBackupDir, picturesDir);
			FileTools.copyFile(backupDbFile, dbFile);
		} catch (Exception e) {
			new Handler(Looper.getMainLooper()).post(() -> ErrorTrap.showErrorMsg(context, e));
		}
	}

	/**
	 * Names present in the backup but absent from the current photos. Matching uses List.contains,
	 * so each check is linear.
	 */
	public static List<String> getToDelete(List<String> backupPhotosName, List<String> allPhotoNames) {
		List<String> result = new ArrayList<>();
		for (String fileName : backupPhotosName) {
			if (!allPhotoNames.contains(fileName)) {
				result.add(fileName);
			}
		}
		return result;
	}

	/**
	 * Names among the current photos that the backup lacks.
	 */
	public static List<String> getToUpload(List<String> backupPhotosName, List<String> allPhotoNames) {
		List<String> result = new ArrayList<>();
		for (String fileName : allPhotoNames) {
			if (!backupPhotosName.contains(fileName)) {
				result.add(fileName);
			}
		}
		return result;
	}

	public static String getGoogleDriveBackupName(String backupDirName) {
		return backupDirName;
	}
}
