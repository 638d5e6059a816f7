/*
 * Holds one storage choice for the settings list: a drawable shown as its checked marker, a
 * display name, a size in bytes and a path. The adapter reads the drawable, name and size, while
 * the path is kept for callers. The empty constructor leaves references null and the size at 0,
 * which the adapter shows as 0.0.
 */
package com.syreria.app.remoteshooter;

import android.graphics.drawable.Drawable;

public class SettingsStorageListItem {
    private Drawable mCurrentChecked;
    private String mStorageName;
    private String mStoragePath;
    private long mStorageSize;

    public SettingsStorageListItem() {
    }

    public SettingsStorageListItem(Drawable drawable, String storageName, long storageSize, String storagePath) {
        this.mCurrentChecked = drawable;
        this.mStorageName = storageName;
        this.mStorageSize = storageSize;
        this.mStoragePath = storagePath;
    }

    public Drawable getCurrentChecked() {
        return this.mCurrentChecked;
    }

    public void setCurrentChecked(Drawable drawable) {
        this.mCurrentChecked = drawable;
    }

    public String getStorageName() {
        return this.mStorageName;
    }

    public void setStorageName(String storageName) {
        this.mStorageName = storageName;
    }

    public long getStorageSize() {
        return this.mStorageSize;
    }

    public void setStorageSize(long storageSize) {
        this.mStorageSize = storageSize;
    }

    public String getStoragePath() {
        return this.mStoragePath;
    }

    public void setStoragePath(String storagePath) {
        this.mStoragePath = storagePath;
    }
}
