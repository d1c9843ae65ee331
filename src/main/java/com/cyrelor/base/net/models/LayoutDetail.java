/*
 * Per-orientation layout description: a slot list, a default slot, an overlay name, a last-overlay
 * name and an optional carousel. Parceling writes these five in field order and reads them back
 * the same way, and the caller's flags pass through to the nested default slot and carousel.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class LayoutDetail implements Parcelable {
    public List<Slot> slots;
    public Slot defaultSlot;
    public String overlay;
    public String lastOverlay;
    public Carousel carousel;

    public LayoutDetail() {
        super();
    }

    /**
     * defaultSlot, lastOverlay and carousel stay null with this constructor.
     */
    public LayoutDetail(List<Slot> slots, String overlay) {
        this.slots = slots;
        this.overlay = overlay;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The constructor below reads in this same order; changing one side without the other
        // misaligns every later field.
        dest.writeTypedList(this.slots);
        dest.writeParcelable(this.defaultSlot, flags);
        dest.writeString(this.overlay);
        dest.writeString(this.lastOverlay);
        dest.writeParcelable(this.carousel, flags);
    }

    protected LayoutDetail(Parcel in) {
        this.slots = in.createTypedArrayList(Slot.CREATOR);
        this.defaultSlot = in.readParcelable(Slot.class.getClassLoader());
        this.overlay = in.readString();
        this.lastOverlay = in.readString();
        this.carousel = in.readParcelable(Carousel.class.getClassLoader());
    }

    public static final Parcelable.Creator<LayoutDetail> CREATOR = new Parcelable.Creator<LayoutDetail>() {
        @Override
        public LayoutDetail createFromParcel(Parcel source) {
            return new LayoutDetail(source);
        }

        @Override
        public LayoutDetail[] newArray(int size) {
            return new LayoutDetail[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof LayoutDetail)) {
            return isEqual;
        }

        final LayoutDetail layoutDetail = (LayoutDetail) obj;
        // defaultSlot is not compared, so two details differing only there are equal.
        final boolean sameSlots = this.slots == null ? layoutDetail.slots == null : this.slots.equals(layoutDetail.slots);
        final boolean sameOverlay = this.overlay == null ? layoutDetail.overlay == null : this.overlay.equals(layoutDetail.overlay);
        final boolean sameLastOverlay = this.lastOverlay == null ? layoutDetail.lastOverlay == null : this.lastOverlay.equals(layoutDetail.lastOverlay);
        // Carousel defines no equals of its own, so this is true only when both carousels are the
        // same instance or both null.
        final boolean sameCarousel = this.carousel == null ? layoutDetail.carousel == null : this.carousel.equals(layoutDetail.carousel);

        isEqual = sameSlots && sameOverlay && sameLastOverlay && sameCarousel;
        return isEqual;
    }
}
