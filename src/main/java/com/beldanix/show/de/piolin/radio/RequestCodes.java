package com.beldanix.show.de.piolin.radio;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents. Each call gives a new one, so no two PendingIntents of the
 * app replace each other's extras.
 */
public final class RequestCodes {

    private static final AtomicInteger NEXT = new AtomicInteger(1);

    private RequestCodes() {
    }

    public static int next() {
        return NEXT.getAndIncrement();
    }
}
