/*
 * Re-exposes ResetFilter's version code as a deprecated constant and forwards getRemoteResources
 * to ResetFilter.loadRemoteResources.
 */
package app.playservices;

import android.content.Context;
import android.content.res.Resources;

import androidx.annotation.RecentlyNonNull;

public final class LegacyServicesUtil extends ResetFilter {
    @Deprecated
    public static final int legacyVersionCode = ResetFilter.SERVICES_VERSION_CODE;

    @RecentlyNonNull
    public static Resources getRemoteResources(@RecentlyNonNull Context context) {
        return ResetFilter.loadRemoteResources(context);
    }
}
