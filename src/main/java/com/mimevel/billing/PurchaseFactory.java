/*
 * Builds a billing Purchase from its JSON and signature, rethrowing malformed JSON as an unchecked
 * IllegalStateException.
 */
package com.mimevel.billing;

import com.android.billingclient.api.Purchase;

import org.json.JSONException;

class PurchaseFactory {
  public static Purchase createPurchase(String json, String signature) {
    try {
      return new Purchase(json, signature);
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }
}
