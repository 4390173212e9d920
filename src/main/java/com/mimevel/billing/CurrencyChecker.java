/*
 * Decides whether a SKU's price currency is one of a fixed set of three-letter ISO 4217 codes.
 */
package com.mimevel.billing;

import app.puzzle.ImmutableSets;

import com.android.billingclient.api.SkuDetails;

import java.util.Locale;
import java.util.Set;

final class CurrencyChecker {

  private static final Set<String> supportedCurrencies = ImmutableSets.unmodifiableSetOf(new String[]{
      "EUR", "BGN", "HRK", "CZK", "DKK", "HUF", "PLN", "RON", "SEK", "GBP", "KRW", "ALL", "NOK",
      "MAD", "NZD", "RUB", "TWD", "AUD", "INR", "RSD", "BYN", "SAR", "AED", "TRY", "BHD", "ZAR",
      "MYR", "SGD", "IDR", "CLP", "MXN", "BDT", "OMR", "KES", "USD", "CAD", "THB", "MDL", "UZS",
      "KHR", "GEL", "NGN"});

  static boolean isSupportedCurrency(SkuDetails skuDetails) {
    // Upper-casing with Locale.US makes the lookup independent of the device locale, so "eur" and
    // "EUR" both match the set entry "EUR".
    String currencyCode = skuDetails.getPriceCurrencyCode().toUpperCase(Locale.US);
    return supportedCurrencies.contains(currencyCode);
  }
}
