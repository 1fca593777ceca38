/*
 * Runs Drive operations through a single Drive client: uploading a file or creating a folder under
 * a parent id, listing a folder's children, finding the newest file with a given name, deleting by
 * id, and downloading to a local path. Each call blocks until execute() returns from its network
 * request, and failures surface as IOException. The folder id returned by createFolder is the kind
 * of parent id that the upload, list and lookup methods take. Both listing methods follow
 * nextPageToken until it is null, so they gather every page before returning.
 */
package su.selralia.forestplaces.utils;

import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

public class GoogleDriveServiceHelper {
    public static final String MIME_TYPE_IMAGE_JPEG = "image/jpeg";
    public static final String MIME_TYPE_FOLDER = "application/vnd.google-apps.folder";
    /**
     * One client is shared by all methods and set once in the constructor.
     */
    private final Drive mDriveService;

    public GoogleDriveServiceHelper(Drive driveService) {
        this.mDriveService = driveService;
    }

    /**
     * The Drive file takes the local file's name. Drive allows duplicate names in a folder, so
     * uploading again adds another file rather than replacing the old one.
     */
    public void uploadFileToFolder(File localFile, String googleDriveParentFolderId, String mimeType)
            throws IOException {
        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(localFile.getName());
        fileMetadata.setParents(Collections.singletonList(googleDriveParentFolderId));
        FileContent mediaContent = new FileContent(mimeType, localFile);
        // The response is limited to id and parents. Only the id is used, and only for logging.
        com.google.api.services.drive.model.File file = mDriveService.files().create(fileMetadata, mediaContent)
                .setFields("id, parents")
                .execute();
        // A null result is only logged here, unlike createFolder, which throws on null.
        if (file == null) {
            Timber.e("Null result when requesting file creation.");
        } else {
            Timber.i("File is created with id: %s", file.getId());
        }
    }

    public void deleteFile(String googleDriveFileId) throws IOException {
        mDriveService.files().delete(googleDriveFileId).setFields("id").execute();
    }

    public List<com.google.api.services.drive.model.File> getFileList(String googleDriveFolderId, String mimeType)
            throws IOException {
        // Folder id "abc" with MIME_TYPE_IMAGE_JPEG gives "'abc' in parents and mimeType =
        // 'image/jpeg'". With a null mimeType, every child is listed, subfolders included.
        String query = String.format(Locale.getDefault(), "'%s' in parents", googleDriveFolderId);
        if (mimeType != null) {
            query += String.format(Locale.getDefault(), " and mimeType = '%s'", mimeType);
        }
        // A null token fetches the first page. The loop ends when a response carries no next
        // token.
        String pageToken = null;
        List<com.google.api.services.drive.model.File> fileList = new ArrayList<>();
        do {
            FileList result = mDriveService.files().list()
                    .setQ(query)
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name, modifiedTime)")
                    .setPageToken(pageToken)
                    .execute();
            fileList.addAll(result.getFiles());
            pageToken = result.getNextPageToken();
        } while (pageToken != null);
        return fileList;
    }

    public String getLatestFileId(String fileName, String googleDriveParentFolderId, String mimeType)
            throws IOException {
        com.google.api.services.drive.model.File latestFile = getLatestFile(fileName,
                googleDriveParentFolderId, mimeType);
        // Gives null when no file matches.
        return (latestFile != null) ? latestFile.getId() : null;
    }

    public com.google.api.services.drive.model.File getLatestFile(
            String googleDriveFileName,
            String googleDriveParentFolderId,
            String mimeType)
            throws IOException {
        // The name is always part of the query. The parent folder and the MIME type are added only
        // when they are non-null.
        String query = String.format(Locale.getDefault(), "name = '%s'", googleDriveFileName);
        if (googleDriveParentFolderId != null) {
            query += String.format(Locale.getDefault(), " and '%s' in parents", googleDriveParentFolderId);
        }
        if (mimeType != null) {
            query += String.format(Locale.getDefault(), " and mimeType = '%s'", mimeType);
        }
        String pageToken = null;
        List<com.google.api.services.drive.model.File> fileList = new ArrayList<>();
        do {
            FileList result = mDriveService.files().list()
                    .setQ(query)
                    .setSpaces("drive")
                    .setFields("nextPageToken, files(id, name, modifiedTime)")
                    .setPageToken(pageToken)
                    .setOrderBy("modifiedTime desc")
                    .execute();
            fileList.addAll(result.getFiles());
            pageToken = result.getNextPageToken();
        } while (pageToken != null);
        // An empty result gives null rather than throwing.
        return (fileList.size() > 0) ? fileList.get(0) : null;
    }

    public String createFolder(String googleDriveFolderName, String googleDriveParentFolderId) throws IOException {
        com.google.api.services.drive.model.File fileMetadata =
                new com.google.api.services.drive.model.File();
        fileMetadata.setName(googleDriveFolderName);
        fileMetadata.setMimeType(MIME_TYPE_FOLDER);
        // With no parent given, Drive places the folder in the root of My Drive.
        if (googleDriveParentFolderId != null) {
            List<String> parents = new ArrayList<>();
            parents.add(googleDriveParentFolderId);
            fileMetadata.setParents(parents);
        }

        com.google.api.services.drive.model.File file =
                mDriveService.files().create(fileMetadata).setFields("id").execute();

        // Throws instead of returning null, so callers always get a usable id back.
        if (file == null) {
            throw new IOException("Null result when requesting folder creation.");
        }

        Timber.i("Folder is created with id: %s", file.getId());

        return file.getId();
    }

    public void downloadFileFromFolder(
            String googleDriveFileId,
            String localFilePath) throws IOException {
        File targetFile = new File(localFilePath);
        // The download goes to a file beside the target, which replaces the target only when it
        // is complete; a failed download leaves the target as it was and no partial file.
        File partFile = new File(localFilePath + ".part");
        try (FileOutputStream targetStream = new FileOutputStream(partFile)) {
            mDriveService.files().get(googleDriveFileId).executeMediaAndDownloadTo(targetStream);
        } catch (IOException exception) {
            //noinspection ResultOfMethodCallIgnored
            partFile.delete();
            throw exception;
        }
        // If the rename fails, the complete .part file stays beside the untouched target.
        if (!partFile.renameTo(targetFile)) throw new IOException("Cannot replace " + targetFile);
    }
}
