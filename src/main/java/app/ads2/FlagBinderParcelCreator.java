package app.ads2;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import g4.b_2;

public final class FlagBinderParcelCreator implements Parcelable.Creator {
    /**
     * Fields missing from the parcel keep the defaults false and null. A repeated field number
     * keeps the last value read. Case numbers must match FlagBinderParcel.writeToParcel.
     */
    public final Object createFromParcel(Parcel parcel) {
        boolean flag = false;
        int end = b_2.u(parcel);
        IBinder binder = null;
        while (parcel.dataPosition() < end) {
            int header = b_2.o(parcel);
            switch (b_2.l(header)) {
                case 1:
                    flag = b_2.m(parcel, header);
                    break;
                case 2:
                    binder = b_2.p(parcel, header);
                    break;
                default:
                    b_2.t(parcel, header);
                    break;
            }
        }
        b_2.k(parcel, end);
        return new FlagBinderParcel(flag, binder);
    }

    /**
     * Returns the typed array that Parcelable.Creator requires.
     */
    public final Object[] newArray(int size) {
        return new FlagBinderParcel[size];
    }
}
