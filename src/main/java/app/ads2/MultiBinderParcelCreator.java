/*
 * Rebuilds a MultiBinderParcel from a safe-parcel object by walking field headers up to the
 * object's end position. The flag and two binders are collected by id, with false and null left
 * for any absent field.
 */
package app.ads2;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class MultiBinderParcelCreator implements Parcelable.Creator {
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        IBinder firstBinder = null;
        IBinder secondBinder = null;
        boolean flag = false;
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            switch (SafeParcelReader.getFieldId(header)) {
                case 1:
                    flag = SafeParcelReader.readBoolean(parcel, header);
                    break;
                case 2:
                    firstBinder = SafeParcelReader.readIBinder(parcel, header);
                    break;
                case 3:
                    secondBinder = SafeParcelReader.readIBinder(parcel, header);
                    break;
                // Unknown ids are skipped by length, so extra fields do not break reading.
                default:
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
            }
        }
        // Throws if the read position does not land exactly on the recorded end.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // The argument order must match the constructor: flag, then the field-2 binder, which gets
        // wrapped as nx, then the field-3 binder. Swapping them would wrap the wrong binder.
        return new MultiBinderParcel(flag, firstBinder, secondBinder);
    }

    public final Object[] newArray(int size) {
        return new MultiBinderParcel[size];
    }
}
