// Stand-in for com.google.ads.consent.ConsentInformation of the legacy Google Consent SDK (not
// served by any registry): the status is kept in this stand-in's own preferences, and "in the EEA
// or unknown" is decided on the device from its SIM or network country, else the locale's country
// (no country at all counts as unknown). No server is asked.
package com.google.ads.consent;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class ConsentInformation {
    /** EEA member countries and the United Kingdom. */
    private static final Set<String> EEA_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IS", "IE",
            "IT", "LV", "LI", "LT", "LU", "MT", "NL", "NO", "PL", "PT", "RO", "SK", "SI", "ES", "SE",
            "GB"));

    private static ConsentInformation instance;

    private final Context context;
    private final SharedPreferences prefs;
    private boolean inEeaOrUnknown = true;

    private ConsentInformation(Context context) {
        this.context = context;
        this.prefs = context.getSharedPreferences("mobileads_consent", Context.MODE_PRIVATE);
    }

    public static synchronized ConsentInformation getInstance(Context context) {
        if (instance == null) {
            instance = new ConsentInformation(context.getApplicationContext());
        }
        return instance;
    }

    public ConsentStatus getConsentStatus() {
        return ConsentStatus.valueOf(prefs.getString("consent_status", ConsentStatus.UNKNOWN.name()));
    }

    public void setConsentStatus(ConsentStatus status) {
        prefs.edit().putString("consent_status", status.name()).apply();
    }

    public void requestConsentInfoUpdate(String[] publisherIds, ConsentInfoUpdateListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        if (publisherIds == null || publisherIds.length == 0) {
            handler.post(() -> listener.onFailedToUpdateConsentInfo("No publisher ids"));
            return;
        }
        String country = deviceCountry();
        inEeaOrUnknown = country.isEmpty() || EEA_COUNTRIES.contains(country);
        ConsentStatus status = getConsentStatus();
        handler.post(() -> listener.onConsentInfoUpdated(status));
    }

    public boolean isRequestLocationInEeaOrUnknown() {
        return inEeaOrUnknown;
    }

    private String deviceCountry() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephony == null ? null : telephony.getSimCountryIso();
        if ((country == null || country.isEmpty()) && telephony != null) {
            country = telephony.getNetworkCountryIso();
        }
        if (country == null || country.isEmpty()) {
            country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        }
        return country == null ? "" : country.toUpperCase(Locale.ROOT);
    }
}
