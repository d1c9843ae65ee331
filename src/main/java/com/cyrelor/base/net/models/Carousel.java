/*
 * Parcelable holder for a carousel's item count, default slot and overlay name; the Parcel
 * constructor reads the fields in the same order writeToParcel writes them, and the default slot
 * is nested as its own parcelable.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Carousel implements Parcelable {
    public int numberOfItems;
    public Slot defaultSlot;
    public String overlay;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.numberOfItems);
        dest.writeParcelable(this.defaultSlot, flags);
        dest.writeString(this.overlay);
    }

    protected Carousel(Parcel in) {
        this.numberOfItems = in.readInt();
        // The Slot class loader lets the nested default slot be rebuilt; a null slot written above
        // reads back as null.
        this.defaultSlot = in.readParcelable(Slot.class.getClassLoader());
        this.overlay = in.readString();
    }

    public static final Creator<Carousel> CREATOR = new Creator<Carousel>() {
        @Override
        public Carousel createFromParcel(Parcel source) {
            return new Carousel(source);
        }

        @Override
        public Carousel[] newArray(int size) {
            return new Carousel[size];
        }
    };
}
