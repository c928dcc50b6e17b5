/*
 * Value holder for a status bar notification's package name, text and tag, stamped with its
 * creation time. equals counts two instances as the same notification when all three strings match
 * and they were created less than 30 s apart. hashCode leaves the time out, so hash-based
 * collections stay consistent with that rule.
 */
package com.dalravel.fitness.general;

import androidx.annotation.NonNull;

import java.util.Objects;

public class ComparableStatusBarNotification {
    private String packageName = "";
    private String text = "";
    private String tag = "";
    /**
     * Set once at construction and never changed, since there is no setter, so the 30 s window is
     * measured between creation times.
     */
    private Long timestamp = System.currentTimeMillis();

    public ComparableStatusBarNotification(String packageName, String text, String tag) {
        this.packageName = packageName;
        this.text = text;
        this.tag = tag;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        ComparableStatusBarNotification that = (ComparableStatusBarNotification) o;

        // If either tag is null, two distinct instances are never equal, even when both tags are
        // null.
        if (that.tag == null || tag == null) {
            return false;
        }

        // Counts as a repeat only if the two were created under 30000 ms apart, in either order,
        // e.g. 12 s apart is equal, 31 s is not.
        return  packageName.equals(that.packageName) &&
                text.equals(that.text) &&
                tag.equals(that.tag) &&
                Math.abs(that.timestamp - timestamp) < 30000;
    }

    /**
     * Leaves out timestamp, so objects equal within the 30 s window hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(packageName, text, tag);
    }

    @NonNull
    @Override
    public String toString() {
        return "ComparableStatusBarNotification{" +
                "packageName='" + packageName + '\'' +
                ", text='" + text + '\'' +
                ", tag='" + tag + '\'' +
                ", timestamp='" + timestamp + '\'' +
                "}";
    }
}
