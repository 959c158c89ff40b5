/*
 * Maps string keys to int values and back, and serves as a FastJsonResponse.FieldConverter whose a
 * method turns an int into the string registered for it. add fills a HashMap and a SparseArray in
 * step. In the parcel form, writeToParcel builds a list of Entry objects from the HashMap, and the
 * parcel constructor replays that list through add. As a result the entries field is always null
 * in memory.
 */
package com.google.android.ads.gms.common.server.converter;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.google.android.ads.gms.common.annotation.KeepForSdk;
import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.ads.gms.common.server.response.FastJsonResponse;

import java.util.ArrayList;
import java.util.HashMap;

@KeepForSdk
@SafeParcelable.Class
public final class StringToIntConverter extends AbstractSafeParcelable implements FastJsonResponse.FieldConverter {

    public static final Parcelable.Creator<StringToIntConverter> CREATOR;

    @SafeParcelable.VersionField
    private final int versionCode;

    @SafeParcelable.Field
    private final ArrayList<Entry> entries;

    /**
     * Maps each key to its value. writeToParcel reads only this map, so it alone decides what is
     * sent.
     */
    private final HashMap<String, Integer> stringToIntMap;

    /**
     * Maps each value to its key for the reverse lookup in a; add keeps it in step with
     * stringToIntMap.
     */
    private final SparseArray<String> intToStringMap;

    static {
        CREATOR = new StringToIntConverterCreator();
    }

    /**
     * Replays each parceled Entry through add in list order, so later entries win on duplicate
     * keys or values. entries must be non-null, because size() is called on it directly.
     */
    @SafeParcelable.Constructor
    StringToIntConverter(@SafeParcelable.Param int versionCode, @SafeParcelable.Param ArrayList<Entry> entries) {
        this.versionCode = versionCode;
        this.stringToIntMap = new HashMap<>();
        this.intToStringMap = new SparseArray<>();
        this.entries = null;
        ArrayList<Entry> entryList = entries;
        int size = entryList.size();
        int i = 0;
        while (i < size) {
            Entry entry = entryList.get(i++);
            add(entry.key, entry.value);
        }
    }

    @KeepForSdk
    public StringToIntConverter() {
        this.versionCode = 1;
        this.stringToIntMap = new HashMap<>();
        this.intToStringMap = new SparseArray<>();
        this.entries = null;
    }

    /**
     * Puts the pair into both maps and returns this for chaining. When two keys share a value, the
     * reverse map keeps the last one: add("a", 1).add("b", 1) makes a(1) return "b", while both
     * keys still map to 1.
     */
    @KeepForSdk
    public final StringToIntConverter add(String key, int value) {
        this.stringToIntMap.put(key, value);
        this.intToStringMap.put(value, key);
        return this;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        int header = SafeParcelWriter.a(parcel);
        SafeParcelWriter.a(parcel, 1, this.versionCode);
        // The list is rebuilt from stringToIntMap on every write, in HashMap iteration order.
        ArrayList<Entry> entryList = new ArrayList<>();
        for (String key : stringToIntMap.keySet()) {
            entryList.add(new Entry(key, stringToIntMap.get(key).intValue()));
        }
        SafeParcelWriter.c(parcel, 2, entryList, false);
        SafeParcelWriter.a(parcel, header);
    }

    /**
     * value must be a non-null Integer, because it is cast and unboxed. An unmapped value returns
     * "gms_unknown" if that key was added, and null otherwise. For example, after add("red",
     * 1).add("gms_unknown", 0), a(1) gives "red" and a(5) gives "gms_unknown".
     */
    @Override
    public final Object a(Object value) {
        Integer intValue = (Integer) value;
        String stringValue = intToStringMap.get(intValue.intValue());
        if (stringValue == null && stringToIntMap.containsKey("gms_unknown")) {
            return "gms_unknown";
        }
        return stringValue;
    }

    /**
     * One key/value pair of the parcel form. writeToParcel passes id 1 for the version, 2 for key
     * and 3 for value.
     */
    @SafeParcelable.Class
    public static final class Entry extends AbstractSafeParcelable {

        public static final Parcelable.Creator<Entry> CREATOR;

        @SafeParcelable.VersionField
        private final int versionCode;

        @SafeParcelable.Field
        final String key;

        @SafeParcelable.Field
        final int value;

        static {
            CREATOR = new StringToIntEntryCreator();
        }

        @SafeParcelable.Constructor
        Entry(@SafeParcelable.Param int versionCode, @SafeParcelable.Param String key, @SafeParcelable.Param int value) {
            this.versionCode = versionCode;
            this.key = key;
            this.value = value;
        }

        /**
         * Entries built for writing always carry version 1.
         */
        Entry(String key, int value) {
            this.versionCode = 1;
            this.key = key;
            this.value = value;
        }

        @Override
        public final void writeToParcel(Parcel parcel, int flags) {
            int header = SafeParcelWriter.a(parcel);
            SafeParcelWriter.a(parcel, 1, this.versionCode);
            SafeParcelWriter.a(parcel, 2, this.key, false);
            SafeParcelWriter.a(parcel, 3, this.value);
            SafeParcelWriter.a(parcel, header);
        }
    }
}
