/*
 * Slot that keeps its items in an insertion-ordered linked list, built either from explicit values
 * or from a Carousel. Parceling writes the base slot fields first, then the item list, and reading
 * follows that order.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;

import java.util.LinkedList;

public class CarouselSlot extends AbstractSlot {
    public LinkedList<Item> items;

    public CarouselSlot(float width, float ratio, String overlay) {
        super(width, ratio, overlay);
        this.items = new LinkedList<>();
    }

    /**
     * Width and ratio come from the carousel's default slot while the overlay comes from the
     * carousel itself; defaultSlot must not be null.
     */
    public CarouselSlot(Carousel carousel) {
        this(carousel.defaultSlot.width, carousel.defaultSlot.ratio, carousel.overlay);
    }

    /**
     * The copy has the same width, ratio and overlay but an empty item list.
     */
    public AbstractSlot copy() {
        return new CarouselSlot(this.width, this.ratio, super.overlay);
    }

    @Override
    public void addItem(Item item) {
        this.items.add(item);
    }

    @Override
    public int itemCount() {
        return this.items.size();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(this.items);
    }

    protected CarouselSlot(Parcel in) {
        super(in);
        // The list is created before readTypedList because that call fills an existing list.
        this.items = new LinkedList<>();
        in.readTypedList(this.items, Item.CREATOR);
    }

    public static final Creator<CarouselSlot> CREATOR = new Creator<CarouselSlot>() {
        @Override
        public CarouselSlot createFromParcel(Parcel source) {
            return new CarouselSlot(source);
        }

        @Override
        public CarouselSlot[] newArray(int size) {
            return new CarouselSlot[size];
        }
    };
}
