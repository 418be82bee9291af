package com.beldanix.show.de.piolin.radio;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The entries of one cache file, keyed by source URI and kept in least-recently-used order. Past
 * the capacity the eldest entry is dropped, its file deleted and the outcome reported to
 * removalListener. Every method locks the map, since sync tasks and the loader, saver and updater
 * use it off the main thread.
 */
public class AudioCacheMap {

    /** Told when an evicted entry's file was deleted, or could not be. */
    public interface EntryRemovalListener {
        void onEntryRemoved(String key, String filePath, boolean deleted);
    }

    /** Stands for "no cache"; never written to. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    private static final int FILE_VERSION = 1;

    /** Folder of the downloaded files, set by AudioCacheService. */
    private static String directory = "";

    public CacheConnectionHandle.StatusListener statusListener;
    public EntryRemovalListener removalListener;

    private final LinkedHashMap<String, CacheItem> entries;

    public AudioCacheMap(final int capacity, EntryRemovalListener removalListener) {
        this.removalListener = removalListener;
        entries = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= capacity) {
                    return false;
                }
                evict(eldest.getKey(), eldest.getValue().path);
                return true;
            }
        };
    }

    static void setDirectory(Context context) {
        directory = new File(context.getFilesDir(), "audio").getAbsolutePath();
    }

    public synchronized int getSize(String key) {
        CacheItem item = entries.get(key);
        return (item != null) ? item.size : 0;
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    public void setSizeAndState(String key, int size, CacheItem.CacheState state) {
        synchronized (this) {
            obtain(key).size = size;
        }
        setState(key, state);
    }

    public synchronized CacheItem.CacheState getState(String key) {
        CacheItem item = entries.get(key);
        return (item != null) ? item.state : CacheItem.CacheState.NONE;
    }

    /** The status listener hears of the change, outside the lock. */
    public void setState(String key, CacheItem.CacheState state) {
        boolean changed;
        synchronized (this) {
            CacheItem item = obtain(key);
            changed = (item.state != state);
            item.state = state;
        }
        CacheConnectionHandle.StatusListener listener = statusListener;
        if (changed && (listener != null)) {
            listener.onStatusChanged(key, state);
        }
    }

    public synchronized void setCached(String key, boolean cached) {
        obtain(key).pinned = cached;
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = entries.get(key);
        return (item != null) && item.pinned;
    }

    public synchronized boolean hasItem(String key) {
        return (key != null) && entries.containsKey(key);
    }

    /** A copy of the entry, or a blank item when there is none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = entries.get(key);
        return (item != null) ? copy(item) : CacheItem.empty();
    }

    public synchronized String getPath(String key) {
        CacheItem item = entries.get(key);
        return (item != null) ? item.path : "";
    }

    public synchronized void setPath(String key, String path) {
        obtain(key).path = path;
    }

    /** The key whose entry holds this path, or "". */
    public synchronized String getKey(String path) {
        for (CacheItem item : entries.values()) {
            if (item.path.equals(path)) {
                return item.fileName;
            }
        }
        return "";
    }

    /**
     * A file path in getDirectory() for a source URI: its last path segment, made safe for a file
     * name, behind the URI's hash so that different sources keep apart.
     */
    public String createPath(String fromUri) {
        String name = fromUri;
        int end = name.length();
        int query = name.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = name.indexOf('#');
        if ((fragment >= 0) && (fragment < end)) {
            end = fragment;
        }
        name = name.substring(name.lastIndexOf('/', end - 1) + 1, end).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0) {
            name = "audio";
        }
        return new File(getDirectory(), String.format("%08x_%s", fromUri.hashCode(), name)).getAbsolutePath();
    }

    public String getDirectory() {
        return directory;
    }

    /** Takes in the entries of other; where both hold a key, other's entry wins. */
    public void merge(AudioCacheMap other) {
        List<CacheItem> items = new ArrayList<>();
        synchronized (other) {
            for (CacheItem item : other.entries.values()) {
                items.add(copy(item));
            }
        }
        synchronized (this) {
            for (CacheItem item : items) {
                entries.put(item.fileName, item);
            }
        }
    }

    /** Writes the entries, eldest first, in the private cache file format. */
    synchronized void writeTo(OutputStream stream) throws IOException {
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(stream));
        out.writeInt(FILE_VERSION);
        out.writeInt(entries.size());
        for (CacheItem item : entries.values()) {
            out.writeUTF(item.fileName);
            out.writeUTF(item.path);
            out.writeUTF(item.state.name());
            out.writeBoolean(item.pinned);
            out.writeInt(item.size);
        }
        out.flush();
    }

    /** Reads entries written by writeTo into this map. */
    void readFrom(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
        if (in.readInt() != FILE_VERSION) {
            throw new IOException("Unknown audio cache file version");
        }
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            String key = in.readUTF();
            String path = in.readUTF();
            CacheItem.CacheState state = CacheItem.CacheState.valueOf(in.readUTF());
            boolean pinned = in.readBoolean();
            int size = in.readInt();
            synchronized (this) {
                CacheItem item = obtain(key);
                item.path = path;
                item.state = state;
                item.pinned = pinned;
                item.size = size;
            }
        }
    }

    /** The entry for key, made when missing. Call with the lock held. */
    private CacheItem obtain(String key) {
        CacheItem item = entries.get(key);
        if (item == null) {
            item = new CacheItem();
            item.fileName = key;
            entries.put(key, item);
        }
        return item;
    }

    private static CacheItem copy(CacheItem item) {
        CacheItem copy = new CacheItem();
        copy.state = item.state;
        copy.fileName = item.fileName;
        copy.pinned = item.pinned;
        copy.size = item.size;
        copy.path = item.path;
        return copy;
    }

    private void evict(String key, String path) {
        if ((path != null) && (path.length() > 0) && new File(path).exists()) {
            boolean deleted = new File(path).delete();
            EntryRemovalListener listener = removalListener;
            if (listener != null) {
                listener.onEntryRemoved(key, path, deleted);
            }
        }
    }
}
