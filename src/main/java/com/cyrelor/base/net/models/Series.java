/*
 * Parcels as an Item followed by its works: writeToParcel writes the Item fields through super and
 * then the typed list, and the Parcel constructor reads them back in that same order, which
 * CREATOR relies on to rebuild a Series.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * An Item whose works are the issues of the series, in order.
 */
public class Series extends Item {
    public List<Work> works;

    /**
     * Leaves works null until a caller sets it.
     */
    public Series() {
        super();
    }

    /**
     * Takes the base Item fields of the work's series and starts the works list with the work.
     * work.series must be non-null.
     */
    public Series(Work work) {
        super(work.series);
        this.works = new ArrayList<>();
        this.works.add(work);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // A null works list is written as a null marker and read back as null.
        dest.writeTypedList(this.works);
    }

    protected Series(Parcel in) {
        super(in);
        // Read after the Item fields, matching writeToParcel.
        this.works = in.createTypedArrayList(Work.CREATOR);
    }

    public static final Parcelable.Creator<Series> CREATOR = new Parcelable.Creator<Series>() {
        @Override
        public Series createFromParcel(Parcel source) {
            return new Series(source);
        }

        @Override
        public Series[] newArray(int size) {
            return new Series[size];
        }
    };
}
