/*
 * Parcelable result holding a list of scope names and an email, written through SafeParcelWriter
 * as field 1 (scopes) and field 2 (email). ScopesResponseCreator reads those same ids back, and
 * SignInCallbacksStub handles transaction 9 with its CREATOR. Its status depends only on whether
 * an email is present.
 */
package app.signin;

import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.api.Result;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Status;

import java.util.List;

public final class ScopesResponse extends AbstractSafeParcelable implements Result {
	public static final Parcelable.Creator<ScopesResponse> CREATOR = new ScopesResponseCreator();

	private final String email;
	private final List<String> scopes;

	public ScopesResponse(List<String> scopes, String email) {
		this.scopes = scopes;
		this.email = email;
	}

	@Override
	public final Status getStatus() {
		// Null email gives RESULT_CANCELED and any other value RESULT_SUCCESS; scopes are not
		// checked.
		if (email != null) {
			return Status.RESULT_SUCCESS;
		} else {
			return Status.RESULT_CANCELED;
		}
	}

	@Override
	public final void writeToParcel(Parcel out, int flags) {
		int start = SafeParcelWriter.beginObjectHeader(out);
		SafeParcelWriter.writeStringList(out, 1, scopes, false);
		SafeParcelWriter.writeString(out, 2, email, false);
		SafeParcelWriter.finishObjectHeader(out, start);
	}
}
