/*
 * Describes a named feature whose version is a long, with a legacy int used when the long is -1.
 * getVersion resolves the two. equals, hashCode, toString and the parcel's version field all use
 * the resolved value, so two features match on name and resolved version alone.
 */
package app.playservices;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.Objects.ToStringHelper;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class Feature extends AbstractSafeParcelable {
    private final String name;
    private final long version;

    @Deprecated
    private final int legacyVersion;

    public Feature(@RecentlyNonNull String feat, int legacyVersion, long version) {
        this.name = feat;
        this.legacyVersion = legacyVersion;
        this.version = version;
    }

    public Feature(@RecentlyNonNull String feat, long version) {
        this.name = feat;
        this.version = version;
        // Sets legacyVersion to -1, so Feature("x", -1L) reports version -1.
        this.legacyVersion = -1;
    }

    @Override
    public final boolean equals(Object other) {
        // Two null names count as equal. Feature("a", 5, -1L) equals Feature("a", 5L) because only
        // resolved versions are compared.
        if (!(other instanceof Feature)) {
            return false;
        } else {
            final Feature that = (Feature)other;
            return (((getName() != null && getName().equals(that.getName())) ||
                (getName() == null && that.getName() == null)) &&
                getVersion() == that.getVersion());
        }
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(getName(), getVersion());
    }

    @RecentlyNonNull
    public String getName() {
        return this.name;
    }

    public long getVersion() {
        // For example, Feature("x", 5, -1L) gives 5 and Feature("x", 5, 9L) gives 9.
        return (this.version == -1L)? this.legacyVersion : this.version;
    }

    @Override
    @RecentlyNonNull
    public final String toString() {
        final ToStringHelper helper = Objects.toStringHelper(this);
        helper.add("name", getName());
        helper.add("version", Long.valueOf(getVersion()));
        return helper.toString();
    }

    @Override
    public final void writeToParcel(@RecentlyNonNull Parcel parcel, int arg) {
        final int target = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, getName(), false);
        // Field 2 carries the raw legacy value and field 3 the resolved version, so field 3 is -1
        // only when both inputs are -1.
        SafeParcelWriter.writeInt(parcel, 2, this.legacyVersion);
        SafeParcelWriter.writeLong(parcel, 3, getVersion());
        SafeParcelWriter.finishObjectHeader(parcel, target);
    }

    @RecentlyNonNull
    public static final Parcelable.Creator<Feature> CREATOR = new FeatureCreator();
}
