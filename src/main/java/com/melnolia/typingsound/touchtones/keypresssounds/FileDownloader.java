/*
 * Each request runs on the IntentService thread. It refuses to replace an existing file unless
 * OVERWRITE is set, opens an HTTP connection with an optional Accept header, and rejects responses
 * outside 2xx and listed content types. It then streams the body to the file. Broadcasts go out in
 * the order DOWNLOADING, zero or more PROGRESS, then DOWNLOADED, or ERROR with ERROR_MESSAGE at
 * whichever step failed.
 */
package com.melnolia.typingsound.touchtones.keypresssounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI into TO_PATH and reports each step by a local broadcast that carries the
 * extras the download was started with.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA_PREFIX = "com.melnolia.typingsound.touchtones.keypresssounds.extra.";
    private static final String BROADCAST_PREFIX =
            "com.melnolia.typingsound.touchtones.keypresssounds.FileDownloader.broadcast.";

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String uri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
        File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
        // With OVERWRITE unset, an existing file is an error before any network call, and
        // DOWNLOADING is never sent.
        if (file.exists() && !intent.getBooleanExtra(EXTRA_PREFIX + "OVERWRITE", false)) {
            broadcastError(intent, "File exists: " + file.getPath());
            return;
        }
        broadcast(intent, "DOWNLOADING");
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            try {
                int code = connection.getResponseCode();
                // Integer division keeps the hundreds digit: 200 and 206 give 2 and pass, while
                // 304 and 404 give 3 and 4 and fail. These early returns leave the file at TO_PATH
                // untouched.
                if (code / 100 != 2) {
                    broadcastError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                    return;
                }
                String type = connection.getContentType();
                ArrayList<String> unacceptable =
                        intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
                if (type != null && unacceptable != null
                        && unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
                    broadcastError(intent, "Unacceptable content type: " + type);
                    return;
                }
                // getContentLength gives -1 when the server sends no length, and TOTAL_BYTES then
                // carries -1.
                long total = connection.getContentLength();
                long progress = 0;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    // Runs until read returns -1 at end of stream, with one PROGRESS broadcast per
                    // chunk of up to 8192 bytes. A 20000-byte body gives at least three.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        progress += n;
                        // Copies the original request, so each progress broadcast also carries its
                        // extras.
                        Intent progressIntent = new Intent(intent);
                        progressIntent.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", progress);
                        progressIntent.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
                        broadcast(progressIntent, "PROGRESS");
                    }
                }
            } finally {
                // Runs on every way out of the inner try, including the early error returns.
                connection.disconnect();
            }
        } catch (IOException e) {
            // Runs for any IOException, including a failed connection before the output stream
            // opened. Under OVERWRITE, a file that was already at TO_PATH is removed as well.
            file.delete();
            broadcastError(intent, e.toString());
            return;
        }
        broadcast(intent, "DOWNLOADED");
    }

    private void broadcastError(Intent intent, String message) {
        // A copy, so the caller's intent is unchanged and the message travels with the original
        // extras.
        Intent errorIntent = new Intent(intent);
        errorIntent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
        broadcast(errorIntent, "ERROR");
    }

    private void broadcast(Intent intent, String name) {
        Intent localIntent = new Intent(BROADCAST_PREFIX + name);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies every extra, so receivers can match FROM_URI or TO_PATH to their own
        // request.
        localIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);
    }
}
