/*
 * Item that groups a list of categories as sections; it can wrap a single category or take the
 * sections of an ItemBundle. Parceling writes the Item fields, then the sections as Category
 * parcelables.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;

import java.util.LinkedList;
import java.util.List;

public class Collection extends Item {
    public List<Category> sections;

    public Collection() {
        super();
    }

    /**
     * Takes the category's Item fields and makes that category the only section.
     */
    public Collection(Category item) {
        super(item);
        this.sections = new LinkedList<>();
        this.sections.add(item);
    }

    /**
     * Takes the bundle's Item fields and copies its sections into a new list; the list is separate
     * but the Category objects are shared with the bundle.
     */
    public Collection(ItemBundle bundle) {
        super(bundle);
        this.sections = new LinkedList<>();
        this.sections.addAll(bundle.sections);
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Collection)) {
            return isEqual;
        }

        final Collection other = (Collection) obj;
        // Only the sections are compared; the Item fields are not.
        isEqual = sections == null ? other.sections == null : this.sections.equals(other.sections);
        return isEqual;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeTypedList(sections);
    }

    protected Collection(Parcel in) {
        super(in);
        sections = in.createTypedArrayList(Category.CREATOR);
    }

    public static final Creator<Collection> CREATOR = new Creator<Collection>() {
        public Collection createFromParcel(Parcel source) {
            return new Collection(source);
        }

        public Collection[] newArray(int size) {
            return new Collection[size];
        }
    };
}
