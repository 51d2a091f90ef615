/*
 * Downloads one file per queued request on the IntentService worker thread and reports each stage
 * as a local broadcast: downloading, progress, downloaded, error or cancelled. Every broadcast
 * copies the request intent's extras and then adds its own, so receivers can match it to their
 * request. A cancel intent is handled on the main thread in onStartCommand. It sets the volatile
 * cancelled flags that the worker thread and the active ProgressReporter read. The fromUri and
 * timestamp fields record the request being handled so that a cancel can be matched against it.
 */
package com.SydaZo.music;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * A start intent with this action cancels a download on arrival, instead of waiting in the
     * queue behind the download it targets.
     */
    public static final String ACTION_CANCEL = "com.exampleapp.music.FileDownloader.action.CANCEL";

    /**
     * Actions of the outgoing local broadcasts. Each carries the request's extras plus the source
     * URI.
     */
    private static final String ACTION_ERROR = "com.exampleapp.music.FileDownloader.broadcast.ERROR";
    private static final String ACTION_DOWNLOADING = "com.exampleapp.music.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_PROGRESS = "com.exampleapp.music.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_DOWNLOADED = "com.exampleapp.music.FileDownloader.broadcast.DOWNLOADED";
    private static final String ACTION_CANCELLED = "com.exampleapp.music.FileDownloader.broadcast.CANCELLED";

    /**
     * Keys read from a request intent. The URI and path keys are reused in outgoing broadcasts.
     */
    private static final String EXTRA_PARAM_FROM_URI = "com.exampleapp.music.extra.FROM_URI";
    private static final String EXTRA_PARAM_TO_PATH = "com.exampleapp.music.extra.TO_PATH";
    private static final String EXTRA_PARAM_ACCEPT_HEADER = "com.exampleapp.music.extra.ACCEPT_HEADER";
    private static final String EXTRA_PARAM_UNACCEPTABLE_MIME_TYPES = "com.exampleapp.music.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PARAM_OVERWRITE = "com.exampleapp.music.extra.OVERWRITE";
    /**
     * A cancel with an older timestamp than the running request is ignored. A value of 0 means
     * none was given.
     */
    private static final String EXTRA_PARAM_TIMESTAMP = "com.exampleapp.music.extra.TIMESTAMP";

    /**
     * Keys that only outgoing broadcasts carry.
     */
    private static final String EXTRA_PARAM_ERROR_MESSAGE = "com.exampleapp.music.extra.ERROR_MESSAGE";
    private static final String EXTRA_PARAM_PROGRESS_BYTES = "com.exampleapp.music.extra.PROGRESS_BYTES";
    private static final String EXTRA_PARAM_TOTAL_BYTES = "com.exampleapp.music.extra.TOTAL_BYTES";

    /**
     * Written on the worker thread and read on the main thread by onStartCommand and onDestroy,
     * hence volatile. It keeps pointing at the last reporter after its download ends.
     */
    volatile ProgressReporter progressReporter;

    // Local broadcast manager
    LocalBroadcastManager broadcaster;

    /**
     * Set on the main thread by a matching cancel or by onDestroy, and never cleared in this
     * class.
     */
    private volatile boolean cancelled;

    /**
     * Set for each request before its download starts, and kept after it ends.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * IntentService uses this name for its worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the downloaded file, or the existing file when overwriting is off. Returns null for
     * null inputs, or after an IOException once an error broadcast has been sent.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent srcIntent) {
        if (fromUri == null || toPath == null) return null;

        File outFile = new File(toPath);

        // For example, with toPath "/sdcard/Music" being a directory and fromUri ending in
        // "song.mp3", the target becomes /sdcard/Music/song.mp3.
        if (outFile.isDirectory()) {
            // If the user specified a directory for the outFile, generate a filename based on the URL provided w/ no mime type
            String filename = URLUtil.guessFileName(fromUri, null, null);
            // Propagates to the caller; no error broadcast is sent in this case.
            if (filename == null) throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            outFile = new File(outFile, filename);
        }

        // If the user doesn't want to overwrite existing files, and the file already exists, don't download it again.
        if (!overwrite && outFile.exists()) return outFile;

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try {
            // Keep the Wi-Fi radio awake while the download is running
            if (wifiLock != null) {
                // Without reference counting, the single release in finally frees the lock however
                // many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    // If acquire throws, the exception is logged and the download goes ahead
                    // without the lock.
                    wifiLock.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            try {

                final String outPath = outFile.getAbsolutePath();

                // Sent before any bytes are transferred, with the resolved absolute path rather
                // than the requested one.
                broadcastDownloading(fromUri, outPath, srcIntent);

                // Report progress while downloading
                progressReporter = new ProgressReporter(fromUri, new Intent(srcIntent));
                // Blocks for the whole transfer. The reporter was stored in the field first, so a
                // cancel arriving during this call can flag it.
                Downloader.download(fromUri, outFile, acceptHeader, unacceptableMimeTypes, progressReporter);
                return outFile;
            } catch (IOException e) {
                e.printStackTrace();
                // The message may be null.
                broadcastError(fromUri, e.getMessage(), srcIntent);
            }
            return null;
        } finally {

            // isHeld guards against releasing a lock whose acquire failed or was skipped.
            if (wifiLock != null && wifiLock.isHeld())
                wifiLock.release();
        }
    }

    private void broadcastCancelled(String fromUri, Intent srcIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_CANCELLED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // The original request's extras come first so receivers can match the broadcast to their
        // request; the extras put after them override any with the same key. A cancel may carry
        // none.
        if (srcIntent != null) {
            localIntent.putExtras(srcIntent);
        }

        localIntent.putExtra(EXTRA_PARAM_FROM_URI, fromUri);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * fromUri may be null when onHandleIntent rejects a request for missing parameters.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent srcIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (srcIntent != null) {
            localIntent.putExtras(srcIntent);
        }

        localIntent.putExtra(EXTRA_PARAM_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_PARAM_ERROR_MESSAGE, errorMessage);
        broadcaster.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast method uses broadcaster, so it must be set here, before any start
        // command or queued intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags the reporter as well, so a running download learns of the stop through its next
        // onProgress call.
        cancelled = true;
        if (progressReporter != null)
            progressReporter.cancelled = true;
        super.onDestroy();
    }

    /**
     * This method is invoked on the worker thread with a request to process.
     * Only one Intent is processed at a time, but the processing happens on a
     * worker thread that runs independently from other application logic.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel was handled in onStartCommand on arrival.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Stored in fields before downloading, so that onStartCommand on the main thread can match
        // a cancel to this request.
        fromUri = intent.getStringExtra(EXTRA_PARAM_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_PARAM_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_PARAM_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_PARAM_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_PARAM_UNACCEPTABLE_MIME_TYPES);
        // Existing files are overwritten unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_PARAM_OVERWRITE, true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File outFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Checked only after downloadFile returns. A cancel outranks a produced file, and a
        // download that already broadcast an error also gets a cancelled broadcast.
        if (cancelled) {
            broadcastCancelled(fromUri, intent);
        } else if (outFile != null) {
            // Broadcast a message with the file's absolute path so the file could be loaded by the calling intent
            broadcastDownloaded(fromUri, outFile.getAbsolutePath(), intent);
        }
    }

    private void broadcastDownloaded(String fromUri, String outPath, Intent srcIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_DOWNLOADED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (srcIntent != null) {
            localIntent.putExtras(srcIntent.getExtras());
        }

        localIntent.putExtra(EXTRA_PARAM_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_PARAM_TO_PATH, outPath);
        broadcaster.sendBroadcast(localIntent);
    }

    private void broadcastDownloading(String fromUri, String outPath, Intent srcIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_DOWNLOADING);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (srcIntent != null) {
            localIntent.putExtras(srcIntent.getExtras());
        }

        localIntent.putExtra(EXTRA_PARAM_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_PARAM_TO_PATH, outPath);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Runs on the main thread, so it can act on a cancel while the worker thread is still blocked
     * in a download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                switch (action) {
                    case ACTION_CANCEL:
                        final String fromUri = intent.getStringExtra(EXTRA_PARAM_FROM_URI);
                        final long timestamp = intent.getLongExtra(EXTRA_PARAM_TIMESTAMP, 0);
                        boolean timestampValid = true;
                        // For example, a cancel stamped 100 against a running request stamped 200
                        // is stale and is ignored. A 0 on either side disables this check.
                        if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp)
                            timestampValid = false;
                        // && binds tighter than ||. A cancel without a URI always applies, even a
                        // stale one. An empty URI never matches. Otherwise the URI must equal the
                        // current request's and the timestamp must be valid.
                        if (fromUri == null || fromUri.length() > 0 && fromUri.equals(this.fromUri) && timestampValid) {
                            cancelled = true;
                            if (progressReporter != null)
                                progressReporter.cancelled = true;
                            // Reports the current request's URI, not the cancel's, which may be
                            // null.
                            broadcastCancelled(this.fromUri, intent);
                            stopSelf();
                        }
                        break;
                }
            }
        }

        // Still passed on, so IntentService also queues this intent, and onHandleIntent skips it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Passed to Downloader for one request. It relays byte counts as progress broadcasts and hands
     * back the cancel flag.
     */
    private final class ProgressReporter implements Downloader.ProgressListener {
        volatile boolean cancelled;
        private long totalBytes;
        private String fromUri;
        private Intent intent;

        ProgressReporter(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        /**
         * For example, a 100 MB total gives 5 MB steps. A 10 MB total gives 0.5 MB, so the 2 MB
         * floor applies. A total of 0, before setTotalBytes is called, also gives 2 MB.
         */
        @Override
        public final int getUpdateThreshold() {
            // Report download progress when increasing by max(5% of total download size, 2 MB)
            return Math.max((int) (totalBytes * 0.05), 2 * 1024 * 1024); // 2 MB
        }

        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled is set, no more progress broadcasts are sent, and true is returned to
            // Downloader.
            if (!cancelled)
                broadcastProgress(fromUri, totalBytes, progressBytes, intent);
            return cancelled;
        }

        /**
         * Feeds both the threshold and the total carried in progress broadcasts.
         */
        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

    }

    /**
     * Carries both the bytes done and the total, so receivers can compute a percentage.
     */
    private void broadcastProgress(String fromUri, long totalBytes, long progressBytes, Intent srcIntent) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PROGRESS);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (srcIntent != null) {
            localIntent.putExtras(srcIntent.getExtras());
        }

        localIntent.putExtra(EXTRA_PARAM_FROM_URI, fromUri);
        localIntent.putExtra(EXTRA_PARAM_PROGRESS_BYTES, progressBytes);
        localIntent.putExtra(EXTRA_PARAM_TOTAL_BYTES, totalBytes);
        broadcaster.sendBroadcast(localIntent);
    }

}
