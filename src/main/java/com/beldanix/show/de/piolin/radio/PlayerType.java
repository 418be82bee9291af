package com.beldanix.show.de.piolin.radio;

/**
 * How a podcast episode is played: streamed straight from its URI, or downloaded to the cache
 * first and then played from there.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
