/*
 * Set of five boolean display features, with a count of those switched on and an array view
 * indexed by the Types enum ordinals. Parceling writes each flag as a byte and then the array;
 * equality looks only at the five flags.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Features implements Parcelable {

    public enum Types {

        Motion,
        Pano,
        Parallax,
        Sound,
        Spread
    }

    public boolean motion;
    public boolean pano;
    public boolean parallax;
    public boolean sound;
    public boolean spread;
    // Indexed by Types ordinal.
    private boolean[] featureArray = new boolean[Types.values().length];

    /**
     * Counts the true flags; with motion and sound true and the rest false it returns 2.
     */
    public int numberOfFeatures() {
        int count = 0;
        if (motion) {++count;}
        if (pano) {++count;}
        if (parallax) {++count;}
        if (sound) {++count;}
        if (spread) {++count;}
        return count;
    }

    /**
     * Refreshes the array from the flags and returns the same instance each time, so callers share
     * it and see later refreshes. Example: with only pano true the result is false, true, false,
     * false, false.
     */
    public boolean[] getFeatureArray() {
        featureArray[Types.Motion.ordinal()] = motion;
        featureArray[Types.Pano.ordinal()] = pano;
        featureArray[Types.Parallax.ordinal()] = parallax;
        featureArray[Types.Sound.ordinal()] = sound;
        featureArray[Types.Spread.ordinal()] = spread;

        return featureArray;
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = true;

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Features)) {
            return isEqual = false;
        }

        final Features other = (Features) obj;

        // featureArray is left out of the comparison.
        if (other.motion != this.motion
        		|| other.pano != this.pano
        		|| other.parallax != this.parallax
        		|| other.sound != this.sound
        		|| other.spread != this.spread) {
        	isEqual = false;
        }
        return isEqual;
    }

    public Features() {
        super();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte(this.motion ? (byte) 1 : (byte) 0);
        dest.writeByte(this.pano ? (byte) 1 : (byte) 0);
        dest.writeByte(this.parallax ? (byte) 1 : (byte) 0);
        dest.writeByte(this.sound ? (byte) 1 : (byte) 0);
        dest.writeByte(this.spread ? (byte) 1 : (byte) 0);
        // The array goes out as last filled by getFeatureArray, all false if it never ran; reading
        // restores it separately from the flags.
        dest.writeBooleanArray(this.featureArray);
    }

    protected Features(Parcel in) {
        this.motion = in.readByte() != 0;
        this.pano = in.readByte() != 0;
        this.parallax = in.readByte() != 0;
        this.sound = in.readByte() != 0;
        this.spread = in.readByte() != 0;
        // createBooleanArray yields a new array of the written length.
        this.featureArray = in.createBooleanArray();
    }

    public static final Creator<Features> CREATOR = new Creator<Features>() {
        @Override
        public Features createFromParcel(Parcel source) {
            return new Features(source);
        }

        @Override
        public Features[] newArray(int size) {
            return new Features[size];
        }
    };
}
