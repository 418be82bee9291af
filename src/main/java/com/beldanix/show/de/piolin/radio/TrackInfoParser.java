package com.beldanix.show.de.piolin.radio;

/**
 * Reads "Label: value" items out of an HTML text, such as "Album: Blue<br>Year: 1971".
 */
final class TrackInfoParser {

    private TrackInfoParser() {
    }

    /**
     * The text after the first occurrence of the label, up to the next tag or line end.
     *
     * @param trim whether to strip the white space around the value
     * @return the value, or "" when the label is not in the text
     */
    static String extractHtmlItemValue(String html, String label, boolean trim) {
        int start = html.indexOf(label);
        if (start < 0) {
            return "";
        }
        start += label.length();
        int end = start;
        while (end < html.length() && html.charAt(end) != '<' && html.charAt(end) != '\n') {
            end++;
        }
        String value = html.substring(start, end);
        return trim ? value.trim() : value;
    }
}
