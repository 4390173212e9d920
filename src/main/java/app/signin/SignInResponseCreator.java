/*
 * Rebuilds a SignInResponse from a safe parcel by looping over field headers up to the object's
 * end: field 1 is the result code, field 2 the error code and field 3 the Intent, and other ids
 * are skipped.
 */
package app.signin;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class SignInResponseCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		int objectEnd = SafeParcelReader.validateObjectHeader(parcel);
		// Missing fields keep these defaults, which differ from the public no-arg constructor's
		// resultCode of 2.
		int resultCode = 0;
		Intent resolution = null;
		int errorCode = 0;
		while (parcel.dataPosition() < objectEnd) {
			int header = SafeParcelReader.readHeader(parcel);
			int field = SafeParcelReader.getFieldId(header);
			switch (field) {
				case 1:
					resultCode = SafeParcelReader.readInt(parcel, header);
					break;
				case 2:
					errorCode = SafeParcelReader.readInt(parcel, header);
					break;
				case 3:
					resolution = SafeParcelReader.createParcelable(parcel, header, Intent.CREATOR);
					break;
				default:
					SafeParcelReader.skipUnknownField(parcel, header);
			}
		}
		SafeParcelReader.ensureAtEnd(parcel, objectEnd);
		// Arguments follow the constructor order (resultCode, errorCode, resolution), not the
		// order of the local declarations.
		return new SignInResponse(resultCode, errorCode, resolution);
	}

	@Override
	public final Object[] newArray(int size) {
		return new SignInResponse[size];
	}
}
