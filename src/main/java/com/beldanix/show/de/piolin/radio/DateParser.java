package com.beldanix.show.de.piolin.radio;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the pubDate of a podcast feed item: an RFC-822 date such as
 * "Tue, 03 Jun 2025 08:00:00 GMT", and its common variants (no weekday, a two-digit year, no
 * seconds, a numeric zone such as +0200, or "UT").
 */
public final class DateParser {

    private static final String[] FORMATS = {
        "d MMM yy HH:mm:ss Z",
        "d MMM yy HH:mm:ss z",
        "d MMM yy HH:mm Z",
        "d MMM yy HH:mm z"
    };

    private DateParser() {
    }

    /**
     * @param text the date text
     * @return the date, or null when the text is null or not such a date
     */
    public static Date parse(String text) {
        if (text == null) {
            return null;
        }
        String date = text.trim();
        // The weekday is optional and says nothing the date does not.
        int comma = date.indexOf(',');
        if (comma >= 0) {
            date = date.substring(comma + 1).trim();
        }
        if (date.endsWith(" UT")) {
            date = date + "C";
        }
        for (String format : FORMATS) {
            SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
            parser.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date parsed = parser.parse(date, position);
            if (parsed != null && position.getIndex() == date.length()) {
                return parsed;
            }
        }
        return null;
    }
}
