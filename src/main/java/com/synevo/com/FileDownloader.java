/*
 * Handles one download per intent on the IntentService worker thread. Receivers match a broadcast
 * to its request by the extras it copies. The body streams into toPath plus .part, the name
 * AudioCacheMap.createTempPath also gives. Only a complete, uncancelled body is renamed onto the
 * target. Any failure deletes the temp file and ends as ERROR, carrying the exception message.
 */
package com.synevo.com;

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
 * Downloads FROM_URI with an HTTP(S) GET into a temporary file beside TO_PATH, and renames it to
 * TO_PATH once whole. Broadcasts DOWNLOADING, PROGRESS, DOWNLOADED, ERROR or CANCELLED, each with
 * FROM_URI and AUDIO_CACHE_FILENAME. An existing TO_PATH without OVERWRITE counts as downloaded.
 */
public class FileDownloader extends IntentService {
    // Bytes read between two PROGRESS broadcasts
    private static final int PROGRESS_STEP = 64 * 1024;

    /**
     * Set by onDestroy on the main thread and polled between reads.
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra("com.synevo.com.extra.FROM_URI");
        final String toPath = intent.getStringExtra("com.synevo.com.extra.TO_PATH");
        final File target = new File(toPath);
        // With OVERWRITE false, an existing target skips the network and reports DOWNLOADED at
        // once, with no DOWNLOADING before it.
        if (target.exists() &&
                !intent.getBooleanExtra("com.synevo.com.extra.OVERWRITE", false)) {
            broadcastDownloaded(intent);
            return;
        }
        send(broadcast(intent, "DOWNLOADING").putExtra("com.synevo.com.extra.TO_PATH", toPath));
        final File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A malformed uri throws MalformedURLException, which is an IOException, so it ends as
            // ERROR.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra("com.synevo.com.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 passes; any other final code, 206 included, becomes an ERROR whose message
            // names the code.
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }
            // "text/html; charset=utf-8" is refused as "text/html"
            String type = connection.getContentType();
            // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so the list must hold
            // lower-case types without parameters.
            type = type == null ? "" : type.split(";")[0].trim().toLowerCase();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                    "com.synevo.com.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(type)) {
                throw new IOException("Unacceptable content type " + type + " for " + fromUri);
            }
            // -1 when the server sends no length; it is passed on unchanged as TOTAL_BYTES.
            final long total = connection.getContentLengthLong();
            long progress = 0;
            long lastReported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked after each read and before the write, so the bytes from the read
                    // that sees the cancel are never written.
                    if (cancelled) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    progress += n;
                    // Example with full 8192-byte reads: the eighth read brings progress to 65536,
                    // which reaches PROGRESS_STEP and sends the first PROGRESS.
                    if (progress - lastReported >= PROGRESS_STEP) {
                        lastReported = progress;
                        broadcastProgress(intent, progress, total);
                    }
                }
            }
            finally {
                // Both streams close even when a read or write throws.
                out.close();
                in.close();
            }
            if (cancelled) {
                // Removes the partial file and leaves any existing target as it was.
                temp.delete();
                send(broadcast(intent, "CANCELLED"));
                return;
            }
            // A final PROGRESS with the full count, since the loop reports only in PROGRESS_STEP
            // steps.
            broadcastProgress(intent, progress, total);
            // A failed rename becomes an IOException, so it takes the ERROR branch below.
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to rename " + temp + " to " + target);
            }
            broadcastDownloaded(intent);
        }
        catch (IOException e) {
            // Also covers a failed rename, so no .part file is left behind.
            temp.delete();
            Intent i = broadcast(intent, "ERROR");
            i.putExtra("com.synevo.com.extra.ERROR_MESSAGE", e.getMessage());
            send(i);
        }
        finally {
            if (connection != null) {
                // Releases the connection on every outcome, cancel and ERROR included.
                connection.disconnect();
            }
        }
    }

    /**
     * A broadcast of action with the request's FROM_URI and AUDIO_CACHE_FILENAME.
     */
    private Intent broadcast(Intent request, String action) {
        Intent i = new Intent("com.synevo.com.FileDownloader.broadcast." + action);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.synevo.com.extra.FROM_URI",
                request.getStringExtra("com.synevo.com.extra.FROM_URI"));
        i.putExtra("com.synevo.com.extra.AUDIO_CACHE_FILENAME",
                request.getStringExtra("com.synevo.com.extra.AUDIO_CACHE_FILENAME"));
        return i;
    }

    private void send(Intent i) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }

    private void broadcastProgress(Intent request, long progress, long total) {
        Intent i = broadcast(request, "PROGRESS");
        i.putExtra("com.synevo.com.extra.PROGRESS_BYTES", progress);
        i.putExtra("com.synevo.com.extra.TOTAL_BYTES", total);
        i.putExtra("com.synevo.com.extra.TO_PATH",
                request.getStringExtra("com.synevo.com.extra.TO_PATH"));
        send(i);
    }

    /**
     * DOWNLOADED carries every extra of the request, AUTOPLAY and AUTOPLAY_INTENT among them.
     */
    private void broadcastDownloaded(Intent request) {
        Intent i = broadcast(request, "DOWNLOADED");
        i.putExtras(request.getExtras());
        send(i);
    }
}
