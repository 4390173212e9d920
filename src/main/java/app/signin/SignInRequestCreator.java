/*
 * Rebuilds a SignInRequest from a safe parcel, reading field headers until the object's end and
 * keeping field 1 as the id and field 2 as the zat options.
 */
package app.signin;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.zat;

public final class SignInRequestCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int objectEnd = SafeParcelReader.validateObjectHeader(parcel);
		// Defaults apply when a field is missing: a parcel with only field 2 yields requestId 0.
		int requestId = 0;
		zat options = null;
		while (parcel.dataPosition() < objectEnd) {
			int header = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(header)) {
				case 1:
					requestId = SafeParcelReader.readInt(parcel, header);
					break;
				case 2:
					options = SafeParcelReader.createParcelable(parcel, header, zat.CREATOR);
					break;
				default:
					// Any other field id goes to skipUnknownField instead of ending the read.
					SafeParcelReader.skipUnknownField(parcel, header);
			}
		}
		// Verifies the loop ended exactly at objectEnd before constructing the request.
		SafeParcelReader.ensureAtEnd(parcel, objectEnd);
		return new SignInRequest(requestId, options);
	}

	@Override
	public final Object[] newArray(int size) {
		return new SignInRequest[size];
	}
}
