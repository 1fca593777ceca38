package su.selralia.forestplaces.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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
	 * closed file. Returns true when the backup is complete.
	 */
	public static boolean copyDbToSDCard(Context context, String dbName, String backupDirName) {
		AppDatabase.destroyInstance();
		File dbFile = context.getDatabasePath(dbName);
		File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (picturesDir == null) {
			new Handler(Looper.getMainLooper()).post(() -> ErrorTrap.showErrorMsg(context, context.getString(R.string.msg_no_folder_for_photo_backup)));
			return false;
		}
		File localBackupDir = getLocalBackupFile(backupDirName);
		// The new backup is written into a fresh folder beside the old one, so photos deleted since
		// the last backup do not linger; the old backup is replaced only once the copy is complete.
		File newBackupDir = getLocalBackupFile(backupDirName + ".new");
		File backupDbFile = new File(newBackupDir, dbName);
		try {
			FileTools.deleteFolder(newBackupDir);
			FileTools.copyFolder(picturesDir, newBackupDir);
			// The database file is copied last, into the same folder as the photos.
			FileTools.copyFile(dbFile, backupDbFile);
			FileTools.deleteFolder(localBackupDir);
			if (!newBackupDir.renameTo(localBackupDir)) throw new IOException("Cannot rename " + newBackupDir + " to " + localBackupDir);
			return true;
		} catch (Exception e) {
			new Handler(Looper.getMainLooper()).post(() -> ErrorTrap.showErrorMsg(context, e));
			return false;
		}
	}
	
	/**
	 * Returns true when the database file and the photos are loaded from the backup.
	 */
	public static boolean loadFromSdCard(Context context, String dbName, String backupDirName) {
		// The open database is closed before its file is overwritten by the backup copy.
		AppDatabase.destroyInstance();
		File dbFile = context.getDatabasePath(dbName);
		File picturesDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		if (picturesDir == null) {
			new Handler(Looper.getMainLooper()).post(() -> ErrorTrap.showErrorMsg(context, context.getString(R.string.msg_no_backup_of_photos)));
			return false;
		}
		File localBackupDir = getLocalBackupFile(backupDirName);
		File backupDbFile = new File(localBackupDir, dbName);
		try {
			// The backup's photos and database are copied first; only then are the local photos
			// the backup lacks removed, so a missing backup or a failed copy leaves them in place.
			FileTools.copyFolder(localBackupDir, picturesDir);
			FileTools.copyFile(backupDbFile, dbFile);
			List<String> toDelete = getToDelete(Arrays.asList(picturesDir.list()), Arrays.asList(localBackupDir.list()));
			// The backup keeps its database file among the photos; its copy in Pictures goes too.
			toDelete.add(dbName);
			for (String name : toDelete) FileTools.deleteFolder(new File(picturesDir, name));
			return true;
		} catch (Exception e) {
			new Handler(Looper.getMainLooper()).post(() -> ErrorTrap.showErrorMsg(context, e));
			return false;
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
