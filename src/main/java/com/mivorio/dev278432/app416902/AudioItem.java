/*
 * Holds one track's fields and compares tracks by uri and title only. It is passed between
 * components as a Parcelable. writeToParcel and CREATOR must keep the same field order: uri,
 * title, description, type name, artist, album, year.
 */
package com.mivorio.dev278432.app416902;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its uri (a web URL, or a file name in the playlist's asset folder),
 * title, description and type, from one index of a station's four track arrays, plus the tags
 * artist, album and year ("" when unknown).
 */
public class AudioItem implements Parcelable {

    /** A track's type, named in the station's track types array. */
    public enum TrackType {
        /** A live stream on the web. */
        STREAM,
        /** An audio file on the web, which can be downloaded. */
        FILE,
        /** An audio file packaged in the app's assets. */
        ASSET;

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist = "";
    public String album = "";
    public String year = "";
    public TrackType type;

    AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The item that stands for no track; it matches no track of a playlist. */
    public static AudioItem empty() {
        // Typed FILE with an empty uri, so isAsset, isRemote and isDownloadable are all false for
        // it.
        return new AudioItem("", "", "", TrackType.FILE);
    }

    /** Both null, or the same track. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // A null a with a non-null b gives false, and isSameAs also answers false for a null b.
        return a == null ? b == null : a.isSameAs(b);
    }

    /** The same uri and title. */
    public boolean isSameAs(AudioItem other) {
        // Description, type and tags are not compared, so two items with the same uri and title
        // but different descriptions count as the same track.
        return other != null && uri.equals(other.uri) && title.equals(other.title);
    }

    /** Some tag is known: a title, or an artist, album or year. */
    public boolean hasMetadata() {
        return title != null || artist.length() > 0 || album.length() > 0 || year.length() > 0;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** The uri is a web address, so it is worth sharing along with the title. */
    public boolean isRemote() {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /** An audio file on the web, not a live stream. */
    public boolean isDownloadable() {
        return type == TrackType.FILE && isRemote();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The type is written by name and read back with valueOf, so renaming a constant breaks
        // parcels made under the old name.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // The first three strings fill uri, title and description in that order. An unknown
            // type name makes valueOf throw.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
