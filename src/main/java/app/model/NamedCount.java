/*
 * Immutable name and count pair that writes itself to a Parcel in the safe-parcel format, with
 * name as field 1 and count as field 2. NamedCountCreator is its Parcelable creator.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class NamedCount extends AbstractSafeParcelable {
    private final String name;
    private final int count;

    public NamedCount(String name, int count) {
        this.name = name;
        this.count = count;
    }

    public static final Parcelable.Creator<NamedCount> CREATOR = new NamedCountCreator();

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // The id from beginObjectHeader must be handed to finishObjectHeader after all fields are
        // written.
        int ___id = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeString(out, 1, name, false);
        SafeParcelWriter.writeInt(out, 2, count);
        SafeParcelWriter.finishObjectHeader(out, ___id);
    }

    public final int getCount() {
        return count;
    }

    public final String getName() {
        return name;
    }
}
