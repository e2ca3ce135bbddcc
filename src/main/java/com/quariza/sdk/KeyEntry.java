/*
 * Carries one key entry, made of a keycode, a type and a meta string, across an Android Parcel.
 * writeToParcel and the Parcel constructor must handle the fields in the same order: type, then
 * keycode, then meta.
 */
package com.quariza.sdk;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

public class KeyEntry implements Parcelable {
    /**
     * Both int fields start at 0 until the caller sets them or a parcel fills them.
     */
    public int keycode = 0;
    public int type = 0;
    public String meta;

    public KeyEntry(){}

    /**
     * Reads in the exact order writeToParcel writes. If the two int reads were swapped, type would
     * silently come back in keycode.
     */
    protected KeyEntry(Parcel in) {
        type = in.readInt();
        keycode = in.readInt();
        meta = in.readString();
    }

    /**
     * Android rebuilds a Parcelable through this static CREATOR. createFromParcel delegates to the
     * Parcel constructor.
     */
    public static final Creator<KeyEntry> CREATOR = new Creator<KeyEntry>() {
        @Override
        public KeyEntry createFromParcel(Parcel in) {
            return new KeyEntry(in);
        }

        @Override
        public KeyEntry[] newArray(int size) {
            return new KeyEntry[size];
        }
    };
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel parcel, int i) {
        parcel.writeInt(type);
        parcel.writeInt(keycode);
        parcel.writeString(meta);
    }

    public int getType() {
        return type;
    }

    public int getKeycode() {
        return keycode;
    }

    public String getMeta() {
        return meta;
    }

    @Override
    public String toString() {
        return "KeyEntry{" +
                "keycode=" + keycode +
                ", type=" + type +
                ", meta='" + meta + '\'' +
                '}';
    }
}
