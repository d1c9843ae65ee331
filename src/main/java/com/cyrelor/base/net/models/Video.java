/*
 * Extends Item with a video's URLs, type, duration and YouTube id, and reads a YouTube id out of
 * the first URL's query. equals adds URLs, duration and type to Item's check. writeToParcel
 * appends urls, videoType, duration and durationInSeconds after Item's data, and the Parcel
 * constructor reads them back in that order. youTubeVideoId is not written.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.squareup.okhttp.HttpUrl;

import java.net.URI;
import java.util.List;

public class Video extends Item {

    /** Value for {@link #videoType} when the video is a YouTube video */
    public static final String TYPE_YOUTUBE = "youtube";

    /** Value for {@link #videoType} when the video is an HLS video */
    public static final String TYPE_HLS = "hls";

    public static final String YOUTUBE_VIDEO_QUERY_PARAMETER = "v";

    /**
     * URLs of the video; for YouTube videos the first one carries the video id in its query.
     */
    public List<String> urls;

    /** One of {@link #TYPE_YOUTUBE} or {@link #TYPE_HLS} */
    public String videoType;

    public String duration;

    public int durationInSeconds;

    public String youTubeVideoId;

    public Video() {
        super();
    }

    public String getFirstUrl() {
        // Returns null when the list is null or empty, instead of throwing.
        return urls != null && !urls.isEmpty() ? urls.get(0) : null;
    }

    public String getYouTubeVideoIdFromUrl() {
        // Parses the first URL and returns its v query value, so a URL whose query is v=abc123
        // gives abc123, or null if there is no v parameter; a first URL must exist.
        return HttpUrl.get(URI.create(getFirstUrl())).queryParameter(YOUTUBE_VIDEO_QUERY_PARAMETER);
    }

    @Override
    public String toString() {
        return String.format("%s videoType = %s duration = %s urls = %s", id, videoType, duration, urls);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof Video)) {
            return false;
        } else {
            Video v = (Video) o;
            boolean urlsSame = urls == null ? v.urls == null : urls.equals(v.urls);
            boolean durationSame = duration == null ? v.duration == null : duration.equals(v.duration);
            // videoType is dereferenced directly, so it must be non-null on this object.
            boolean videoTypeSame = videoType.equals(v.videoType);
            // Item's own equals must also hold, so both the shared and the video fields must
            // match.
            return super.equals(o) && urlsSame && durationSame && videoTypeSame;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // youTubeVideoId is not written, so a video rebuilt from a parcel has it null.
        super.writeToParcel(dest, flags);
        dest.writeStringList(this.urls);
        dest.writeString(this.videoType);
        dest.writeString(this.duration);
        dest.writeInt(this.durationInSeconds);
    }

    protected Video(Parcel in) {
        super(in);
        // Reads in the same order as writeToParcel, after Item's fields.
        this.urls = in.createStringArrayList();
        this.videoType = in.readString();
        this.duration = in.readString();
        this.durationInSeconds = in.readInt();
    }

    public static final Parcelable.Creator<Video> CREATOR = new Parcelable.Creator<Video>() {
        @Override
        public Video createFromParcel(Parcel source) {
            return new Video(source);
        }

        @Override
        public Video[] newArray(int size) {
            return new Video[size];
        }
    };
}
