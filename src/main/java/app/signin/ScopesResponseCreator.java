package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class ScopesResponseCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int objectEnd = g4.b_2.u(parcel);
		// Fields missing from the parcel stay null, so a reply without field 2 yields Status.o
		// from a().
		ArrayList<String> scopes = null;
		String email = null;
		while (parcel.dataPosition() < objectEnd) {
			int header = g4.b_2.o(parcel);
			switch (g4.b_2.l(header)) {
				case 1:
					scopes = g4.b_2.h(parcel, header);
					break;
				case 2:
					email = g4.b_2.f(parcel, header);
					break;
				// Any other field id goes to g4.b_2.t instead of ending the read.
				default:
					g4.b_2.t(parcel, header);
			}
		}
		g4.b_2.k(parcel, objectEnd);
		return new ScopesResponse(scopes, email);
	}

	@Override
	public final Object[] newArray(int i) {
		return new ScopesResponse[i];
	}
}
