/*
 * Base content record, parsed from JSON by Gson in CategoryDeserializer and passed between
 * components by Parcel; Category, Collection and Link extend it and append their own fields. The
 * copy constructor lets subclasses take over parsed base fields, equals compares most fields while
 * hashCode uses only the id, and isFree and getSku read the pricing fields. Parceling writes every
 * field, including those equals skips, and the reading constructor must take them in the same
 * order.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrelor.base.net.ParcelUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Item implements Parcelable {
    public String id;
    public String type;
    public String name;
    public String subName;
    public String fullName;
    public String sortableName;
    public String description;
    public Map<String, String> cover;
    public Map<String, String> originalCover;
    public float originalAspectRatio;
    /**
     * paid and priceTier are boxed types so an absent value stays null, which is why both are
     * parceled with writeValue.
     */
    public Boolean paid;
    public String slug;
    public String updated;
    public String badge;
    public List<SubscriptionItem> subscriptions;
    public Integer priceTier;
    public List<String> skus;

    public Item() {
        super();
    }

    /**
     * Copies references only, so cover, originalCover, subscriptions and skus are shared with the
     * source item.
     */
    public Item(Item item) {
        this.id = item.id;
        this.type = item.type;
        this.name = item.name;
        this.subName = item.subName;
        this.fullName = item.fullName;
        this.sortableName = item.sortableName;
        this.description = item.description;
        this.cover = item.cover;
        this.originalCover = item.originalCover;
        this.originalAspectRatio = item.originalAspectRatio;
        this.paid = item.paid;
        this.slug = item.slug;
        this.updated = item.updated;
        this.badge = item.badge;
        this.subscriptions = item.subscriptions;
        this.priceTier = item.priceTier;
        this.skus = item.skus;
    }

    @Override
    public String toString() {
        // Example: a 50-character fullName shows as the id, a colon and its first 40 characters; a
        // null fullName gives just the id, which may itself be null.
        if (fullName != null) {
            return String.format(Locale.US,
                    "%s: %s",
                    this.id,
                    this.fullName.substring(0, Math.min(this.fullName.length(), 40)));
        }

        return this.id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (!(obj instanceof Item)) {
            return false;
        }

        final Item other = (Item) obj;
        final boolean sameId = this.id == null ? other.id == null : this.id.equals(other.id);
        final boolean sameType = this.type == null ? other.type == null : this.type.equals(other.type);
        final boolean sameName = this.name == null ? other.name == null : this.name.equals(other.name);
        final boolean sameSubname = this.subName == null ? other.subName == null : this.subName.equals(other.subName);
        final boolean sameFullName = this.fullName == null ? other.fullName == null : this.fullName.equals(other.fullName);
        final boolean sameSortableName = this.sortableName == null ? other.sortableName == null : this.sortableName.equals(other.sortableName);
        final boolean sameDescription = this.description == null ? other.description == null : this.description.equals(other.description);
        final boolean sameSlug = this.slug == null ? other.slug == null : this.slug.equals(other.slug);
        final boolean sameUpdated = this.updated == null ? other.updated == null : this.updated.equals(other.updated);
        final boolean samePaid = this.paid == null ? other.paid == null : this.paid.equals(other.paid);
        final boolean sameCover = this.cover == null ? other.cover == null : this.cover.equals(other.cover);
        final boolean sameOriginalCover = this.originalCover == null ? other.originalCover == null : this.originalCover.equals(other.originalCover);
        final boolean sameOriginalAspectRatio = this.originalAspectRatio == other.originalAspectRatio;
        final boolean sameSkus = this.skus == null ? other.skus == null : this.skus.equals(other.skus);

        // badge, subscriptions and priceTier are not part of equality, so items differing only
        // there are equal.
        return sameId && sameType && sameName && sameSubname && sameFullName && sameSortableName
                && sameDescription && sameSlug && sameUpdated && samePaid && sameCover && sameOriginalCover
                && sameOriginalAspectRatio && sameSkus;
    }

    @Override
    public int hashCode() {
        // From the id alone, which equals compares, so equal items hash alike.
        return this.id == null ? 0 : this.id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the wire format: the Parcel constructor reads in exactly this
        // sequence, and a subclass's own fields follow at the end, so inserting or reordering a
        // field means changing both sides.
        dest.writeString(this.id);
        dest.writeString(this.type);
        dest.writeString(this.name);
        dest.writeString(this.subName);
        dest.writeString(this.fullName);
        dest.writeString(this.sortableName);
        dest.writeString(this.description);
        ParcelUtils.writeStringMap(dest, flags, this.cover);
        ParcelUtils.writeStringMap(dest, flags, this.originalCover);
        dest.writeFloat(this.originalAspectRatio);
        // writeValue tags the value with its type, so null is kept apart from false here and from
        // 0 for priceTier.
        dest.writeValue(this.paid);
        dest.writeString(this.slug);
        dest.writeString(this.updated);
        dest.writeString(this.badge);
        // A null list is written as such and read back as null by createTypedArrayList, and the
        // same holds for skus.
        dest.writeTypedList(this.subscriptions);
        dest.writeValue(this.priceTier);
        dest.writeStringList(this.skus);
    }

    protected Item(Parcel in) {
        this.id = in.readString();
        this.type = in.readString();
        this.name = in.readString();
        this.subName = in.readString();
        this.fullName = in.readString();
        this.sortableName = in.readString();
        this.description = in.readString();
        this.cover = ParcelUtils.readStringMap(in);
        this.originalCover = ParcelUtils.readStringMap(in);
        this.originalAspectRatio = in.readFloat();
        // The casts follow the types written above; a null written there reads back as null.
        this.paid = (Boolean) in.readValue(Boolean.class.getClassLoader());
        this.slug = in.readString();
        this.updated = in.readString();
        this.badge = in.readString();
        this.subscriptions = in.createTypedArrayList(SubscriptionItem.CREATOR);
        this.priceTier = (Integer) in.readValue(Integer.class.getClassLoader());
        this.skus = in.createStringArrayList();
    }

    public static final Parcelable.Creator<Item> CREATOR = new Parcelable.Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel source) {
            return new Item(source);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    /**
     * Evaluated as (priceTier != null && priceTier == 0) || !paid, since && binds tighter than ||.
     * With priceTier 0 it returns true without consulting paid; with priceTier 2 and paid true it
     * returns false.
     */
    public boolean isFree() {
        return priceTier != null && priceTier == 0 || !paid;
    }

    /**
     * The first sku is returned only for paid items; skus ["a", "b"] with paid true gives "a", and
     * unpaid items or empty lists give null.
     */
    public String getSku() {
        if (paid && skus != null && !skus.isEmpty()) {
            return skus.get(0);
        }

        return null;
    }
}
