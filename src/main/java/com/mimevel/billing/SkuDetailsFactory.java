/*
 * Parses SKU details from JSON, turning a JSONException into an unchecked IllegalStateException.
 */
package com.mimevel.billing;

import com.android.billingclient.api.SkuDetails;

import org.json.JSONException;

class SkuDetailsFactory {
  public static SkuDetails createSkuDetails(String json) {
    try {
      return new SkuDetails(json);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
