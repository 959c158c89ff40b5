package com.google.android.ads.gms.common.server.response;

import android.os.Parcel;

import com.google.android.ads.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.ads.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.ads.gms.common.server.converter.ConverterWrapper;

/**
 * A response whose fields are described by Field entries; a field may pass through a converter.
 */
public abstract class FastJsonResponse {

    /** Turns a field's input value into its output value. */
    public interface FieldConverter<I, O> {
        O a(I value);
    }

    /**
     * One field of a response: its input and output types, its name, its id in the safe parcel, the
     * class of a nested response, and its converter. Written with ids 1 to 9 that zai reads back.
     */
    public static class Field<I, O> extends AbstractSafeParcelable {
        public static final zai CREATOR = new zai();

        private final int versionCode;
        private final int typeIn;
        private final boolean typeInArray;
        private final int typeOut;
        private final boolean typeOutArray;
        private final String outputFieldName;
        private final int safeParcelableFieldId;
        private final String concreteTypeName;
        private final ConverterWrapper converterWrapper;
        private zak fieldMappingDictionary;

        Field(int versionCode, int typeIn, boolean typeInArray, int typeOut, boolean typeOutArray,
                String outputFieldName, int safeParcelableFieldId, String concreteTypeName,
                ConverterWrapper converterWrapper) {
            this.versionCode = versionCode;
            this.typeIn = typeIn;
            this.typeInArray = typeInArray;
            this.typeOut = typeOut;
            this.typeOutArray = typeOutArray;
            this.outputFieldName = outputFieldName;
            this.safeParcelableFieldId = safeParcelableFieldId;
            this.concreteTypeName = concreteTypeName;
            this.converterWrapper = converterWrapper;
        }

        /** The dictionary of the response this field belongs to. */
        public final void a(zak dictionary) {
            this.fieldMappingDictionary = dictionary;
        }

        @Override
        public void writeToParcel(Parcel parcel, int flags) {
            int start = SafeParcelWriter.a(parcel);
            SafeParcelWriter.a(parcel, 1, versionCode);
            SafeParcelWriter.a(parcel, 2, typeIn);
            SafeParcelWriter.a(parcel, 3, typeInArray);
            SafeParcelWriter.a(parcel, 4, typeOut);
            SafeParcelWriter.a(parcel, 5, typeOutArray);
            SafeParcelWriter.a(parcel, 6, outputFieldName, false);
            SafeParcelWriter.a(parcel, 7, safeParcelableFieldId);
            SafeParcelWriter.a(parcel, 8, concreteTypeName, false);
            SafeParcelWriter.a(parcel, 9, converterWrapper, flags, false);
            SafeParcelWriter.a(parcel, start);
        }

        @Override
        public String toString() {
            return "Field{versionCode=" + versionCode + ", typeIn=" + typeIn + ", typeInArray=" + typeInArray
                    + ", typeOut=" + typeOut + ", typeOutArray=" + typeOutArray + ", outputFieldName="
                    + outputFieldName + ", safeParcelFieldId=" + safeParcelableFieldId + ", concreteTypeName="
                    + concreteTypeName + ", converter=" + converterWrapper + "}";
        }
    }
}
