package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.connection.h0_2;

public final class SignInResultCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int value = g4.b_2.u(parcel);
		// Defaults kept if a field is absent: statusCode 0, both results null.
		int statusCode = 0;
		c4.b_2 connectionResult = null;
		h0_2 authResult = null;
		// value marks where this object's data ends; fields are matched by id, not order.
		while (parcel.dataPosition() < value) {
			int header = g4.b_2.o(parcel);
			switch (g4.b_2.l(header)) {
				case 1:
					statusCode = g4.b_2.q(parcel, header);
					break;
				case 2:
					connectionResult = g4.b_2.e(parcel, header, c4.b_2.CREATOR);
					break;
				case 3:
					authResult = g4.b_2.e(parcel, header, h0_2.CREATOR);
					break;
				default:
					// Any other field id goes to g4.b_2.t instead of ending the read.
					g4.b_2.t(parcel, header);
			}
		}
		g4.b_2.k(parcel, value);
		return new SignInResult(statusCode, connectionResult, authResult);
	}

	@Override
	public final Object[] newArray(int i) {
		return new SignInResult[i];
	}
}
