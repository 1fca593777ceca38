/*
 * Copies and deletes folder trees on local storage, copies data from a content URI into a file,
 * and trims file names. copyFolder recreates each directory at the destination and hands every
 * plain file to copyFile. copyFile and copyUriToFile stream data in 1024-byte chunks, and the
 * destination is created or truncated when it is opened.
 */
package su.selralia.forestplaces.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import su.selralia.forestplaces.ErrorTrap;
import su.selralia.forestplaces.R;

public class FileTools {
	
	/**
	 * Mirrors the tree under src into dst one child name at a time. Destination files with the
	 * same names are overwritten, and other files already in dst stay. If src is a plain file, it
	 * is copied as a single file.
	 */
	static void copyFolder(File src, File dst) throws IOException {

		if (src.isDirectory()) {
			// The result of mkdirs is ignored. If the folder cannot be made, the next copyFile
			// into it throws.
			if (!dst.exists()) {
				//noinspection ResultOfMethodCallIgnored
				dst.mkdirs();
			}

			String[] files = src.list();
			if (files != null) {
				for (String file : files) {
					File srcFile = new File(src, file);
					File dstFile = new File(dst, file); 
					copyFolder(srcFile, dstFile);
				}
			}
		} else {
			copyFile(src, dst);
		}
	}

	public static void copyFile(File sourceFile, File destFile) throws IOException {
		try (InputStream in = new FileInputStream(sourceFile);
			 OutputStream out = new FileOutputStream(destFile)) {
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		}
	}

	/**
	 * The destination is opened before the null check. A null stream from the resolver therefore
	 * leaves an empty file and shows an error instead of throwing.
	 */
	public static void copyUriToFile(Context context, Uri sourceUri, File destFile) throws IOException {
		try (InputStream in = context.getContentResolver().openInputStream(sourceUri);
			 OutputStream out = new FileOutputStream(destFile)) {
			byte[] buf = new byte[1024];
			int len;
			if (in != null) {
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
			} else {
				ErrorTrap.showErrorMsg(context, String.format(context.getString(R.string.msg_invalid_source_uri), sourceUri));
			}
		}
	}

	// Stops deleting as soon as one entry fails to be removed.
	static boolean deleteFolder(File dir){
		// Children go first because File.delete removes only empty directories. A folder that does
		// not exist returns false, since its own delete fails.
		boolean res = true;
	    if (dir.exists()) {
	        File[] files = dir.listFiles();
	        if (files != null) {
		        for (File file : files) {
		            if (file.isDirectory()) {
		                res = res && deleteFolder(file);
		            } else {
		                res = res && file.delete();
		            }
		        }
	        }
	    }
	    res = res && dir.delete();
	    return res;
	}

	static String stripExtension (String fileName) {
	    if( fileName == null ) {
	    	return null;
	    }
	    // Only the last extension is removed, so "a.b.jpg" becomes "a.b". A name with no dot, or
	    // whose only dot is its first character, such as ".x", is returned unchanged.
	    if (fileName.lastIndexOf(".") > 0) {
    		return fileName.substring(0, fileName.lastIndexOf("."));
	    } else {
	    	return fileName;
	    }
	}

	public static String getFileName(String filepath) {
        int lastIndexOfSlash = filepath.lastIndexOf('/');
        // "/x/y.jpg" gives "y.jpg". A path ending in '/' gives "", and a path with no slash gives
        // null.
        if(lastIndexOfSlash != -1) {
            return filepath.substring(lastIndexOfSlash + 1);
        } else {
            return null;
        }
	}
}
