/*
 * Immutable, parcelable record of one tone event: an id, the tone string, a CUETriggerable type
 * constant, a wall-clock timestamp in milliseconds, a detection latency and a forced flag. The
 * constructor is private, so instances come either from the static factories or from CREATOR when
 * unparcelling. Each factory picks the id and stamps System.currentTimeMillis(). writeToParcel and
 * the Parcel constructor must keep the same field order, since the parcel carries no field names.
 */
package com.selrodor.live.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntRange;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public class CUETone implements Parcelable {

    @Keep
    public static final String EMPTY_TONE = "";

    @Keep
    public static final int IGNORE_ID = -2;
    /**
     * Equals IGNORE_ID, the lowest id allowed by the private constructor's range annotation.
     */
    @Keep
    private static final int MIN_ID = -2;
    @Keep
    public static final int UNKNOWN_ID = -1;
    @Keep
    public static final int DEMO_ID = 0;

    /**
     * Unknown id and type, zero latency, not forced; the tone is kept as given.
     */
    public static CUETone empty(@NonNull final String tone) {
        return new CUETone(UNKNOWN_ID, tone, CUETriggerable.TYPE_UNKNOWN, System.currentTimeMillis(), 0, false);
    }

    /**
     * Keeps the trigger's type but uses IGNORE_ID instead of the trigger's service id.
     */
    public static CUETone ignore(@NonNull final CUETriggerable trigger, @NonNull final String tone) {
        return new CUETone(IGNORE_ID, tone, trigger.getType(), System.currentTimeMillis(), 0, false);
    }

    public static CUETone demo(@NonNull final CUETriggerable trigger, @NonNull final String tone, final long detectionLatency) {
        return new CUETone(DEMO_ID, tone, trigger.getType(), System.currentTimeMillis(), detectionLatency, false);
    }

    /**
     * The id comes from the trigger's service, so a trigger whose getService() returns null throws
     * NullPointerException here.
     */
    public static CUETone fromTrigger(@NonNull final CUETriggerable trigger, @NonNull final String trigger_tone, final long detectionLatency) {
        return new CUETone(trigger.getService().getId(), trigger_tone, trigger.getType(), System.currentTimeMillis(), detectionLatency, false);
    }

    /**
     * The only factory that sets forced to true; latency is always 0, and the caller supplies the
     * id and type directly.
     */
    public static CUETone fromLightShow(@IntRange(from = UNKNOWN_ID) final int id, @NonNull final String trigger_tone, final int type) {
        return new CUETone(id, trigger_tone, type, System.currentTimeMillis(), 0, true);
    }

    @IntRange
    private final int mId;
    @NonNull
    private final String mTone;
    private final int mType;
    private final long mTimestamp;
    private final long mDetectionLatency;
    private final boolean mForced;

    private CUETone(@IntRange(from = IGNORE_ID) final int id, @NonNull final String tone, final int type, final long timestamp, final long detectionLatency, final boolean forced) {
        mId = id;
        mTone = tone;
        mType = type;
        mTimestamp = timestamp;
        mDetectionLatency = detectionLatency;
        mForced = forced;
    }

    private CUETone(@NonNull final Parcel source) {
        mId = source.readInt();
        mTone = source.readString();
        mType = source.readInt();
        mTimestamp = source.readLong();
        mDetectionLatency = source.readLong();
        // Booleans travel as an int: 1 reads back as true, and any other value reads back as
        // false.
        mForced = source.readInt() == 1;
    }

    @Keep
    public int getId() {
        return mId;
    }

    @Keep
    @NonNull
    public String getTrigger() {
        return mTone;
    }

    @Keep
    public int getType() {
        return mType;
    }

    @Keep
    public long getTimestamp() {
        return mTimestamp;
    }

    @Keep
    public long getDetectionLatency() {
        return mDetectionLatency;
    }

    @Keep
    public boolean isForced() {
        return mForced;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull final Parcel parcel, final int flags) {
        parcel.writeInt(mId);
        parcel.writeString(mTone);
        parcel.writeInt(mType);
        parcel.writeLong(mTimestamp);
        parcel.writeLong(mDetectionLatency);
        parcel.writeInt(mForced ? 1 : 0);
    }

    public static final Creator<CUETone> CREATOR = new Creator<CUETone>() {

        @Override
        public CUETone createFromParcel(@NonNull final Parcel source) {
            return new CUETone(source);
        }

        @Override
        public CUETone[] newArray(final int size) {
            return new CUETone[size];
        }
    };

    /**
     * mForced is left out of the text.
     */
    @Override
    public String toString() {
        return "CUETone{" +
                "id=" + mId +
                ", tone='" + mTone + '\'' +
                ", type=" + mType +
                ", timestamp=" + mTimestamp +
                ", detectionLatency=" + mDetectionLatency +
                '}';
    }
}
