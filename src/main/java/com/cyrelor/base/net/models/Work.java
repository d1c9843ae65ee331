/*
 * Extends Item with release, region and device data for a work, plus links to related works, a
 * next work and a series. availability() combines the device flag, the Restrictions geo lists and
 * the country held in Application.configObservable. hasNextWork relies on it for the next work.
 * equals compares this class's own fields, and hashCode uses two of them. The Parcel constructor
 * reads the fields in exactly the order writeToParcel writes them, with related and next works
 * nested as full Work parcels.
 */
package com.cyrelor.base.net.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.cyrelor.base.Application;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class Work extends Item {

    public enum Availability {
        NOT_AVAILABLE, NOT_AVAILABLE_REGION, AVAILABLE
    }

    public boolean availableForDevice;
    public String latestVersion;
    public List<Map<String, String>> previewImages;
    public Restrictions restrictions;
    public Date released;
    public List<Work> related;
    public Work nextWork;
    public Series series;
    public boolean rightToLeft;
    public Features features;

    public Work() {

    }

    /**
     * The checks run in order. The device flag wins, then a missing restriction or unknown geo
     * means available. A non-empty included list is checked before the excluded list, and with
     * both lists empty or null the work is available. Example: included [US] with geo GB gives
     * NOT_AVAILABLE_REGION, whatever the excluded list holds.
     */
    public Availability availability() {
        // The country is read from shared state on every call, so the same work can give different
        // answers as that value changes.
        String geo = Application.configObservable.country;
        if (!availableForDevice) {
            return Availability.NOT_AVAILABLE;
        } else if (restrictions == null || geo == null) {
            return Availability.AVAILABLE;
        } else if (restrictions.includedGeos != null && !restrictions.includedGeos.isEmpty()) {
            return restrictions.includedGeos.contains(geo) ? Availability.AVAILABLE : Availability.NOT_AVAILABLE_REGION;
        } else if (restrictions.excludedGeos != null && !restrictions.excludedGeos.isEmpty()) {
            return restrictions.excludedGeos.contains(geo) ? Availability.NOT_AVAILABLE_REGION : Availability.AVAILABLE;
        } else {
            return Availability.AVAILABLE;
        }
    }

    public boolean preRelease() {
        // True only while the current time is before the release date; a null date counts as
        // already released.
        return released != null && new Date().before(released);
    }

    public String getRelease() {
        // Empty string when there is no release date; otherwise the date in the default locale's
        // short style.
        return released == null
                ? ""
                : DateFormat.getDateInstance(DateFormat.SHORT).format(released);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Work)) {
            return false;
        }
        Work that = (Work) o;
        // Only this class's fields are compared: Item's fields, rightToLeft and features are left
        // out.
        boolean availableForDeviceSame = availableForDevice == that.availableForDevice;
        boolean latestVersionSame = latestVersion == null ? that.latestVersion == null : latestVersion.equals(that.latestVersion);
        boolean seriesSame = series == null ? that.series == null : series.equals(that.series);
        boolean restrictionsSame = restrictions == null ? that.restrictions == null : restrictions.equals(that.restrictions);
        boolean releasedSame = released == null ? that.released == null : released.equals(that.released);
        boolean relatedSame = related == null ? that.related == null : related.equals(that.related);
        boolean nextWorkSame = nextWork == null ? that.nextWork == null : nextWork.equals(that.nextWork);
        boolean previewImagesSame = previewImages == null ? that.previewImages == null : previewImages.equals(that.previewImages);
        return availableForDeviceSame && latestVersionSame && seriesSame && restrictionsSame && releasedSame && relatedSame && nextWorkSame  && previewImagesSame;
    }

    @Override
    public int hashCode() {
        // From fields equals compares, not the parent's id, so equal works hash alike.
        return Arrays.hashCode(new Object[]{latestVersion, released});
    }

    public boolean hasNextWork() {
        // The next work counts only if its own availability is AVAILABLE, so a next work blocked
        // for the device or the region gives false.
        return nextWork != null && nextWork.availability() == Availability.AVAILABLE;
    }

    public boolean hasRelatedWork() {
        // False for a null list and for an empty one.
        return related != null && related.size() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // Booleans travel as a single byte, with 1 for true; the constructor treats any non-zero
        // byte as true.
        dest.writeByte(this.availableForDevice ? (byte) 1 : (byte) 0);
        dest.writeString(this.latestVersion);
        dest.writeList(this.previewImages);
        dest.writeParcelable(this.restrictions, 0);
        // A null date is written as -1 and read back as null, so a date of exactly -1 ms would
        // also come back null.
        dest.writeLong(this.released != null ? this.released.getTime() : -1L);
        // Each related work is written as a full Work parcel, so the related and next links are
        // parcelled recursively.
        dest.writeTypedList(this.related);
        dest.writeParcelable(this.nextWork, 0);
        dest.writeParcelable(this.series, 0);
        dest.writeByte(this.rightToLeft ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.features, 0);
    }

    public ImageMapList getPreviewImagesAsImageMapList(){
        // Builds a new wrapper around the current previewImages list on each call.
        return new ImageMapList(previewImages);
    }

    protected Work(Parcel in) {
        super(in);
        this.availableForDevice = in.readByte() != 0;
        this.latestVersion = in.readString();
        // The list is created before reading, so previewImages comes back as a list object even if
        // null was written.
        this.previewImages = new ArrayList<>();
        in.readList(this.previewImages, List.class.getClassLoader());
        this.restrictions = in.readParcelable(Restrictions.class.getClassLoader());
        long tmpReleased = in.readLong();
        this.released = tmpReleased == -1 ? null : new Date(tmpReleased);
        // Rebuilds each related work with Work.CREATOR, matching writeTypedList; a null list that
        // was written reads back as null.
        this.related = in.createTypedArrayList(Work.CREATOR);
        this.nextWork = in.readParcelable(Work.class.getClassLoader());
        this.series = in.readParcelable(Series.class.getClassLoader());
        this.rightToLeft = in.readByte() != 0;
        this.features = in.readParcelable(Features.class.getClassLoader());
    }

    public static final Parcelable.Creator<Work> CREATOR = new Parcelable.Creator<Work>() {
        @Override
        public Work createFromParcel(Parcel source) {
            return new Work(source);
        }

        @Override
        public Work[] newArray(int size) {
            return new Work[size];
        }
    };
}
