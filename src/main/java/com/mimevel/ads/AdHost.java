/*
 * Two-method contract for showing or hiding ads and for handing over the view they use.
 */
package com.mimevel.ads;

import android.view.View;

public interface AdHost {
    void setAdVisible(boolean visible);

    void setAdView(View view);
}
