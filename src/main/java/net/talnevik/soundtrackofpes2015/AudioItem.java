/*
 * Playlist track with its tags and its type, which decides how it is played and whether it can be
 * shared or downloaded. Items are compared two ways: equals and hashCode compare every field
 * exactly, while matches compares only the URIs, ignoring case, surrounding spaces and one
 * trailing slash. The item is Parcelable so it can travel in intents, such as the service's state
 * broadcasts.
 */
package net.talnevik.soundtrackofpes2015;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

/**
 * One track of a playlist. For a bundled track the URI is the asset's file name inside the
 * playlist's folder; for the other types it is the address of the file or stream.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, REMOTE, STREAM;

        boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * "asset", "remote" or "stream" in any case; anything else is a bundled track.
         */
        static TrackType fromString(String s) {
            // Spaces around the name are trimmed and case is ignored, so " Stream " gives STREAM,
            // while null or "radio" falls back to ASSET.
            if (s != null) {
                String name = s.trim();
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(name)) {
                        return type;
                    }
                }
            }
            return ASSET;
        }
    }

    /**
     * One instance returned by every empty() call, so a change to its public fields would be seen
     * by all callers.
     */
    private static final AudioItem EMPTY = new AudioItem();

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public TrackType trackType = TrackType.ASSET;

    public AudioItem() {
        this(null, null, null, TrackType.ASSET);
    }

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        // A null type is stored as ASSET.
        this.trackType = (trackType != null) ? trackType : TrackType.ASSET;
    }

    private AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        // Goes through fromString, so an unknown type name in the parcel reads as ASSET instead of
        // throwing.
        trackType = TrackType.fromString(in.readString());
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isUrlShareable() {
        return uri != null
                && (uri.regionMatches(true, 0, "http://", 0, 7)
                || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * An http(s) item of type STREAM is excluded; REMOTE and ASSET items with an http(s) URI
     * qualify.
     */
    boolean isDownloadable() {
        return isUrlShareable() && !trackType.isLiveStream();
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * The asset name of a bundled track: folder/uri, or the URI alone with no folder.
     */
    String assetPath(String folder) {
        // For example, folder "music" and URI "a.mp3" give "music/a.mp3"; a null or empty folder
        // gives "a.mp3".
        return (folder != null && folder.length() > 0) ? folder + "/" + uri : uri;
    }

    static String normalizeUri(String uri) {
        if (uri == null) {
            return "";
        }
        String normalized = uri.trim();
        if (normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    static boolean matches(AudioItem a, AudioItem b) {
        // Only URIs count, ignoring case; an item with a null URI matches nothing, not even
        // itself.
        return a != null && b != null && a.uri != null && b.uri != null
                && normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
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
        return ObjectUtils.areEqual(uri, other.uri)
                && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(album, other.album)
                && ObjectUtils.areEqual(year, other.year)
                && ObjectUtils.areEqual(description, other.description)
                && trackType == other.trackType;
    }

    @Override
    public int hashCode() {
        // Built from the same fields as equals, so equal items hash alike.
        return Arrays.hashCode(new Object[] {uri, title, artist, album, year, description, trackType});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written in the order the Parcel constructor reads them back; the type goes as its enum
        // name.
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(trackType.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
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
