/*
 * Rebuilds a FlagBinderParcel from a safe-parcel object by reading field headers until the
 * object's end position. Id 1 is read as the flag and id 2 as the binder.
 */
package app.ads2;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class FlagBinderParcelCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        // These defaults survive when a field is absent: false for the flag and null for the
        // binder.
        boolean flag = false;
        int end = SafeParcelReader.validateObjectHeader(parcel);
        IBinder binder = null;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    flag = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 2:
                    binder = SafeParcelReader.readIBinder(parcel, header);
                    break;
                default:
                    // Ids other than 1 and 2 are skipped by their encoded length, so a parcel with
                    // extra fields still parses.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws if reading stopped anywhere other than the object's recorded end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new FlagBinderParcel(flag, binder);
    }

    public final Object[] newArray(int size) {
        return new FlagBinderParcel[size];
    }
}
