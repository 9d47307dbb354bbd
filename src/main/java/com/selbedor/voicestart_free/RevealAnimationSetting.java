/*
 * Packs a reveal's start point and container size into four ints that a Parcel writes and reads
 * back. Only the center has getters, and AnimationUtils uses those.
 */
package com.selbedor.voicestart_free;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Start point of a circular reveal and the size of the container it was taken from. Fragments
 * carry it in their arguments.
 */
public class RevealAnimationSetting implements Parcelable {
    int centerX;
    int centerY;
    int width;
    int height;

    public RevealAnimationSetting(int centerX, int centerY, int width, int height) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.width = width;
        this.height = height;
    }

    /**
     * Must read centerX, centerY, width and height in the same order writeToParcel writes them, or
     * the values land in the wrong fields.
     */
    protected RevealAnimationSetting(Parcel in) {
        centerX = in.readInt();
        centerY = in.readInt();
        width = in.readInt();
        height = in.readInt();
    }

    /**
     * CREATOR rebuilds an instance through the parcel constructor, as Parcelable requires.
     */
    public static final Creator<RevealAnimationSetting> CREATOR = new Creator<RevealAnimationSetting>() {
        @Override
        public RevealAnimationSetting createFromParcel(Parcel in) {
            return new RevealAnimationSetting(in);
        }

        @Override
        public RevealAnimationSetting[] newArray(int size) {
            return new RevealAnimationSetting[size];
        }
    };

    public int getCenterX() {
        return centerX;
    }

    public int getCenterY() {
        return centerY;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so there are no content flags.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(centerX);
        dest.writeInt(centerY);
        dest.writeInt(width);
        dest.writeInt(height);
    }
}
