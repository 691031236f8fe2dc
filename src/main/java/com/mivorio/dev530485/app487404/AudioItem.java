/*
 * A value object for one playlist entry: six text fields plus a source type, passed between
 * components as a Parcelable. equals compares all seven fields while hashCode uses the url alone,
 * which stays consistent because items that are equal always share a url. writeToParcel and
 * createFromParcel must keep the same field order, since a parcel holds no field names.
 */
package com.mivorio.dev530485.app487404;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track or station of a playlist.
 */
public class AudioItem implements Parcelable {
    public String title = "";
    public String artist = "";
    public String album = "";
    public String detail = "";
    public String url = "";
    public String description = "";
    public AudioSourceType sourceType = AudioSourceType.STREAM;

    public AudioItem() {
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    /** A live stream's address is worth showing and sharing with its title. */
    public boolean showsUrl() {
        return sourceType.isLive();
    }

    public boolean isAsset() {
        return sourceType == AudioSourceType.ASSET;
    }

    /** Only files on web servers can be downloaded. */
    public boolean isDownloadable() {
        return sourceType == AudioSourceType.FILE && url != null
                && (url.startsWith("http://") || url.startsWith("https://"));
    }

    /** Both null, or equal. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.equals(b);
    }

    /** The URL without surrounding blanks and trailing slashes, so that spellings of one address compare alike. */
    public static String normalizeUrl(String url) {
        return url.trim().replaceAll("/+$", "");
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        return same(title, item.title) && same(artist, item.artist) && same(album, item.album)
                && same(detail, item.detail) && same(url, item.url) && same(description, item.description)
                && sourceType == item.sourceType;
    }

    @Override
    public int hashCode() {
        // Only the url feeds the hash, so two items that differ only in title land in the same
        // bucket and are then told apart by equals.
        return url == null ? 0 : url.hashCode();
    }

    private static boolean same(String a, String b) {
        return a == null ? b == null : a.equals(b);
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
        out.writeString(detail);
        out.writeString(url);
        out.writeString(description);
        // The enum goes in as its name; createFromParcel turns it back with valueOf, which throws
        // IllegalArgumentException for a name that AudioSourceType does not have.
        out.writeString(sourceType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.detail = in.readString();
            item.url = in.readString();
            item.description = in.readString();
            item.sourceType = AudioSourceType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
