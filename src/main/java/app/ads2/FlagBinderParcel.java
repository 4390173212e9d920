/*
 * Holds a boolean and an optional binder and writes them as one safe-parcel object, with the
 * boolean under field id 1 and the binder under field id 2. FlagBinderParcelCreator reads the same
 * ids back through CREATOR.
 */
package app.ads2;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.internal.ads.q50;
import com.google.android.gms.internal.ads.r50;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class FlagBinderParcel extends AbstractSafeParcelable {
    @RecentlyNonNull
    public static final Parcelable.Creator<FlagBinderParcel> CREATOR = new FlagBinderParcelCreator();
    private final boolean flag;
    private final IBinder binder;

    FlagBinderParcel(boolean flag, IBinder binder) {
        this.flag = flag;
        this.binder = binder;
    }

    public boolean getFlag() {
        return this.flag;
    }

    public final r50 getBinderInterface() {
        IBinder binder = this.binder;
        // The raw binder is stored, and q50.W5 wraps it again on every call instead of caching the
        // result. A null binder gives null.
        return binder == null ? null : q50.W5(binder);
    }

    public final void writeToParcel(@RecentlyNonNull Parcel parcel, int flags) {
        int headerPosition = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeBoolean(parcel, 1, this.getFlag());
        // These field ids must match the cases in FlagBinderParcelCreator. With the last argument
        // false, a null binder writes no field, so the reader keeps its default of null.
        SafeParcelWriter.writeIBinder(parcel, 2, this.binder, false);
        SafeParcelWriter.finishObjectHeader(parcel, headerPosition);
    }
}
