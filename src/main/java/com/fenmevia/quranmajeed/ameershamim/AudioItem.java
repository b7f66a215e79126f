/*
 * Value type for one playlist track. equals compares every field, while isSameTrack and sameTrack
 * compare only source, url and title, so an item with edited metadata still counts as the same
 * track. The is* and canDownload methods answer questions about origin from the Source. Parcelable
 * writes the fields in a fixed order that the Parcel constructor reads back.
 */
package com.fenmevia.quranmajeed.ameershamim;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is the file name under the playlist's asset folder for a
 * bundled track, else the http(s) address or the local file path. Every field goes through a
 * parcel and through a saved playlist file.
 */
public class AudioItem implements Parcelable {

    /**
     * Answers a metadata request for a track. A null result means the track could not be read.
     */
    public interface Callback {
        void onMetadataResult(TrackMetadata result);
    }

    /**
     * Where a track comes from. The lower-case name is the track type of the *_track_types arrays
     * and of a saved playlist file.
     */
    public enum Source {
        // A file under assets/<playlist folder>/
        ASSET,
        // An http(s) URL: streamed, downloadable
        REMOTE,
        // An http(s) live stream: streamed only
        LIVE,
        // An .m3u or .pls file that the expander replaces by its entries
        PLAYLIST,
        // A file already on the device (a file: URL or an absolute path in a playlist file)
        FILE,
        // A type name that is none of the above
        INVALID;

        public boolean isLive() {
            return this == LIVE;
        }

        public String typeName() {
            // The lower-cased constant name: REMOTE gives "remote". Renaming a constant changes
            // this name, so stored files holding the old name then read back as INVALID.
            return name().toLowerCase();
        }

        /**
         * "asset" gives ASSET; an unknown or null name gives INVALID.
         */
        public static Source fromTypeName(String typeName) {
            if (typeName != null) {
                for (Source source : values()) {
                    // The input is trimmed and lower-cased first, so " Remote " gives REMOTE.
                    if (source.typeName().equals(typeName.trim().toLowerCase())) {
                        return source;
                    }
                }
            }
            return INVALID;
        }
    }

    /**
     * Text fields start empty rather than null, but a parcel can still bring back null; equal,
     * equals and hashCode all handle that.
     */
    public String title = "";
    public String description = "";
    public String album = "";
    public String artist = "";
    public String year = "";
    public String author = "";
    public String narrator = "";
    // As the feed gives it (RFC 822 or ISO 8601 text)
    public String date = "";
    // In seconds; 0 when unknown
    public int duration;
    public String url = "";
    /**
     * INVALID until set, so a new AudioItem is invalid.
     */
    public Source source = Source.INVALID;

    public AudioItem() {
    }

    public AudioItem(Source source, String url, String title, String description) {
        this.source = source;
        this.url = url;
        this.title = title;
        this.description = description;
    }

    /**
     * An item that is the same track as no real item: no url, INVALID source.
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    /**
     * Two nulls are the same track; one null is not.
     */
    public static boolean sameTrack(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        // A null compared with a non-null is false either way: a null a returns false here, and a
        // null b fails inside isSameTrack.
        return a != null && a.isSameTrack(b);
    }

    /**
     * The same track: same source and url, and the same title (one url may appear under two
     * titles in a playlist file).
     */
    public boolean isSameTrack(AudioItem other) {
        // An empty url never matches, so two empty() items are the same track only when they are
        // the same object; description, album and the other fields may differ.
        return other != null
                && source == other.source
                && url != null && url.length() > 0 && url.equals(other.url)
                && equal(title, other.title);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    // Bundled with the app
    public boolean isLocal() {
        return source == Source.ASSET;
    }

    public boolean isDownloaded() {
        return source == Source.FILE;
    }

    // Reached over the network, live streams included
    public boolean isRemote() {
        return source == Source.REMOTE || source == Source.LIVE;
    }

    public boolean isInvalid() {
        // Also true for a null url, such as one read from a parcel that held null.
        return source == Source.INVALID || url == null || url.length() == 0;
    }

    // Only remote files can be downloaded to the cache; a live stream has no end.
    public boolean canDownload() {
        return source == Source.REMOTE;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Every field counts here, unlike isSameTrack, so items differing only in description are
        // not equal.
        return duration == other.duration
                && source == other.source
                && equal(url, other.url)
                && equal(title, other.title)
                && equal(description, other.description)
                && equal(album, other.album)
                && equal(artist, other.artist)
                && equal(year, other.year)
                && equal(author, other.author)
                && equal(narrator, other.narrator)
                && equal(date, other.date);
    }

    @Override
    public int hashCode() {
        // Uses only url and title, both checked by equals, so equal items always hash alike; items
        // that differ only in other fields share a hash.
        return (url != null ? url.hashCode() : 0) * 31 + (title != null ? title.hashCode() : 0);
    }

    @Override
    public String toString() {
        return title + " <" + url + ">";
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Reads in exactly the order writeToParcel writes, so adding a field means changing both
     * methods in step.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        author = in.readString();
        narrator = in.readString();
        date = in.readString();
        duration = in.readInt();
        url = in.readString();
        // The ordinal is mapped back through values(), so reordering the constants changes which
        // Source a written ordinal stands for.
        source = Source.values()[in.readInt()];
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(author);
        dest.writeString(narrator);
        dest.writeString(date);
        dest.writeInt(duration);
        dest.writeString(url);
        dest.writeInt(source.ordinal());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Used by the Parcelable framework to rebuild items, and arrays of items, from a parcel.
     */
    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
