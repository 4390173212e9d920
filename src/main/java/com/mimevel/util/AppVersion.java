/*
 * Reads the installed app's version code as a long through PackageInfoCompat, which works on
 * platform versions with and without long version codes.
 */
package com.mimevel.util;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

/**
 * The installed app's version code.
 */
public final class AppVersion {
    private AppVersion() {}

    public static long getVersionCode(Context context) {
        try {
            return PackageInfoCompat.getLongVersionCode(
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            // Its own package is always expected to be found, so the checked exception becomes an
            // unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
