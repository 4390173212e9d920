package app.signin;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

public final class ScopesResponse extends g4.a_2 implements d4.j_2 {
	public static final Parcelable.Creator<ScopesResponse> CREATOR = new ScopesResponseCreator();

	private final String email;
	private final List<String> scopes;

	public ScopesResponse(List<String> scopes, String email) {
		this.scopes = scopes;
		this.email = email;
	}

	@Override
	public final Status a() {
		// Only the email decides the status: non-null gives Status.k, null gives Status.o.
		if (email != null) {
			return Status.k;
		} else {
			return Status.o;
		}
	}

	@Override
	public final void writeToParcel(Parcel out, int flags) {
		int start = g4.c_2.a(out);
		// Field ids 1 for scopes and 2 for email must match ScopesResponseCreator.
		g4.c_2.o(out, 1, scopes, false);
		g4.c_2.m(out, 2, email, false);
		g4.c_2.b(out, start);
	}
}
