/*
 * Parcelable wrapper around a list of string-to-string maps, built empty, from one map or around
 * an existing list. Equality compares the lists, and parceling writes the list with Parcel's
 * generic value encoding.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageMapList implements Parcelable {
    public List<Map<String, String>> images;

    public ImageMapList() {
        super();
    }

    public ImageMapList(Map<String, String> imageMap) {
        this.images = new ArrayList<>();
        this.images.add(imageMap);
    }

    /**
     * Keeps the given list itself rather than a copy, so changes made through either reference are
     * shared.
     */
    public ImageMapList(List<Map<String, String>> list) {
        this.images = list;
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof ImageMapList)) {
            return isEqual;
        }

        final ImageMapList imageMapList = (ImageMapList) obj;

        return this.images == null ? imageMapList.images == null : this.images.equals(imageMapList.images);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.images);
    }

    /**
     * The list is created first because readList appends into an existing list; each map comes
     * back through Parcel's generic value reading.
     */
    protected ImageMapList(Parcel in) {
        this.images = new ArrayList<>();
        in.readList(this.images, List.class.getClassLoader());
    }

    public static final Parcelable.Creator<ImageMapList> CREATOR = new Parcelable.Creator<ImageMapList>() {
        @Override
        public ImageMapList createFromParcel(Parcel source) {
            return new ImageMapList(source);
        }

        @Override
        public ImageMapList[] newArray(int size) {
            return new ImageMapList[size];
        }
    };
}
