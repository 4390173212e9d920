package app.ads2;

import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.internal.ads.q50;
import com.google.android.gms.internal.ads.r50;

import g4.a_2;
import g4.c_2;

/**
 * Parcelable carrying a flag as field 1 and an optional binder as field 2.
 */
public final class FlagBinderParcel extends a_2 {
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

    /**
     * Null when no binder was given. Otherwise the binder is wrapped again on each call.
     */
    public final r50 getBinderInterface() {
        IBinder binder = this.binder;
        return binder == null ? null : q50.W5(binder);
    }

    public final void writeToParcel(@RecentlyNonNull Parcel parcel, int flags) {
        int headerPosition = c_2.a(parcel);
        // Field numbers here must match the cases in FlagBinderParcelCreator.
        c_2.c(parcel, 1, this.getFlag());
        c_2.g(parcel, 2, this.binder, false);
        c_2.b(parcel, headerPosition);
    }
}
