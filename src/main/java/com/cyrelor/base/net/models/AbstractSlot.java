/*
 * Base for layout slots that carry a width, a ratio and an overlay name, with subclasses deciding
 * how items are held and counted. The base writes its three fields to a Parcel and reads them back
 * in the same order, and subclasses append their own data after calling these.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

public abstract class AbstractSlot implements Parcelable {
    public float width;
    public float ratio;
    public String overlay;

    public AbstractSlot(float width, float ratio, String overlay) {
        super();
        this.width = width;
        this.ratio = ratio;
        this.overlay = overlay;
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;
        if (this == obj) {
            return true;
        }
        // The instanceof test accepts any subclass, so two slots of different subclasses with the
        // same three values are equal.
        if (!(obj instanceof AbstractSlot)) {
            return isEqual;
        }
        final AbstractSlot other = (AbstractSlot) obj;
        boolean sameWidth = this.width == other.width;
        boolean sameRatio = this.ratio == other.ratio;
        boolean sameOverlay = overlay == null? other.overlay == null : overlay.equals(other.overlay);
        isEqual = sameWidth && sameRatio && sameOverlay;
        return isEqual;
    }

    public abstract AbstractSlot copy();

    public abstract void addItem(Item item);

    public abstract int itemCount();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeFloat(width);
        dest.writeFloat(ratio);
        dest.writeString(overlay);
    }

    /**
     * Reads in the order writeToParcel writes: width, ratio, overlay.
     */
    protected AbstractSlot(Parcel in) {
        this.width = in.readFloat();
        this.ratio = in.readFloat();
        this.overlay = in.readString();
    }
}
