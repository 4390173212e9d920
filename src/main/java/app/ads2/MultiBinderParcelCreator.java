package app.ads2;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import g4.b_2;

public final class MultiBinderParcelCreator implements Parcelable.Creator {
    /**
     * Case numbers must match MultiBinderParcel.writeToParcel: 1 flag, 2 first binder, 3 second
     * binder. Missing fields default to false and null, and a repeated field keeps its last value.
     */
    public final Object createFromParcel(Parcel parcel) {
        int end = b_2.u(parcel);
        IBinder firstBinder = null;
        IBinder secondBinder = null;
        boolean flag = false;
        while (parcel.dataPosition() < end) {
            int header = b_2.o(parcel);
            switch (b_2.l(header)) {
                case 1:
                    flag = b_2.m(parcel, header);
                    break;
                case 2:
                    firstBinder = b_2.p(parcel, header);
                    break;
                case 3:
                    secondBinder = b_2.p(parcel, header);
                    break;
                default:
                    b_2.t(parcel, header);
                    break;
            }
        }
        b_2.k(parcel, end);
        // The first binder is passed raw; the constructor wraps it.
        return new MultiBinderParcel(flag, firstBinder, secondBinder);
    }

    public final Object[] newArray(int size) {
        return new MultiBinderParcel[size];
    }
}
