/*
 * Callback told only that a SKU's state changed, not its value.
 */
package com.mimevel.billing;

public interface SkuObserver {

    void onChanged();
}
