package app.signin;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class SignInResponseCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int objectEnd = g4.b_2.u(parcel);
		// Absent fields keep 0, 0 and null, so resultCode comes out 0 here, not the public
		// constructor's 2.
		int resultCode = 0;
		Intent resolution = null;
		int errorCode = 0;
		while (parcel.dataPosition() < objectEnd) {
			int header = g4.b_2.o(parcel);
			int field = g4.b_2.l(header);
			switch (field) {
				case 1:
					resultCode = g4.b_2.q(parcel, header);
					break;
				case 2:
					errorCode = g4.b_2.q(parcel, header);
					break;
				case 3:
					resolution = g4.b_2.e(parcel, header, Intent.CREATOR);
					break;
				// Any other field id goes to g4.b_2.t, so the loop continues.
				default:
					g4.b_2.t(parcel, header);
			}
		}
		g4.b_2.k(parcel, objectEnd);
		return new SignInResponse(resultCode, errorCode, resolution);
	}

	@Override
	public final Object[] newArray(int size) {
		return new SignInResponse[size];
	}
}
