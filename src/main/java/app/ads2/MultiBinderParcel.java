/*
 * Holds a boolean and two optional binders as a safe-parcel object: field 1 is the flag, field 2
 * the first binder and field 3 the second. MultiBinderParcelCreator reads them back in that id
 * layout. The first binder is converted once, at construction, to an nx through mx.W5. The second
 * stays raw and is wrapped with q50.W5 on each getBinderInterface call.
 */
package app.ads2;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.internal.ads.mx;
import com.google.android.gms.internal.ads.nx;
import com.google.android.gms.internal.ads.q50;
import com.google.android.gms.internal.ads.r50;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

@Deprecated
public final class MultiBinderParcel extends AbstractSafeParcelable {
    @RecentlyNonNull
    public static final Parcelable.Creator<MultiBinderParcel> CREATOR = new MultiBinderParcelCreator();
    private final boolean flag;
    private final nx interfaceBinder;
    private final IBinder binder;

    MultiBinderParcel(boolean flag, IBinder iBinder1, IBinder iBinder2) {
        this.flag = flag;
        // A null first binder leaves interfaceBinder null, and getInterfaceBinder then returns
        // null.
        this.interfaceBinder = iBinder1 != null ? mx.W5(iBinder1) : null;
        this.binder = iBinder2;
    }

    public final nx getInterfaceBinder() {
        return this.interfaceBinder;
    }

    public final r50 getBinderInterface() {
        IBinder binder = this.binder;
        return binder == null ? null : q50.W5(binder);
    }

    public final boolean getFlag() {
        return this.flag;
    }

    public final void writeToParcel(@RecentlyNonNull Parcel parcel, int flags) {
        int headerPosition = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeBoolean(parcel, 1, this.getFlag());
        nx binderInterface = this.interfaceBinder;
        // The stored nx is turned back into a binder with asBinder for writing. When it is null,
        // field 2 is left out entirely.
        SafeParcelWriter.writeIBinder(parcel, 2, binderInterface == null ? null : binderInterface.asBinder(), false);
        SafeParcelWriter.writeIBinder(parcel, 3, this.binder, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerPosition);
    }
}
