package com.beldanix.show.de.piolin.radio;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Text for playback times ("m:ss", "h:mm:ss" from an hour on) and download sizes.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * @param ms time in milliseconds; a negative value (-1: unknown) gives "0:00".
     */
    public static String format(int ms) {
        return ms < 0 ? "0:00" : fromSeconds(ms / 1000);
    }

    /**
     * @param seconds time in seconds; a negative value gives "0:00".
     */
    public static String formatSeconds(int seconds) {
        return seconds < 0 ? "0:00" : fromSeconds(seconds);
    }

    /**
     * Fills a two-argument format such as R.string.downloading_x_of_y_bytesize with readable sizes.
     */
    public static String formatProgress(Context context, long read, long total, String format) {
        return String.format(format, Formatter.formatFileSize(context, read),
                Formatter.formatFileSize(context, total));
    }

    /**
     * Fills a one-argument format such as R.string.downloading_x_bytesize with a readable size.
     */
    public static String formatSize(Context context, long read, String format) {
        return String.format(format, Formatter.formatFileSize(context, read));
    }

    /**
     * Byte counts in kilobytes, small enough for a ProgressBar's int values.
     */
    public static int toKilobytes(long bytes) {
        return (int) (bytes / 1024);
    }

    private static String fromSeconds(int totalSeconds) {
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%d:%02d", minutes, seconds);
    }
}
