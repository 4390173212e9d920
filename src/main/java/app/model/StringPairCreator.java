/*
 * Reads a StringPair from a safe-parcel object. Fields are taken by their id until the object's
 * end position, and the parcel is then checked to end there. If a field is absent, that string
 * stays null.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a StringPair from fields 1 (key) and 2 (value), which may arrive in any order.
 */
final class StringPairCreator implements Parcelable.Creator<StringPair> {
    @Override
    public StringPair createFromParcel(Parcel parcel) {
        final int end = SafeParcelReader.validateObjectHeader(parcel);
        String key = null;
        String value = null;
        while (parcel.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    key = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    value = SafeParcelReader.createString(parcel, header);
                    break;
                default:
                    // Fields with any other id are skipped, so data that carries extra fields can
                    // still be read.
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new StringPair(key, value);
    }

    @Override
    public StringPair[] newArray(int size) {
        return new StringPair[size];
    }
}
