/*
 * Reads a NamedCount from a safe-parcel object. Fields are taken by their id until the object's
 * end position, and the parcel is then checked to end there. If a field is absent, name stays null
 * and count stays 0.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Rebuilds a NamedCount from fields 1 (name) and 2 (count), which may arrive in any order.
 */
final class NamedCountCreator implements Parcelable.Creator<NamedCount> {
    @Override
    public NamedCount createFromParcel(Parcel parcel) {
        final int end = SafeParcelReader.validateObjectHeader(parcel);
        String name = null;
        int count = 0;
        while (parcel.dataPosition() < end) {
            final int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    name = SafeParcelReader.createString(parcel, header);
                    break;
                case 2:
                    count = SafeParcelReader.readInt(parcel, header);
                    break;
                default:
                    // Fields with any other id are skipped, so data that carries extra fields can
                    // still be read.
                    SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new NamedCount(name, count);
    }

    @Override
    public NamedCount[] newArray(int size) {
        return new NamedCount[size];
    }
}
