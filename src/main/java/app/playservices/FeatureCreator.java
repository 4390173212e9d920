/*
 * Rebuilds a Feature from a Parcel written by Feature.writeToParcel. It reads tagged fields up to
 * the end position that validateObjectHeader returns.
 */
package app.playservices;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class FeatureCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        final int ec = SafeParcelReader.validateObjectHeader(parcel);
        String name = null;
        int legacyVersion = 0;
        // These are the values used when a field is absent. Without field 3 the version stays -1,
        // so getVersion falls back to the legacy value; without field 1 the name stays null.
        long version = -1L;

        while (parcel.dataPosition() < ec) {
            final int fieldId = SafeParcelReader.readHeader(parcel);

            switch (SafeParcelReader.getFieldId(fieldId)) {
                case 1:  name          = SafeParcelReader.createString(parcel, fieldId);
                         continue;
                case 2:  legacyVersion = SafeParcelReader.readInt(parcel, fieldId);
                         continue;
                case 3:  version       = SafeParcelReader.readLong(parcel, fieldId);
                         continue;
                // Unknown field ids are skipped, so extra fields do not stop the read.
                default: SafeParcelReader.skipUnknownField(parcel, fieldId);
                         continue;
            }
        }

        SafeParcelReader.ensureAtEnd(parcel, ec);
        return new Feature(name, legacyVersion, version);
    }

    @Override
    public final Object[] newArray(int n) {
        return new Feature[n];
    }
}
