/*
 * Wraps GooglePlayServicesUtilLight status checks and turns a status code into an Intent or
 * PendingIntent that a caller can launch. Both PendingIntent methods go through
 * getErrorResolutionIntent, so a code it maps to null gives no PendingIntent either.
 * getServicesStatus checks against this library's own version code and puts 18 in place of the
 * result while an update may be in progress. getPlayServicesStatus returns the one-argument
 * library result unchanged. Only the shared instance is kept as state.
 */
package app.playservices;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import com.google.android.gms.common.GooglePlayServicesUtilLight;
import com.google.android.gms.common.internal.zzt;
import com.google.android.gms.common.util.DeviceProperties;
import com.google.android.gms.common.wrappers.Wrappers;

/**
 * Eager singleton that delegates status checks to GooglePlayServicesUtilLight and builds resolution intents for
 * status codes.
 */
public class ApiAvailability {
    public static final int playServicesVersionCode = GooglePlayServicesUtilLight.GOOGLE_PLAY_SERVICES_VERSION_CODE;
    private static final ApiAvailability instance = new ApiAvailability();

    public int getPlayServicesStatus(@RecentlyNonNull Context context) {
        return GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(context);
    }

    @RecentlyNullable
    public Intent getErrorResolutionIntent(Context context, int statusCode, String action) {
        // Codes 1 and 2 share one branch, code 3 has its own, and any other code returns null. On
        // a wearable the first branch returns zzt.zza() and builds no string. Otherwise, with V
        // the version code, action "a", package "p" and package version 7, the string is
        // "gcore_V-a-p-7". A null context with an empty action gives "gcore_V---".
        switch (statusCode) {
            case 1:  //fall-through
            case 2:
                if (context != null && DeviceProperties.isWearable(context)) {
                    return zzt.zza();
                }

                final StringBuilder uriBuilder = new StringBuilder();
                uriBuilder.append("gcore_").append(playServicesVersionCode).append("-");

                if (!TextUtils.isEmpty(action)) {
                    uriBuilder.append(action);
                }

                uriBuilder.append("-");

                if (context != null) {
                    uriBuilder.append(context.getPackageName());
                }

                uriBuilder.append("-");

                // If the package lookup fails, the version part stays empty and the string ends in
                // a dash.
                if (context != null) {
                    try {
                        final PackageInfo pInfo =
                            Wrappers.packageManager(context).getPackageInfo(
                                context.getPackageName(), 0);
                        uriBuilder.append(pInfo.versionCode);
                    } catch (PackageManager.NameNotFoundException nnfe) {
                        /* Do nothing */
                    }
                }

                return zzt.zzb(
                    "com.google.android.gms",
                    uriBuilder.toString());

            case 3:
                return zzt.zzc("com.google.android.gms");

            default:
                return null;
        }
    }

    @RecentlyNullable
    public PendingIntent getErrorPendingIntent(@RecentlyNonNull Context context, int errorCode, int requestCode) {
        return getErrorPendingIntentWithAction(context, errorCode, requestCode, null);
    }

    @RecentlyNullable
    public PendingIntent getErrorPendingIntentWithAction(@RecentlyNonNull Context context, int errorCode, int requestCode, String action) {
        final Intent resolution = getErrorResolutionIntent(context, errorCode, action);
        if (resolution != null) {
            // The resolution intent is wrapped as an activity PendingIntent, using the caller's
            // requestCode and a fixed flag value.
            return PendingIntent.getActivity(context, requestCode, resolution, 134217728);
        } else {
            return null;
        }
    }

    public String getErrorString(int statusCode) {
        return GooglePlayServicesUtilLight.getErrorString(statusCode);
    }

    public int getServicesStatus(@RecentlyNonNull Context context) {
        return checkApkAvailability(context, playServicesVersionCode);
    }

    /**
     * Checks against the given versionCode, not the library's own. When the library reports a
     * possible update for that result, 18 is returned in its place; otherwise the result passes
     * through.
     */
    public int checkApkAvailability(@RecentlyNonNull Context context, int versionCode) {
        final int local = GooglePlayServicesUtilLight.isGooglePlayServicesAvailable(context, versionCode);
        if (GooglePlayServicesUtilLight.isPlayServicesPossiblyUpdating(context, local)) {
            return 18;
        } else {
            return local;
        }
    }

    public boolean isUserRecoverableError(int status) {
        return GooglePlayServicesUtilLight.isUserRecoverableError(status);
    }

    /**
     * Package-private, so code outside this package reaches the object only through getInstance.
     */
    ApiAvailability() {
    }

    @RecentlyNonNull
    public static ApiAvailability getInstance() {
        return instance;
    }
}
