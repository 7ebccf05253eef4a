/*
 * Describes one playable track and passes it between components as a Parcelable, writing and
 * reading its seven fields in the same fixed order. The uri's scheme decides how the track is
 * handled: no scheme means an asset, http or https makes it shareable, and cacheable also excludes
 * live streams. isSame compares tracks by uri only, ignoring case and trailing slashes, while
 * equals and hashCode use every field.
 */
package com.solrelia.anachid.al3afasi;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an embedded file (a uri without scheme, under assets/<playlist
 * folder>/), a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        FILE, URL, STREAM;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * The shared instance returned by none(): every field is null except type, which is FILE.
     */
    private static final AudioItem NONE = new AudioItem();

    public String uri;
    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public Type type = Type.FILE;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        // valueOf needs the exact enum name that writeToParcel writes last.
        type = Type.valueOf(in.readString());
    }

    public static AudioItem none() {
        return NONE;
    }

    /**
     * Trimmed, without trailing '/'. null stays null.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) return null;
        String s = uri.trim();
        // Removes every trailing slash, e.g. " songs/one.mp3// " becomes "songs/one.mp3".
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a single null is not.
        if (a == null || b == null) return a == b;
        String ua = normalizeUri(a.uri);
        String ub = normalizeUri(b.uri);
        // E.g. "A.mp3/" and "a.mp3" match, and two items with a null uri also match.
        return ua == null ? ub == null : ua.equalsIgnoreCase(ub);
    }

    private String scheme() {
        // Uri.parse gives a null scheme for text without a "scheme:" prefix, such as "track.mp3".
        return uri == null ? null : Uri.parse(uri.trim()).getScheme();
    }

    /** An embedded file: its uri has no scheme. */
    public boolean isAsset() {
        // A null uri is not an asset, even though scheme() is also null for it.
        return uri != null && scheme() == null;
    }

    public boolean isShareableUri() {
        String s = scheme();
        return "http".equalsIgnoreCase(s) || "https".equalsIgnoreCase(s);
    }

    public boolean isCacheable() {
        // A live stream over http is shareable but not cacheable.
        return isShareableUri() && !type.isLiveStream();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof AudioItem)) return false;
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(uri, other.uri) && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares, so equal items get equal hashes.
        return java.util.Arrays.hashCode(new Object[]{uri, title, artist, album, year, description, type});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(type.name());
    }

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
