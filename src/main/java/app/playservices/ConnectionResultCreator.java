/*
 * Rebuilds a ConnectionResult from a safe-parcel Parcel. It reads tagged fields until the end
 * position returned by beginRead, then passes them to the constructor.
 */
package app.playservices;

import android.app.PendingIntent;
import android.os.Parcel;
import android.os.Parcelable;

import app.safeparcel.SafeParcelReader;

public final class ConnectionResultCreator implements Parcelable.Creator {
    @Override
    public final Object createFromParcel(Parcel parcel) {
        final int ec            = SafeParcelReader.beginRead(parcel);
        int arg1                = 0;
        String subaction        = null;
        int arg2                = 0;
        PendingIntent intent    = null;

        // Fields may arrive in any order. A repeated id keeps its last value, an unknown id is
        // skipped, and a missing one keeps its default of 0 or null.
        while (parcel.dataPosition() < ec) {
            final int fieldId = SafeParcelReader.readHeader(parcel);

            switch (SafeParcelReader.getFieldId(fieldId)) {
                case 1:  arg1        = SafeParcelReader.readInt(parcel, fieldId);
                         continue;
                case 2:  arg2        = SafeParcelReader.readInt(parcel, fieldId);
                         continue;
                case 3:  intent      = SafeParcelReader.readParcelable(
                    parcel, fieldId, PendingIntent.CREATOR);
                         continue;
                case 4:  subaction   = SafeParcelReader.readString(parcel, fieldId);
                         continue;
                default: SafeParcelReader.skipField(parcel, fieldId);
                         continue;
            }
        }

        SafeParcelReader.finishRead(parcel, ec);
        // Parcel field 2 goes into the second constructor argument and field 4 into the last, so
        // the arguments do not follow id order.
        return new ConnectionResult(arg1, arg2, intent, subaction);
    }

    @Override
    public final Object[] newArray(int n) {
        return new ConnectionResult[n];
    }
}
