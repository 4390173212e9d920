/*
 * Rebuilds a SignInResult from a safe parcel: validateObjectHeader gives the object's end offset,
 * the loop reads each field header up to it, and field ids 1, 2 and 3 fill the status code, the
 * ConnectionResult and the zav, with other ids skipped.
 */
package app.signin;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.ConnectionResult;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.zav;

public final class SignInResultCreator implements Parcelable.Creator {
	@Override
	public final Object createFromParcel(Parcel parcel) {
		// Holds the end offset of the object, not a field value; the loop and ensureAtEnd both
		// compare against it.
		int value = SafeParcelReader.validateObjectHeader(parcel);
		// A missing field keeps these defaults, so an object with no fields yields status 0 and
		// two null parts.
		int statusCode = 0;
		ConnectionResult connectionResult = null;
		zav authResult = null;
		while (parcel.dataPosition() < value) {
			int header = SafeParcelReader.readHeader(parcel);
			switch (SafeParcelReader.getFieldId(header)) {
				case 1:
					statusCode = SafeParcelReader.readInt(parcel, header);
					break;
				case 2:
					connectionResult = SafeParcelReader.createParcelable(parcel, header, ConnectionResult.CREATOR);
					break;
				case 3:
					authResult = SafeParcelReader.createParcelable(parcel, header, zav.CREATOR);
					break;
				default:
					// Any other field id goes to skipUnknownField instead of ending the read.
					SafeParcelReader.skipUnknownField(parcel, header);
			}
		}
		SafeParcelReader.ensureAtEnd(parcel, value);
		return new SignInResult(statusCode, connectionResult, authResult);
	}

	@Override
	public final Object[] newArray(int i) {
		return new SignInResult[i];
	}
}
