/*
 * Starts an ad query and exposes a response id. The static loadAd builds a dh0 from the context,
 * the ad format and the request's zza() value, then passes the callback to its b method; an
 * AdHelper instance wraps an oz and returns its a() value from getResponseId.
 */
package app.ads3;

import android.content.Context;

import androidx.annotation.RecentlyNonNull;

import com.google.android.gms.internal.ads.dh0;
import com.google.android.gms.internal.ads.oz;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;

public class AdHelper {
    public static void loadAd(@RecentlyNonNull Context context, @RecentlyNonNull AdFormat request, AdRequest adInfo, @RecentlyNonNull QueryInfoGenerationCallback listener) {
        // A null AdRequest is allowed: null goes to dh0 instead of calling zza.
        var ad = new dh0(context, request, (adInfo == null) ? null : adInfo.zza());
        ad.b(listener);
    }

    private final oz delegate;

    public AdHelper(oz delegate) {
        this.delegate = delegate;
    }

    @RecentlyNonNull
    public String getResponseId() {
        return delegate.a();
    }
}
