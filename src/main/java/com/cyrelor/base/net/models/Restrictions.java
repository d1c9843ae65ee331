/*
 * Holds lists of included and excluded geo codes, compares two instances list by list, and writes
 * both lists to a Parcel and reads them back in the same order.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Restrictions implements Parcelable {

    public List<String> includedGeos;
    public List<String> excludedGeos;

    public Restrictions() {

    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (!(o instanceof Restrictions)) {
            return false;
        } else {
            Restrictions r = (Restrictions) o;
            // A null list equals only another null list; non-null lists must hold the same codes
            // in the same order.
            boolean included = includedGeos == null ? r.includedGeos == null : includedGeos.equals(r.includedGeos);
            boolean excluded = excludedGeos == null ? r.excludedGeos == null : excludedGeos.equals(r.excludedGeos);
            return included && excluded;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, included then excluded, must match the reads in the Parcel constructor.
        dest.writeStringList(this.includedGeos);
        dest.writeStringList(this.excludedGeos);
    }

    protected Restrictions(Parcel in) {
        // createStringArrayList gives null when a null list was written, so null lists survive the
        // round trip.
        this.includedGeos = in.createStringArrayList();
        this.excludedGeos = in.createStringArrayList();
    }

    public static final Parcelable.Creator<Restrictions> CREATOR = new Parcelable.Creator<Restrictions>() {
        @Override
        public Restrictions createFromParcel(Parcel source) {
            return new Restrictions(source);
        }

        @Override
        public Restrictions[] newArray(int size) {
            return new Restrictions[size];
        }
    };
}
