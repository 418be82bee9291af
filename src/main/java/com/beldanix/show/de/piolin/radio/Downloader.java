package com.beldanix.show.de.piolin.radio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP, reporting progress through a Callback.
 */
public final class Downloader {

    /** Receives the size and the progress of a download, and may cancel it. */
    public interface Callback {
        void setTotalBytes(long totalBytes);

        /** The number of bytes between two progress reports. */
        int getChunkSize();

        /** Returns true to cancel the download. */
        boolean reportProgress(long progressBytes);
    }

    private Downloader() {
    }

    /**
     * Downloads url into to. An answer that is not 2xx, or whose type is one of badMime, is
     * refused with an IOException saying so, before anything is written. A cancelled or failed
     * download leaves no file behind.
     */
    public static void download(String url, File to, String accept, Collection<String> badMime, Callback cb)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            if ((code < 200) || (code > 299)) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + url);
            }
            String type = connection.getContentType();
            if ((type != null) && (badMime != null)) {
                type = type.split(";")[0].trim().toLowerCase(Locale.US);
                for (String bad : badMime) {
                    if (type.equalsIgnoreCase(bad)) {
                        throw new IOException("Unacceptable content type " + type + ": " + url);
                    }
                }
            }
            if (cb != null) {
                cb.setTotalBytes(Math.max(connection.getContentLength(), 0));
            }
            copy(connection.getInputStream(), to, cb);
        } finally {
            connection.disconnect();
        }
    }

    private static void copy(InputStream in, File to, Callback cb) throws IOException {
        boolean complete = false;
        OutputStream out = new FileOutputStream(to);
        try {
            byte[] buffer = new byte[8192];
            long done = 0;
            long nextReport = (cb != null) ? cb.getChunkSize() : Long.MAX_VALUE;
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
                done += count;
                if (done >= nextReport) {
                    if (cb.reportProgress(done)) {
                        return;
                    }
                    nextReport = done + cb.getChunkSize();
                }
            }
            complete = (cb == null) || !cb.reportProgress(done);
        } finally {
            out.close();
            in.close();
            if (!complete) {
                to.delete();
            }
        }
    }
}
