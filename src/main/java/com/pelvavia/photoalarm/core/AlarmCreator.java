/*
 * Rebuilds Alarm objects from parcels through Alarm's Parcel constructor, and makes typed Alarm
 * arrays for the Parcelable framework.
 */
package com.pelvavia.photoalarm.core;

import android.os.Parcel;
import android.os.Parcelable;

final class AlarmCreator implements Parcelable.Creator<Alarm> {
    @Override
    public Alarm createFromParcel(Parcel p) {
        return new Alarm(p);
    }

    @Override
    public Alarm[] newArray(int size) {
        return new Alarm[size];
    }
}
