package com.beldanix.show.de.piolin.radio;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a {@link Playlist}: a live stream, a remote audio file, an asset, a local file or a
 * resource. Only the playlist code creates items; everybody else reads them.
 */
public class AudioItem implements Parcelable {

    /** What kind of source an item plays from. */
    public enum TrackType {
        LIVE_STREAM,
        REMOTE_FILE,
        ASSET,
        LOCAL_FILE,
        RESOURCE;

        /** True for a live radio stream (endless, not downloadable). */
        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    private static final AudioItem EMPTY =
        new AudioItem(null, null, null, null, null, "", TrackType.ASSET, null, null, 0);

    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    /** Stream URL, remote file URL, or the asset's name inside the playlist's audioFolder. */
    public final String uri;
    public final TrackType type;
    /** Podcast episode fields: publication date as in the feed, host, length in seconds (0 = unknown). */
    public final String pubDate;
    public final String deejay;
    public final int duration;

    AudioItem(String title, String description, String artist, String album, String year,
              String uri, TrackType type, String pubDate, String deejay, int duration) {
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.uri = uri;
        this.type = type;
        this.pubDate = pubDate;
        this.deejay = deejay;
        this.duration = duration;
    }

    /** @return a non-null item that is the same as no other item */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True for a remote file that can be downloaded to the cache (live streams cannot). */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE_FILE;
    }

    /** True when the uri is a network URL (a live stream or a remote file). */
    public boolean isRemote() {
        return type == TrackType.LIVE_STREAM || type == TrackType.REMOTE_FILE;
    }

    public boolean isLocalFile() {
        return type == TrackType.LOCAL_FILE;
    }

    public boolean isResource() {
        return type == TrackType.RESOURCE;
    }

    private boolean isEmpty() {
        return uri == null || uri.length() == 0;
    }

    /** Same track: same uri, title and type. Never true for an empty item. */
    public boolean isSameAs(AudioItem other) {
        return other != null && !isEmpty() && !other.isEmpty() && uri.equals(other.uri)
            && (title == null ? other.title == null : title.equals(other.title))
            && type == other.type;
    }

    /** Null-safe {@link #isSameAs(AudioItem)}. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeString(type.name());
        dest.writeString(pubDate);
        dest.writeString(deejay);
        dest.writeInt(duration);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                in.readString(), in.readString(), TrackType.valueOf(in.readString()),
                in.readString(), in.readString(), in.readInt());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
