/*
 * Carries a result bundle together with its Location across parcels: writeToParcel writes the
 * location, converted by ParcelUtil, followed by the bundle, and CREATOR reads them back in that
 * same order.
 */
package app.mvp;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.navigation.ParcelUtil;

/**
 * Result bundle together with the location it belongs to.
 */
public final class ResultInfo implements Parcelable {

  private final Location location;
  private final Bundle result;

  ResultInfo(Location location, Bundle result) {
    this.location = location;
    this.result = result;
  }

  @Override
  public String toString() {
    return "ResultInfo{" +
        "location=" + location +
        ", result=" + result +
        '}';
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    // Field order here must match createFromParcel, which reads the location first and the bundle
    // second.
    dest.writeParcelable(ParcelUtil.toParcelable(location), 0);
    dest.writeBundle(result);
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public static final Creator<ResultInfo> CREATOR =
      new ClassLoaderCreator<ResultInfo>() {
        @Override
        public ResultInfo createFromParcel(Parcel source) {
          return this.createFromParcel(source, null);
        }

        @Override
        public ResultInfo createFromParcel(Parcel source, ClassLoader loader) {

          // Parcel reads need a class loader; falling back to this class's loader lets the
          // single-argument variant work.
          if (loader == null) {
            loader = ResultInfo.class.getClassLoader();
          }

          Location location = ParcelUtil.fromParcelable(source.readParcelable(loader));
          Bundle result = source.readBundle(loader);

          return new ResultInfo(location, result);
        }

        @Override
        public ResultInfo[] newArray(int size) {
          return new ResultInfo[size];
        }
      };
}
