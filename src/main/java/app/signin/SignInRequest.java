package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.connection.f0_2;

public final class SignInRequest extends g4.a_2 {
	public static final Parcelable.Creator<SignInRequest> CREATOR = new SignInRequestCreator();

	/**
	 * Written as field ids 1 and 2; these must match SignInRequestCreator.
	 */
	final int requestId;
	final f0_2 options;

	/**
	 * options may be null; it is written with the same call either way.
	 */
	SignInRequest(int requestId, f0_2 options) {
		this.requestId = requestId;
		this.options = options;
	}

	@Override
	public final void writeToParcel(Parcel out, int flags) {
		int start = g4.c_2.a(out);
		g4.c_2.h(out, 1, requestId);
		g4.c_2.l(out, 2, options, flags, false);
		g4.c_2.b(out, start);
	}
}
