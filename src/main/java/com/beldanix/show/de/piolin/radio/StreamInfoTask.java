package com.beldanix.show.de.piolin.radio;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the listener statistics of a live stream from the SHOUTcast v1 status page (/7.html) of
 * the stream's server. Execute it with the stream URL; the listener is called on the main thread.
 */
final class StreamInfoTask extends TrackInfoTask {

    /** Receives the statistics of the stream, or the failure. */
    interface Listener {

        /** @param stats the statistics; null when they could not be had */
        void onStatsLoaded(ListenerStats stats);

        /**
         * Called instead of onStatsLoaded when the statistics could not be had.
         *
         * @param url the stream URL the task was executed with
         * @param code ERROR_NOT_STATUS_PAGE, ERROR_IO or ERROR_HTTP
         */
        default void onStatsError(String url, int code) {
            onStatsLoaded(null);
        }
    }

    /** The server answered, but not with a SHOUTcast status page. */
    static final int ERROR_NOT_STATUS_PAGE = -1;
    /** The server could not be reached or read (may work later). */
    static final int ERROR_IO = -2;
    /** The server answered the status page request with an HTTP error. */
    static final int ERROR_HTTP = -3;

    private static final int TIMEOUT_MILLIS = 5000;
    /** Old v1 servers send the audio instead of the page to clients that aren't browsers. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";
    /** The status page is one short line; more than this is not one. */
    private static final int MAX_PAGE_BYTES = 16 * 1024;

    private final Listener listener;
    private String url;
    private int error;

    StreamInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(Object... params) {
        url = (String) params[0];
        HttpURLConnection connection = null;
        try {
            // The status page sits at the root of the stream's server, e.g.
            // http://host:8000/live -> http://host:8000/7.html
            URL stream = new URL(url);
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_HTTP;
                return null;
            }
            ListenerStats stats = parse(read(connection.getInputStream()));
            if (stats == null) {
                error = ERROR_NOT_STATUS_PAGE;
            }
            return stats;
        } catch (IOException e) {
            error = ERROR_IO;
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result != null) {
            listener.onStatsLoaded((ListenerStats) result);
        } else {
            listener.onStatsError(url, error);
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            byte[] buffer = new byte[MAX_PAGE_BYTES];
            int length = 0;
            int n;
            while (length < buffer.length && (n = in.read(buffer, length, buffer.length - length)) > 0) {
                length += n;
            }
            return new String(buffer, 0, length, "UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Parses the page body "currentlisteners,streamstatus,peaklisteners,maxlisteners,
     * uniquelisteners,bitrate,songtitle"; null if the page is not of that form.
     */
    private static ListenerStats parse(String html) {
        // The song title may itself hold commas, so it takes the rest of the line.
        String[] values = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length != 7) {
            return null;
        }
        try {
            return new ListenerStats(Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
