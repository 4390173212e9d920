package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import app.connection.f0_2;

public final class SignInRequestCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int objectEnd = g4.b_2.u(parcel);
		// Defaults kept if a field is absent: requestId 0, options null.
		int requestId = 0;
		f0_2 options = null;
		// Fields are matched by id, so their order in the parcel does not matter.
		while (parcel.dataPosition() < objectEnd) {
			int header = g4.b_2.o(parcel);
			switch (g4.b_2.l(header)) {
				case 1:
					requestId = g4.b_2.q(parcel, header);
					break;
				case 2:
					options = g4.b_2.e(parcel, header, f0_2.CREATOR);
					break;
				default:
					// Any other field id goes to g4.b_2.t instead of ending the read.
					g4.b_2.t(parcel, header);
			}
		}
		g4.b_2.k(parcel, objectEnd);
		return new SignInRequest(requestId, options);
	}

	@Override
	public final Object[] newArray(int size) {
		return new SignInRequest[size];
	}
}
