/*
 * Runs the upload on its own thread. upload looks up the file's name and size, asks the
 * application for a footage stream, and posts the file through a transport to that stream's path.
 * run then turns the outcome into a toast on the UI thread.
 */
package com.velvoza.mobile.upload;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.velvoza.mipsdkmobile.Logger;
import com.velvoza.mipsdkmobile.communication.HttpTransport;
import com.velvoza.mipsdkmobile.communication.HttpsTransport;
import com.velvoza.mipsdkmobile.communication.Transport;
import com.velvoza.mobile.MainApplication;
import com.velvoza.mobile.ux.DialogHelper;
import com.velvoza.mobile.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Uploads a video file the user chose as footage: RequestFootageStream tells the server the file's
 * name and size (as the file's provider gives them) and answers the FootageId of a footage stream,
 * and the file then goes to /{alias}/Footage/{FootageId}/ in posts of up to CHUNK_SIZE bytes, in
 * order. A toast tells how it ended.
 */
public class UploadTask extends Thread {
    private static final String TAG = UploadTask.class.getSimpleName();
    /**
     * 1,048,576 bytes per post; the buffer is allocated once and reused for every chunk.
     */
    private static final int CHUNK_SIZE = 1024 * 1024;

    private final FragmentActivity activity;
    private final Uri uri;

    public UploadTask(FragmentActivity activity, Uri uri) {
        super("Upload footage");
        this.activity = activity;
        this.uri = uri;
    }

    @Override
    public void run() {
        boolean uploaded;
        try {
            // Only an IOException counts as a failure here; any other exception ends the thread
            // without a toast.
            uploaded = upload();
        } catch (IOException e) {
            Logger.logError(TAG, "Footage upload of " + uri + " failed", e);
            uploaded = false;
        }
        int message = uploaded ? R.string.footage_upload_done : R.string.footage_upload_failed;
        activity.runOnUiThread(() -> DialogHelper.makeToastFromResource(activity, message, Toast.LENGTH_LONG).show());
    }

    private boolean upload() throws IOException {
        MainApplication app = (MainApplication) activity.getApplication();
        ContentResolver resolver = activity.getContentResolver();
        // Kept when the provider gives no display name.
        String fileName = uri.getLastPathSegment();
        // -1 stands for an unknown size and is sent as the string "-1".
        long fileSize = -1;
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int name = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int size = cursor.getColumnIndex(OpenableColumns.SIZE);
                // A missing column (index -1) or a null value keeps the default.
                fileName = name < 0 || cursor.isNull(name) ? fileName : cursor.getString(name);
                fileSize = size < 0 || cursor.isNull(size) ? -1 : cursor.getLong(size);
            }
        }
        HashMap<String, String> stream = app.requestFootageStreamInfo(fileName, Long.toString(fileSize), null);
        String footageId = stream != null ? stream.get("FootageId") : null;
        if (footageId == null) {
            Logger.logError(TAG, "No footage stream for " + fileName + ": " + stream);
            return false;
        }
        String path = "/" + app.getCommunicationAlias() + "/Footage/" + footageId + "/";
        MainApplication.ConnectionSession session = app.getConnectionSession();
        // The transport follows the session's scheme, host and port and posts to the stream's
        // path.
        Transport connection = session.isSecureConnection()
                ? new HttpsTransport(session.getServerHost(), session.getServerPort(), path)
                : new HttpTransport<>(session.getServerHost(), session.getServerPort(), path);
        byte[] chunk = new byte[CHUNK_SIZE];
        long sent = 0;
        try (InputStream in = resolver.openInputStream(uri)) {
            // sent grows only after a post succeeds. A read may return fewer bytes than the buffer
            // even before the end, and that part is posted as it is. A full buffer goes out
            // unchanged; a shorter read is copied so the post carries only the n bytes read.
            for (int n; (n = in.read(chunk)) != -1; sent += n) {
                // Each post must be answered 200; getInputStream throws with the status otherwise.
                if (connection.sendBytes(n == chunk.length ? chunk : Arrays.copyOf(chunk, n)) != 0
                        || connection.getInputStream() == null) {
                    // Any failed post stops the upload, and the rest of the file is not sent.
                    return false;
                }
            }
        }
        // The upload counts only if every byte the provider announced was posted: a 2,621,440-byte
        // file goes out as 1,048,576 + 1,048,576 + 524,288. An unknown size of -1 never matches.
        return sent == fileSize;
    }
}
