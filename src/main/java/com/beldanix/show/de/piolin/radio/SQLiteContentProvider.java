package com.beldanix.show.de.piolin.radio;

import android.content.ContentProvider;

/**
 * Build an SQLite backed up {@link android.content.ContentProvider
 * ContentProvider}
 */
public abstract class SQLiteContentProvider extends ContentProvider {

    /**
     * Each thread sees only its own value of this flag.
     */
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();

}
