// Stand-in for com.google.android.gms.ads.query.QueryInfoGenerationCallback of the Google Mobile Ads
// SDK (not served by any registry): a type only.
package com.google.android.gms.ads.query;

public abstract class QueryInfoGenerationCallback {
}
