/*
 * Item that also holds a list of child items and a layout. Parceling appends the children and the
 * layout after the Item fields, and reading takes them back in that order.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;

import java.util.List;

public class Category extends Item {
    public List<Item> objects;
    public Layout layout;

    public Category() {
        super();
    }

    /**
     * Copies only the Item fields; objects and layout stay null until set, as CategoryDeserializer
     * does.
     */
    public Category(Item item) {
        super(item);
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Category)) {
            return isEqual;
        }

        final Category other = (Category) obj;
        // Equality rests on layout and children alone; the inherited Item fields such as id and
        // name are not compared.
        final boolean sameLayout = this.layout == null ? other.layout == null : this.layout.equals(other.layout);
        final boolean sameObjects = this.objects == null ? other.objects == null : this.objects.equals(other.objects);

        isEqual = sameLayout && sameObjects;
        return isEqual;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeTypedList(objects);
        dest.writeParcelable(layout, 0);
    }

    protected Category(Parcel in) {
        super(in);

        // createTypedArrayList returns null when a null list was written, so a null objects list
        // stays null.
        objects = in.createTypedArrayList(Item.CREATOR);
        layout = in.readParcelable(Layout.class.getClassLoader());
    }

    public static final Creator<Category> CREATOR = new Creator<Category>() {
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
}
