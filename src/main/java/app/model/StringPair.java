/*
 * Immutable key and value strings written to a Parcel in the safe-parcel format, with key as field
 * 1 and value as field 2. StringPairCreator is its Parcelable creator.
 */
package app.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class StringPair extends AbstractSafeParcelable {
    private final String key;
    private final String value;

    public StringPair(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public static final Parcelable.Creator<StringPair> CREATOR = new StringPairCreator();

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        // Both fields are written between beginObjectHeader and finishObjectHeader, which share
        // this id.
        int ___id = SafeParcelWriter.beginObjectHeader(out);
        SafeParcelWriter.writeString(out, 1, key, false);
        SafeParcelWriter.writeString(out, 2, value, false);
        SafeParcelWriter.finishObjectHeader(out, ___id);
    }
}
