/*
 * A slot that holds at most one Item, on top of the width, ratio and overlay that its parent
 * keeps, and that parcels the item after the parent's fields.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

public class Slot extends AbstractSlot {

    private static final int SINGLE_ITEM_SLOT = 1;

    public Item item;

    public Slot(float width, float ratio, String overlay) {
        super(width, ratio, overlay);
    }

    @Override
    public AbstractSlot copy() {
        // The copy keeps the layout values but not the item, so it starts empty.
        return new Slot(width, ratio, overlay);
    }

    @Override
    public void addItem(Item item) {
        // Replaces any earlier item, because the slot keeps only one.
        this.item = item;
    }

    @Override
    public int itemCount() {
        // Reports one whether or not an item has been set.
        return SINGLE_ITEM_SLOT;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeParcelable(this.item, flags);
    }

    protected Slot(Parcel in) {
        super(in);
        // Read after the parent's fields, mirroring the order in writeToParcel.
        this.item = in.readParcelable(Item.class.getClassLoader());
    }

    public static final Parcelable.Creator<Slot> CREATOR = new Parcelable.Creator<Slot>() {
        @Override
        public Slot createFromParcel(Parcel source) {
            return new Slot(source);
        }

        @Override
        public Slot[] newArray(int size) {
            return new Slot[size];
        }
    };
}
