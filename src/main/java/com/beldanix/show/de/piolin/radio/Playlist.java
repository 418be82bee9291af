package com.beldanix.show.de.piolin.radio;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of {@link AudioItem}s with a current track, a play order and the modes that drive it.
 * Lists are made by {@link PlaylistExpander} from a screen's resource arrays and stored as JSON by
 * {@link PlaylistLoader}.
 *
 * The track type strings of the resource arrays (<code>&lt;Screen&gt;_track_types</code>):
 * "live" a live stream, "remote" a remote audio file, "asset" an audio file in the assets,
 * "podcast" a podcast RSS 2.0 feed and "m3u" an M3U list of stream URLs. The last two are
 * expanded: each feed item becomes a remote file, each M3U entry a live stream. An entry of another
 * type takes its kind from its file's scheme: http/https a remote file, file or "/" a local file,
 * android.resource a resource, anything else an asset.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** AUTOMATIC: tracks follow one another (radio); MANUAL: one track at a time (podcast). */
    public enum PlaylistSource { AUTOMATIC, MANUAL }

    /** Why the list moves on: a user's "next" or the end of a track. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    static final String TYPE_LIVE = "live";
    static final String TYPE_REMOTE = "remote";
    static final String TYPE_ASSET = "asset";
    static final String TYPE_PODCAST = "podcast";
    static final String TYPE_M3U = "m3u";

    private static final int TIMEOUT_MILLIS = 10000;

    public String id;
    /** Display name. */
    public String name;
    /** Asset sub-folder holding the asset items; "" when they sit at the top of the assets. */
    public String audioFolder = "";
    /** Full class name of the screen that owns the list, and its simple name ("" if none). */
    public String ownerClassName;
    public String ownerName = "";
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public int startIndex;
    public int startPosition;

    // Metadata that the playlist managers carry over from a template list to the expanded one.
    public String annotation, artist, artwork, artworkUrl, author, baseUrl, cacheDir, category,
        copyright, created, creator, dao, dataType, description, dirName, elementNames, extra,
        extras, fileName, flags, format, genre, homepage, image, imageUrl, info, internalType,
        intro, kind, language, link, location, logo, lookupKey, metadata, mode, options, outro,
        player, promo, rootPath, settings, showName, sourceName, sourceUrl, storageDir, title,
        type, updated, url, version, weather;

    public List<AudioItem> items = new ArrayList<AudioItem>();
    /** Play order in SHUFFLE mode: a permutation of the item indices. */
    public List<Integer> order;
    private int currentIndex = -1;

    /** Nothing to prepare; kept for the screens that call it before comparing lists. */
    public static void prepare() {
    }

    /**
     * @param typesRes the screen's track types array
     * @param filesRes the matching files array
     * @return true when an entry is a podcast feed or an M3U list, which a playlist manager expands
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        for (String type : context.getResources().getStringArray(typesRes)) {
            if (isExpandableType(type)) {
                return true;
            }
        }
        return false;
    }

    private static String normalizeType(String type) {
        return type == null ? "" : type.trim().toLowerCase(Locale.US);
    }

    private static boolean isExpandableType(String type) {
        String t = normalizeType(type);
        return TYPE_PODCAST.equals(t) || TYPE_M3U.equals(t);
    }

    /** The kind of a plain (not expandable) entry, from its type string or else its uri. */
    static AudioItem.TrackType parseType(String type, String uri) {
        String t = normalizeType(type);
        if (TYPE_LIVE.equals(t)) {
            return AudioItem.TrackType.LIVE_STREAM;
        }
        if (TYPE_REMOTE.equals(t)) {
            return AudioItem.TrackType.REMOTE_FILE;
        }
        if (TYPE_ASSET.equals(t)) {
            return AudioItem.TrackType.ASSET;
        }
        String u = normalizeType(uri);
        if (u.startsWith("http:") || u.startsWith("https:")) {
            return AudioItem.TrackType.REMOTE_FILE;
        }
        if (u.startsWith("file:") || u.startsWith("/")) {
            return AudioItem.TrackType.LOCAL_FILE;
        }
        if (u.startsWith("android.resource:")) {
            return AudioItem.TrackType.RESOURCE;
        }
        return AudioItem.TrackType.ASSET;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** @return the item at index, or null when out of range */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** @return the current index, -1 when there is none */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return index == currentIndex;
    }

    /** @return the uri of the item at index, or null when out of range */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    /** @return the index of the same item (see {@link AudioItem#isSameAs}), -1 if absent */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /** @return the index of the first item with this uri, -1 if absent */
    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Same list: equal ids. */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** Makes a new random play order, starting with the current track when there is one. */
    public void shuffle() {
        List<Integer> newOrder = new ArrayList<Integer>();
        for (int i = 0; i < items.size(); i++) {
            newOrder.add(i);
        }
        Collections.shuffle(newOrder);
        if (isValidIndex(currentIndex)) {
            newOrder.remove(Integer.valueOf(currentIndex));
            newOrder.add(0, currentIndex);
        }
        order = newOrder;
    }

    /** @return the position of the current track in the play order (-1 if none) */
    private int position() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        if (order == null || order.size() != items.size()) {
            shuffle();
        }
        return order.indexOf(currentIndex);
    }

    private int indexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
    }

    /**
     * Moves to the next track in play order. At the end the list starts over for a MANUAL move or
     * with repeat ALL_TRACKS; an AUTOMATIC move with repeat ONE_TRACK stays on the current track.
     *
     * @return false when there is no next track (the current one is kept)
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
            && isValidIndex(currentIndex)) {
            return true;
        }
        int next = position() + 1;
        if (next >= items.size()) {
            if (reason != AdvanceReason.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = indexAt(next);
        return true;
    }

    /** Moves to the previous track in play order; before the first comes the last. */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int previous = position() - 1;
        if (previous < 0) {
            previous = items.size() - 1;
        }
        currentIndex = indexAt(previous);
        return true;
    }

    /** The public String and int fields, copied between lists, expanders and JSON by name. */
    private static List<Field> dataFields(Class<?> cls) {
        List<Field> fields = new ArrayList<Field>();
        for (Field f : cls.getFields()) {
            if (!Modifier.isStatic(f.getModifiers())
                && (f.getType() == String.class || f.getType() == int.class)) {
                fields.add(f);
            }
        }
        return fields;
    }

    /**
     * Makes a {@link Playlist}. A screen sets the fields and reads its resource arrays at once with
     * {@link #withResources}; a playlist manager passes the arrays to {@link #expand} and calls
     * {@link #build()} on its worker thread, since podcast feeds and M3U lists are fetched then.
     */
    public static class PlaylistExpander {

        public String id;
        public String name;
        public String audioFolder = "";
        public String ownerClassName;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public PlaylistSource source;
        public int startIndex;
        public int startPosition;

        // Metadata carried over to the list (see Playlist).
        public String annotation, artist, artwork, artworkUrl, author, baseUrl, cacheDir, category,
            copyright, created, creator, dao, dataType, description, dirName, elementNames, extra,
            extras, fileName, flags, format, genre, homepage, image, imageUrl, info, internalType,
            intro, kind, language, link, location, logo, lookupKey, metadata, mode, options, outro,
            player, promo, rootPath, settings, showName, sourceName, sourceUrl, storageDir, title,
            type, updated, url, version, weather;

        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        private volatile boolean cancelled;
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /** For a screen: the fields are set afterwards. */
        public PlaylistExpander(Context context) {
        }

        /** For a playlist manager expanding a template list. */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Reads the four track arrays of a screen. */
        public PlaylistExpander withResources(Context context, int filesRes, int titlesRes,
                                              int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /** Sets the tracks: one entry per file, with the title, description and type at the same index. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        /**
         * Builds the list, fetching the podcast feeds and M3U lists among the tracks (blocking).
         * Without tracks it is an empty list with these fields.
         *
         * @return the list, or null when a fetch failed or the expander was cancelled
         */
        public Playlist build() {
            state = PlaylistLoader.LoaderState.RUNNING;
            Playlist playlist = new Playlist();
            try {
                for (Field f : dataFields(PlaylistExpander.class)) {
                    Playlist.class.getField(f.getName()).set(playlist, f.get(this));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            if (shuffleMode != null) {
                playlist.shuffleMode = shuffleMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            if (source != null) {
                playlist.source = source;
            }
            if (ownerClassName != null) {
                playlist.ownerName = ownerClassName.substring(ownerClassName.lastIndexOf('.') + 1);
            }
            try {
                for (int i = 0; files != null && i < files.length && !cancelled; i++) {
                    String type = normalizeType(at(types, i));
                    if (TYPE_PODCAST.equals(type)) {
                        readFeed(files[i], playlist.items);
                    }
                    else if (TYPE_M3U.equals(type)) {
                        readM3u(files[i], at(titles, i), at(descriptions, i), playlist.items);
                    }
                    else {
                        playlist.items.add(new AudioItem(at(titles, i), at(descriptions, i), null,
                            null, null, files[i], parseType(type, files[i]), null, null, 0));
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                state = PlaylistLoader.LoaderState.FAILED;
                return null;
            }
            if (cancelled) {
                state = PlaylistLoader.LoaderState.CANCELLED;
                return null;
            }
            state = PlaylistLoader.LoaderState.FINISHED;
            return playlist;
        }

        private static String at(String[] values, int i) {
            return values != null && i < values.length ? values[i] : null;
        }

        private static InputStream open(String url) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + code + " for " + url);
            }
            return connection.getInputStream();
        }

        /** Each URL line of the list becomes a live stream titled by its #EXTINF line, if any. */
        private void readM3u(String url, String title, String description, List<AudioItem> items)
            throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(open(url), "UTF-8"));
            try {
                String entryTitle = null;
                String line;
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF")) {
                        int comma = line.indexOf(',');
                        entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    }
                    else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(
                            entryTitle != null && entryTitle.length() > 0 ? entryTitle : title,
                            description, null, null, null, line,
                            AudioItem.TrackType.LIVE_STREAM, null, null, 0));
                        entryTitle = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        /** Each &lt;item&gt; of the RSS 2.0 feed that has an enclosure becomes a remote file. */
        private void readFeed(String url, List<AudioItem> items)
            throws IOException, XmlPullParserException {
            InputStream in = open(url);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(in, null);
                boolean inItem = false;
                String title = null, description = null, uri = null, pubDate = null, author = null;
                int duration = 0;
                int event = parser.getEventType();
                while (event != XmlPullParser.END_DOCUMENT && !cancelled) {
                    String tag = parser.getName();
                    if (event == XmlPullParser.START_TAG) {
                        if ("item".equals(tag)) {
                            inItem = true;
                            title = description = uri = pubDate = author = null;
                            duration = 0;
                        }
                        else if (inItem && "enclosure".equals(tag)) {
                            uri = parser.getAttributeValue(null, "url");
                        }
                        else if (inItem && "title".equals(tag)) {
                            title = parser.nextText().trim();
                        }
                        else if (inItem && "description".equals(tag)) {
                            description = parser.nextText().trim();
                        }
                        else if (inItem && "pubDate".equals(tag)) {
                            pubDate = parser.nextText().trim();
                        }
                        else if (inItem && "author".equals(tag) && "itunes".equals(parser.getPrefix())) {
                            author = parser.nextText().trim();
                        }
                        else if (inItem && "duration".equals(tag) && "itunes".equals(parser.getPrefix())) {
                            duration = parseDuration(parser.nextText());
                        }
                    }
                    else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        if (uri != null) {
                            items.add(new AudioItem(title, description, author, null, null, uri,
                                AudioItem.TrackType.REMOTE_FILE, pubDate, null, duration));
                        }
                        inItem = false;
                    }
                    event = parser.next();
                }
            } finally {
                in.close();
            }
        }

        /** @return seconds of an itunes:duration (h:mm:ss, m:ss or seconds), 0 if unreadable */
        private static int parseDuration(String text) {
            int seconds = 0;
            try {
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * Saves a {@link Playlist} to, or loads one from, a JSON file in the app's private storage.
     * Callers cancel a load by setting {@link #state} to CANCELLED.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        /** When the file was saved (ms since the epoch). */
        public long timestamp;
        private Playlist playlist;

        /** To load a list. */
        public PlaylistLoader() {
        }

        /** To save this list. */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        /** Sets a new state unless the loader was cancelled meanwhile. */
        private void setState(LoaderState newState) {
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        /**
         * Reads the list saved in fileName; returns early, CANCELLED, when cancelled.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it cannot be read or is not a saved list
         */
        public void load(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                InputStream in = context.openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while (!isCancelled() && (n = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                setState(LoaderState.FINISHED);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Not a saved playlist: " + fileName, e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /** Writes the list to fileName, stamped with the current time. */
        public void save(Context context, String fileName) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                timestamp = System.currentTimeMillis();
                JSONObject json = toJson(playlist);
                json.put("timestamp", timestamp);
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                setState(LoaderState.FINISHED);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Cannot write playlist " + fileName, e);
            } catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
        }

        /** @return the loaded list, null before a successful {@link #load} */
        public Playlist toPlaylist(Context context) {
            return playlist;
        }

        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONObject json = new JSONObject();
            try {
                for (Field f : dataFields(Playlist.class)) {
                    json.put(f.getName(), f.get(p));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            json.put("shuffleMode", p.shuffleMode.name());
            json.put("repeatMode", p.repeatMode.name());
            json.put("source", p.source.name());
            json.put("currentIndex", p.currentIndex);
            if (p.order != null) {
                json.put("order", new JSONArray(p.order));
            }
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject i = new JSONObject();
                i.put("title", item.title);
                i.put("description", item.description);
                i.put("artist", item.artist);
                i.put("album", item.album);
                i.put("year", item.year);
                i.put("uri", item.uri);
                i.put("type", item.type.name());
                i.put("pubDate", item.pubDate);
                i.put("deejay", item.deejay);
                i.put("duration", item.duration);
                items.put(i);
            }
            json.put("items", items);
            return json;
        }

        private Playlist fromJson(JSONObject json) throws JSONException {
            Playlist p = new Playlist();
            try {
                for (Field f : dataFields(Playlist.class)) {
                    if (f.getType() == int.class) {
                        f.setInt(p, json.optInt(f.getName()));
                    }
                    else if (json.has(f.getName())) {
                        f.set(p, json.getString(f.getName()));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            p.source = PlaylistSource.valueOf(json.getString("source"));
            JSONArray order = json.optJSONArray("order");
            if (order != null) {
                p.order = new ArrayList<Integer>();
                for (int i = 0; i < order.length(); i++) {
                    p.order.add(order.getInt(i));
                }
            }
            JSONArray items = json.getJSONArray("items");
            for (int n = 0; n < items.length() && !isCancelled(); n++) {
                JSONObject i = items.getJSONObject(n);
                p.items.add(new AudioItem(str(i, "title"), str(i, "description"), str(i, "artist"),
                    str(i, "album"), str(i, "year"), i.getString("uri"),
                    AudioItem.TrackType.valueOf(i.getString("type")), str(i, "pubDate"),
                    str(i, "deejay"), i.optInt("duration")));
            }
            p.currentIndex = json.optInt("currentIndex", -1);
            return p;
        }

        private static String str(JSONObject json, String key) throws JSONException {
            return json.has(key) ? json.getString(key) : null;
        }
    }
}
