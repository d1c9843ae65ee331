/*
 * Screen layout for a category, with a detail and a slot list for each orientation. Equality
 * compares all four fields; parceling writes each orientation's slot list followed by its detail,
 * portrait first, and the reading constructor takes them in that same order.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public final class Layout implements Parcelable {
    public LayoutDetail portraitDetail;
    public List<Slot> portrait;

    public LayoutDetail landscapeDetail;
    public List<Slot> landscape;

    public Layout() {
        super();
    }

    /**
     * Leaves the portrait and landscape slot lists null; only the details are set.
     */
    public Layout(LayoutDetail portraitDetail, LayoutDetail landscapeDetail) {
        this.portraitDetail = portraitDetail;
        this.landscapeDetail = landscapeDetail;
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Layout)) {
            return isEqual;
        }

        final Layout other = (Layout) obj;
        // Each field pair is equal when both are null or the first's equals returns true; the
        // lists compare element by element with Slot's equals.
        final boolean samePortraitDetail = this.portraitDetail == null ? other.portraitDetail == null : this.portraitDetail.equals(other.portraitDetail);
        final boolean samePortrait = this.portrait == null ? other.portrait == null : this.portrait.equals(other.portrait);
        final boolean sameLandscapeDetail = this.landscapeDetail == null ? other.landscapeDetail == null : this.landscapeDetail.equals(other.landscapeDetail);
        final boolean sameLandscape = this.landscape == null ? other.landscape == null : this.landscape.equals(other.landscape);

        isEqual = samePortraitDetail && samePortrait && sameLandscapeDetail && sameLandscape;
        return isEqual;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is portrait list, portrait detail, landscape list, landscape detail; the
        // constructor relies on it. Details are written with flags 0.
        dest.writeTypedList(this.portrait);
        dest.writeParcelable(this.portraitDetail, 0);
        dest.writeTypedList(this.landscape);
        dest.writeParcelable(this.landscapeDetail, 0);
    }

    protected Layout(Parcel in) {
        // Null lists and details written above come back as null.
        this.portrait = in.createTypedArrayList(Slot.CREATOR);
        this.portraitDetail = in.readParcelable(LayoutDetail.class.getClassLoader());
        this.landscape = in.createTypedArrayList(Slot.CREATOR);
        this.landscapeDetail = in.readParcelable(LayoutDetail.class.getClassLoader());
    }

    public static final Parcelable.Creator<Layout> CREATOR = new Parcelable.Creator<Layout>() {
        @Override
        public Layout createFromParcel(Parcel source) {
            return new Layout(source);
        }

        @Override
        public Layout[] newArray(int size) {
            return new Layout[size];
        }
    };
}
