/*
 * Holds one subscription a user has, tagged with an int platform code (1 to 4 in the constants
 * below), with equality decided by sku alone.
 */
package com.cyrelor.base.net.models;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class UserSubscription
{
    public String sku;
    public String name;
    public boolean isValid;
    public String subscription;
    public String id;
    /**
     * Final and package-visible, so only the constructor sets it.
     */
    final int platform;

    public static final int APPLE = 1;
    public static final int GOOGLE = 2;
    public static final int MICROSOFT = 3;
    public static final int STRIPE = 4;

    @Retention(RetentionPolicy.SOURCE)
    public @interface PlatformProvider {
    }

    public UserSubscription(String sku, String name, boolean isValid, String subscription, String id, int platform)
    {
        this.sku = sku;
        this.name = name;
        this.isValid = isValid;
        this.subscription = subscription;
        this.id = id;
        this.platform = platform;
    }

    @Override
    public boolean equals(Object obj)
    {
        // Rejects null and other types before the cast.
        if (!(obj instanceof UserSubscription)) return false;
        if (obj == this) return true;

        UserSubscription toCompare = (UserSubscription)obj;
        // Two subscriptions are equal when their skus match, whatever their other fields hold; the
        // argument's sku must be non-null.
        return toCompare.sku.equals(sku);
    }
}
