/*
 * Parcelable request carrying an integer id and a zat options object, written by SafeParcelWriter
 * as fields 1 and 2 and rebuilt by SignInRequestCreator from those ids. Its constructor is
 * package-private, so requests are built inside app.signin, and SignInServiceClient sends them.
 */
package app.signin;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.zat;

public final class SignInRequest extends AbstractSafeParcelable {
	public static final Parcelable.Creator<SignInRequest> CREATOR = new SignInRequestCreator();

	final int requestId;
	final zat options;

	SignInRequest(int requestId, zat options) {
		this.requestId = requestId;
		this.options = options;
	}

	@Override
	public final void writeToParcel(Parcel out, int flags) {
		int start = SafeParcelWriter.beginObjectHeader(out);
		SafeParcelWriter.writeInt(out, 1, requestId);
		// With writeNull false a null options value is left out of the parcel, and the creator
		// then leaves it null.
		SafeParcelWriter.writeParcelable(out, 2, options, flags, false);
		SafeParcelWriter.finishObjectHeader(out, start);
	}
}
