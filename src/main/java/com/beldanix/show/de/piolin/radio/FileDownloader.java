/*
 * Runs one download for each queued request on the IntentService worker thread. onHandleIntent
 * reads the request's extras, and downloadFile resolves the destination file, holds a Wi-Fi lock
 * and passes the transfer to Downloader.download along with a DownloadCallback that broadcasts
 * progress. Results go out as local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED,
 * ERROR), each carrying the request's extras plus the source URI. A cancel request arrives through
 * onStartCommand on the main thread, or through onDestroy. It reaches the worker through the
 * volatile cancelled flags on the service and on the current callback, and reportProgress hands
 * that flag back to Downloader.
 */
package com.beldanix.show.de.piolin.radio;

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

public class FileDownloader extends IntentService {
    /**
     * Replaced by downloadFile for each download. It is volatile so the cancel path on the main
     * thread reaches the callback of the download now running.
     */
    volatile DownloadCallback callback;
    LocalBroadcastManager broadcastManager;
    /**
     * Set by a matching cancel or by onDestroy and never cleared, so any request this instance
     * handles afterwards ends with a CANCELLED broadcast.
     */
    private volatile boolean cancelled;
    /**
     * Source URI and timestamp of the request most recently taken by onHandleIntent;
     * onStartCommand compares incoming cancels against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file when it was downloaded, or when it already existed and
     * overwrite is false (that case downloads nothing). Returns null if either path argument is
     * null or an IOException was caught. Throws IllegalArgumentException if no file name can be
     * derived for a directory target.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
        File toFile = null;

        if (fromUri != null && toPath != null) {
            // establish destination file path
            toFile = new File(toPath);
            if (toFile.isDirectory()) {
                String name = URLUtil.guessFileName(fromUri, null, null);
                if (name != null) {
                    toFile = new File(toFile, name);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            // check if already downloaded
            if (overwrite || !toFile.exists()) {
                // keep Wi-Fi awake while downloading
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiManager.WifiLock wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Without reference counting, the single release in the finally block
                        // frees the lock however many times it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            // If the lock cannot be taken, the failure is only logged and the
                            // download goes ahead without it.
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    // The absolute resolved path is broadcast, so receivers learn the guessed file
                    // name when a directory was given.
                    String toPathActual = toFile.getAbsolutePath();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.beldanix.show.de.piolin.radio.FileDownloader.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TO_PATH", toPathActual);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    // A fresh callback for each download, stored in the field so that
                    // onStartCommand and onDestroy can flag it; the copied intent supplies the
                    // extras for progress broadcasts.
                    callback = (new DownloadCallback(fromUri, new Intent(intent)));
                    Downloader.download(fromUri, toFile, acceptHeader, unacceptableMimeTypes, callback);
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), intent);
                    // Returning null keeps onHandleIntent from broadcasting DOWNLOADED after the
                    // ERROR broadcast already sent here.
                    toFile = null;
                } finally {
                    // isHeld is checked because acquire may have failed or been skipped above.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }

        return toFile;
    }

    private void broadcastCancelled(String fromUri, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.beldanix.show.de.piolin.radio.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        // Set after putExtras, so the explicit source URI replaces any FROM_URI copied from the
        // request.
        broadcastIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.beldanix.show.de.piolin.radio.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
            broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", fromUri);
        broadcastIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must run before any broadcast; every broadcast goes through this process-local manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the current callback, so a running transfer sees the cancel
        // at its next reportProgress call.
        cancelled = true;
        if (callback != null) callback.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.beldanix.show.de.piolin.radio.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.beldanix.show.de.piolin.radio.extra.UNACCEPTABLE_MIME_TYPES");
        // A missing OVERWRITE extra means overwrite, so an existing file is downloaded again.
        boolean overwrite = intent.getBooleanExtra("com.beldanix.show.de.piolin.radio.extra.OVERWRITE", true);

        // Invalid requests produce an ERROR broadcast and skip the download entirely.
        if (fromUri == null || toPath == null) {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        File toFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        if (cancelled) { // check for cancellation before broadcasting download complete
            broadcastCancelled(fromUri, intent);
        } else if (toFile != null) {
            String toPathActual = toFile.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.beldanix.show.de.piolin.radio.FileDownloader.broadcast.DOWNLOADED");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", fromUri);
            broadcastIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TO_PATH", toPathActual);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.beldanix.show.de.piolin.radio.FileDownloader.action.CANCEL")) {
                String fromUri = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI");
                long timestamp = intent.getLongExtra("com.beldanix.show.de.piolin.radio.extra.TIMESTAMP", 0);
                boolean ofCurrentDownload = true;
                // A cancel older than the current request is ignored: a cancel stamped 100 while
                // the current request is stamped 200 does not match. A 0 on either side skips this
                // check.
                if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                    ofCurrentDownload = false;
                }
                // A null URI cancels whatever is running; an empty URI never matches; otherwise
                // the URI must equal the current one and the timestamp check must have passed.
                if (fromUri == null || (fromUri.length() > 0 && fromUri.equals(this.fromUri) && ofCurrentDownload)) {

                    cancelled = true;
                    if (callback != null) callback.cancelled = true;
                    // Reports the URI of the running download, not the one in the cancel request,
                    // and then stops the service.
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
                return START_NOT_STICKY;
            }
        }
        // Download requests go to the IntentService queue; a cancel never does (onHandleIntent would report it as an error).
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Bridges Downloader to the broadcasts for a single download, with its own cancelled flag that
     * the main thread sets.
     */
    final class DownloadCallback implements Downloader.Callback {
        volatile boolean cancelled;
        private String fromUri;
        private long totalBytes;
        private Intent intent;

        DownloadCallback(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int getChunkSize() {
            // return 5% of total file at a time but at least 2MB
            return Math.max((int) (0.05 * totalBytes), 2 * 1024 * 1024);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // report progress and check for cancellation
            if (!cancelled) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.beldanix.show.de.piolin.radio.FileDownloader.broadcast.PROGRESS");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", fromUri);
                broadcastIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PROGRESS_BYTES", progressBytes);
                broadcastIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
            return cancelled;
        }
    }
}
