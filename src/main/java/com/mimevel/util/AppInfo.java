/*
 * Reads the installed app's version name from the package manager, turning the checked not-found
 * exception for its own package into an unchecked IllegalStateException.
 */
package com.mimevel.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInfo {
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package is always installed.
            throw new IllegalStateException(e);
        }
    }
}
