/*
 * Holds one track and how tracks compare. equals checks the asset flag, stream type, title, uri
 * and description, while isSameTrack compares only normalized URIs, so two items with different
 * titles still count as one track when a paused track is resumed. hashCode uses uri alone, which
 * stays consistent with equals because equal items have equal uris. Parceling also carries artist,
 * album and year, which equals ignores.
 */
package com.syrezo.mohamed.asiddiq.quran.karim.ramadan.islamic.alagate;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The uri is a file name inside the playlist's asset folder for a bundled
 * track, otherwise an http(s) URL: a file that can be streamed or downloaded, or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum StreamType {
        ON_DEMAND, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    /**
     * none() returns this one shared instance, so a change to its fields shows to every caller.
     */
    private static final AudioItem NONE = new AudioItem("", "", "", false, StreamType.ON_DEMAND);

    String title;
    /**
     * These default to "" and are set only after construction, as the parcel creator does.
     */
    String artist = "";
    String album = "";
    String year = "";
    String uri;
    String description;
    boolean asset;
    StreamType streamType;

    AudioItem(String title, String uri, String description, boolean asset, StreamType streamType) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.asset = asset;
        this.streamType = streamType;
    }

    /**
     * A track type from the screen's track_types array: "asset", "url" or "live".
     */
    static AudioItem fromTrackType(String title, String uri, String description, String trackType) {
        // Anything other than "url" or "live", including null, counts as an asset: "URL" gives a
        // non-live URL track, while "mp3" or null gives an asset.
        boolean live = "live".equalsIgnoreCase(trackType);
        boolean asset = !live && !"url".equalsIgnoreCase(trackType);
        return new AudioItem(title, uri, description, asset, live ? StreamType.LIVE : StreamType.ON_DEMAND);
    }

    public static AudioItem none() {
        return NONE;
    }

    public boolean isAsset() {
        return asset;
    }

    /** A bundled track has no address worth sharing; a URL or stream has. */
    public boolean isShareable() {
        return !asset && uri != null && uri.length() > 0;
    }

    public boolean isDownloadable() {
        return !asset && uri != null &&
                (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** Trims the uri, lower-cases its scheme and drops a trailing slash. */
    public static String normalizeUri(String uri) {
        if (uri == null)
            return "";
        String normalized = uri.trim();
        int colon = normalized.indexOf("://");
        if (colon > 0)
            normalized = normalized.substring(0, colon).toLowerCase(Locale.US) + normalized.substring(colon);
        if (normalized.endsWith("/"))
            normalized = normalized.substring(0, normalized.length() - 1);
        return normalized;
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == null || b == null)
            return false;
        return a == b || normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        return asset == other.asset && streamType == other.streamType &&
                AndromoUtils.equal(title, other.title) && AndromoUtils.equal(uri, other.uri) &&
                AndromoUtils.equal(description, other.description);
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(uri);
        out.writeString(description);
        out.writeInt(asset ? 1 : 0);
        // The creator must read in exactly this order: title, artist, album, year, uri,
        // description, asset as an int, then the stream type name.
        out.writeString(streamType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            String title = in.readString();
            String artist = in.readString();
            String album = in.readString();
            String year = in.readString();
            // Java evaluates these arguments left to right, so uri, description, the asset flag
            // and the stream type are read in the order they were written.
            AudioItem item = new AudioItem(title, in.readString(), in.readString(), in.readInt() != 0,
                    StreamType.valueOf(in.readString()));
            item.artist = artist;
            item.album = album;
            item.year = year;
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
