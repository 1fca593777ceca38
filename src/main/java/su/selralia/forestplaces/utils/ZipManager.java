/*
 * Packs a list of files into a flat zip archive, and unpacks an archive into a directory by
 * copying bytes through fixed-size buffers. Both methods log failures through Timber and return
 * normally, so a caller cannot tell a finished run from one that stopped part way.
 */
package su.selralia.forestplaces.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import timber.log.Timber;

public final class ZipManager {
    /**
     * The chunk size for reading inputs in zip, also used as the BufferedInputStream buffer size.
     */
    private static final int BUFFER = 2048;

    /**
     * Each entry is named after the text after the last "/", so two inputs with the same file name
     * produce duplicate entry names. The streams are closed also if an exception occurs mid-way.
     */
    public static void zip(String[] files, String zipFile) {
        try (FileOutputStream dest = new FileOutputStream(zipFile);
             ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest))) {
            byte data[] = new byte[BUFFER];

            for (String file : files) {
                Timber.v("Adding to compress: %s", file);
                try (FileInputStream fi = new FileInputStream(file);
                     BufferedInputStream origin = new BufferedInputStream(fi, BUFFER)) {

                    ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1));
                    out.putNextEntry(entry);
                    int count;

                    // read returns up to BUFFER bytes or -1 at the end of the file. Only count
                    // bytes are written, so the last short chunk is not padded.
                    while ((count = origin.read(data, 0, BUFFER)) != -1) {
                        out.write(data, 0, count);
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including a missing input file, ends the loop, so files after the
            // failing one are not added.
            Timber.e(Log.getStackTraceString(e));
        }

    }

    public static void unpackZip(String path, String zipname) {
        try (InputStream is = new FileInputStream(zipname);
             ZipInputStream zis = new ZipInputStream(new BufferedInputStream(is))) {
            String filename;
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            // getNextEntry returns null after the last entry, which ends the loop.
            while ((ze = zis.getNextEntry()) != null) {
                filename = ze.getName();

                // Skip entries that would land outside the target directory
                if (!new File(path + "/" + filename).getCanonicalPath()
                        .startsWith(new File(path).getCanonicalPath() + File.separator)) {
                    continue;
                }

                // Directory entries only create their folders and write no data.
                if (ze.isDirectory()) {
                    File fmd = new File(path + "/" + filename);
                    //noinspection ResultOfMethodCallIgnored
                    fmd.mkdirs();
                    continue;
                }

                // The parent folder is not created here. If it does not exist yet,
                // FileOutputStream throws and the catch ends the whole unpack.
                try (FileOutputStream fout = new FileOutputStream(path + "/" + filename)) {
                    // zis.read returns -1 at the end of the current entry, not at the end of the
                    // archive.
                    while ((count = zis.read(buffer)) != -1) {
                        fout.write(buffer, 0, count);
                    }
                }
                zis.closeEntry();
            }
        } catch (IOException e) {
            Timber.e(Log.getStackTraceString(e));
        }
    }
}
