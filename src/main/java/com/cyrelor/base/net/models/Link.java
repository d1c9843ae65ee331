/*
 * Item carrying a list of URLs, created by CategoryDeserializer for entries typed "link". Equality
 * requires equal Item fields and equal URL lists, and parceling appends the URLs after the Item
 * fields.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class Link extends Item {
    public List<String> urls;

    public Link() {
        super();
    }

    @Override
    public String toString() {
        // Example: id "x" with urls ["u"] prints as x urls = [u]; a null list prints as null.
        return id + " urls = " + urls;
    }

    @Override
    public boolean equals(Object obj) {
        boolean isEqual = false;

        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Link)) {
            return isEqual;
        }

        final Link other = (Link) obj;
        final boolean sameUrls = this.urls == null ? other.urls == null : this.urls.equals(other.urls);

        isEqual = super.equals(obj) && sameUrls;
        return isEqual;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeStringList(this.urls);
    }

    protected Link(Parcel in) {
        super(in);
        // createStringArrayList returns null for a list written as null, so a null urls list stays
        // null.
        this.urls = in.createStringArrayList();
    }

    public static final Parcelable.Creator<Link> CREATOR = new Parcelable.Creator<Link>() {
        @Override
        public Link createFromParcel(Parcel source) {
            return new Link(source);
        }

        @Override
        public Link[] newArray(int size) {
            return new Link[size];
        }
    };
}
