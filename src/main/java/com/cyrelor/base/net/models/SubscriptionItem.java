/*
 * Carries ten string fields that describe a subscription offer and moves them through a Parcel.
 * The constructor sets every field, and writeToParcel and the Parcel constructor must handle the
 * fields in the same order.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SubscriptionItem implements Parcelable
{
    public String appId;
    public String description;
    public String fullName;
    public String id;
    public String interval;
    public String name;
    public String subscriptionSku;
    public String webPortraitCover;
    public String webPrice;
    public String webResourceUri;

    /**
     * Each argument goes to the field of the same name; any of them may be null, because the class
     * never checks them.
     */
    public SubscriptionItem(String appId, String description, String fullName, String id, String interval, String name,
                            String subscriptionSku, String webPortraitCover, String webPrice, String webResourceUri)
    {
        this.appId = appId;
        this.description = description;
        this.fullName = fullName;
        this.id = id;
        this.interval = interval;
        this.name = name;
        this.subscriptionSku = subscriptionSku;
        this.webPortraitCover = webPortraitCover;
        this.webPrice = webPrice;
        this.webResourceUri = webResourceUri;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Parcel data carries no field names, so this write order is the only thing that maps
        // values to fields; adding or moving a field means changing both this method and the
        // Parcel constructor.
        dest.writeString(this.appId);
        dest.writeString(this.description);
        dest.writeString(this.fullName);
        dest.writeString(this.id);
        dest.writeString(this.interval);
        dest.writeString(this.name);
        dest.writeString(this.subscriptionSku);
        dest.writeString(this.webPortraitCover);
        dest.writeString(this.webPrice);
        dest.writeString(this.webResourceUri);
    }

    protected SubscriptionItem(Parcel in)
    {
        // Reads the strings in exactly the order writeToParcel wrote them; readString gives back
        // null for a null that was written.
        this.appId = in.readString();
        this.description = in.readString();
        this.fullName = in.readString();
        this.id = in.readString();
        this.interval = in.readString();
        this.name = in.readString();
        this.subscriptionSku = in.readString();
        this.webPortraitCover = in.readString();
        this.webPrice = in.readString();
        this.webResourceUri = in.readString();
    }

    /**
     * Android uses this creator to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<SubscriptionItem> CREATOR = new Creator<SubscriptionItem>()
    {
        @Override
        public SubscriptionItem createFromParcel(Parcel source)
        {
            return new SubscriptionItem(source);
        }

        @Override
        public SubscriptionItem[] newArray(int size)
        {
            return new SubscriptionItem[size];
        }
    };
}
