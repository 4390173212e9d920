/*
 * Rebuilds a ScopesResponse from a safe parcel by walking its field headers up to the object's
 * end, keeping field 1 as the scope list and field 2 as the email.
 */
package app.signin;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public final class ScopesResponseCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int objectEnd = SafeParcelReader.validateObjectHeader(parcel);
		// Fields absent from the parcel stay null, so a parcel with no field 2 produces a response
		// whose status is RESULT_CANCELED.
		ArrayList<String> scopes = null;
		String email = null;
		while (parcel.dataPosition() < objectEnd) {
			int header = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(header)) {
				case 1:
					scopes = SafeParcelReader.createStringList(parcel, header);
					break;
				case 2:
					email = SafeParcelReader.createString(parcel, header);
					break;
				// Any other field id goes to skipUnknownField instead of ending the read.
				default:
					SafeParcelReader.skipUnknownField(parcel, header);
			}
		}
		// Checks that the loop stopped exactly at objectEnd before the object is built.
		SafeParcelReader.ensureAtEnd(parcel, objectEnd);
		return new ScopesResponse(scopes, email);
	}

	@Override
	public final Object[] newArray(int i) {
		return new ScopesResponse[i];
	}
}
