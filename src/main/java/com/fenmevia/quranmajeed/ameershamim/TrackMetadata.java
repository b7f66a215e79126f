/*
 * An immutable holder for a live stream's server figures and current song, built by
 * UrlMetadataTask from a status page. All fields are final and set only by the constructor. One
 * shared all-zero instance stands for "no metadata".
 */
package com.fenmevia.quranmajeed.ameershamim;

/**
 * What the track info dialog shows of a track beyond its own fields: the figures of a live stream's
 * server (online, listeners, bitrate) and its description (the song now playing).
 * The shared instance from {@link #empty()} means "no stream metadata"; callers compare it by
 * identity.
 */
public class TrackMetadata {

    /**
     * Because callers compare by identity, a parsed page whose figures are all zero still makes a
     * separate instance and doesn't count as empty.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    /** 1 while the stream is online, else 0. */
    public final int online;
    /**
     * Listeners connected when the page was read.
     */
    public final int currentListeners;
    /** Unique listeners of the stream. */
    public final int listenersTotal;
    /**
     * The peak listener count and the listener limit, as the server reports them.
     */
    public final int peakListeners;
    public final int maxListeners;
    /** In kbps. */
    public final int bitrate;

    private final String description;

    /**
     * The argument order puts online first, unlike the field order of the status page;
     * UrlMetadataTask maps one to the other.
     */
    public TrackMetadata(int online, int currentListeners, int listenersTotal, int peakListeners, int maxListeners, int bitrate, String description) {
        this.online = online;
        this.currentListeners = currentListeners;
        this.listenersTotal = listenersTotal;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.description = description;
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    /** Never null; empty when the stream names no song. */
    public String getDescription() {
        return description;
    }
}
