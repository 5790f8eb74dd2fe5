/*
 * Parcelable record of one web service address (webUrl) with its class name and a last-updated
 * timestamp. Identity is the URL alone: equals and hashCode use only webUrl. Sorting with
 * compareTo puts the most recently updated entries first.
 */
package com.rentevio.smartclass.student.discovery;

import android.os.Parcel;
import android.os.Parcelable;

public class WebEntry implements Parcelable, Comparable {

    /**
     * Rebuilds an entry through the private Parcel constructor, which reads fields in the order
     * writeToParcel writes them.
     */
    public static final Creator<WebEntry> CREATOR = new Creator<WebEntry>() {
        @Override
        public WebEntry createFromParcel(Parcel in) {
            return new WebEntry(in);
        }

        @Override
        public WebEntry[] newArray(int size) {
            return new WebEntry[size];
        }
    };

    private long updatedAt;
    public String className;
    public String webUrl;

    private WebEntry(Parcel in) {
        updatedAt = in.readLong();
        className = in.readString();
        webUrl = in.readString();
    }

    public WebEntry(String className, String webUrl) {
        this.updatedAt = System.currentTimeMillis();
        this.className = className;
        this.webUrl = webUrl;
    }

    /**
     * Descending by time: if this was updated at 2000 and other at 1000, it returns -1, so the
     * newer entry sorts first.
     */
    public int compareByTime(final WebEntry other) {
        if (updatedAt > other.updatedAt) {
            return -1;
        }
        if (updatedAt < other.updatedAt) {
            return 1;
        }
        return 0;
    }

    public String getClassName() {
        return className;
    }

    /**
     * Renaming also refreshes updatedAt, so an entry whose announcement was seen again moves ahead
     * when sorted.
     */
    public void setClassName(final String className) {
        this.updatedAt = System.currentTimeMillis();
        this.className = className;
    }

    public String getWebUrl() {
        return webUrl;
    }

    @Override
    public int compareTo(Object o) {
        return this.compareByTime((WebEntry) o);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Two entries with the same URL are equal whatever their class name or time, which fits the
     * URL lookup done when announcements arrive.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof WebEntry) {
            WebEntry other = (WebEntry) o;
            if (webUrl.equals(other.webUrl)) {
                return true;
            }
        }
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return webUrl.hashCode();
    }

    @Override
    public String toString() {
        return className + " " + webUrl;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Read order in the Parcel constructor must match this write order: timestamp, class name,
        // URL.
        dest.writeLong(updatedAt);
        dest.writeString(className);
        dest.writeString(webUrl);
    }
}
