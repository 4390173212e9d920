/*
 * Keeps the app-wide ad consent in private preferences and publishes it through one LiveData. A
 * single instance bound to the application context migrates any legacy Google Consent SDK status
 * at construction, then publishes the stored consent. Each accept or revoke stores the status, a
 * timestamp and a numbered log entry, then republishes the consent. updateNecessity asks the SDK
 * whether the request comes from the EEA or an unknown location, throttled and skipped once the
 * user has consented. LiveData.setValue requires the main thread, so each method that stores a
 * change must run there.
 */
package ads.consent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.core.content.pm.PackageInfoCompat;

import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;


import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class AdConsentManager {

    private static final Logger LOG = LoggerFactory.getLogger("AdConsentManager");

    /**
     * Created by the first getInstance call and reused by every later call.
     */
    private static AdConsentManager instance;

    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Copied, so later changes to the caller's list do not affect the equality check in
     * getInstance.
     */
    private final List<String> publisherIds;
    private final AdConsentLiveData liveData = new AdConsentLiveData();
    private final long appVersionCode;
    private boolean updateInProgress = false;
    /**
     * In memory only; -1 means no query has run since this instance was created.
     */
    private long lastUpdateTimeMillis = -1;

    private AdConsentManager(Context context, List<String> publisherIds) {
        LOG.debug("AdConsentManager()");

        this.context = context;
        this.publisherIds = new ArrayList<>(publisherIds);

        // prefs must be assigned before migration, and migration must run before updateLiveData so
        // the first published value already holds any migrated status.
        this.appVersionCode = getAppVersionCode();

        this.prefs = context.getSharedPreferences("AdConsentHelper", Context.MODE_PRIVATE);

        migrateLegacyStatus();

        updateLiveData();
    }

    private long getAppVersionCode() {
        PackageManager packageManager = context.getPackageManager();

        try {
            PackageInfo info = packageManager.getPackageInfo(context.getPackageName(), 0);
            // PackageInfoCompat gives one long version code on every Android version.
            return PackageInfoCompat.getLongVersionCode(info);
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package should be found, so this is wrapped as unchecked rather than
            // handled.
            throw new IllegalStateException(e);
        }
    }

    public static AdConsentManager getInstance(Context context, String publisherId) {
        return getInstance(context, Collections.singletonList(publisherId));
    }

    public static AdConsentManager getInstance(Context context, List<String> publisherIds) {
        if (instance == null) {
            // The application context is kept so that no activity is held by the singleton; the
            // context passed on later calls is ignored.
            instance = new AdConsentManager(context.getApplicationContext(), publisherIds);
        } else {
            // Later calls must pass an equal publisher list; a different one throws.
            if (!publisherIds.equals(instance.publisherIds))
                throw new IllegalStateException();
        }

        return instance;
    }

    private <E extends Enum<E>> E getEnumPref(String key, E defaultValue) {
        Class<E> clazz = defaultValue.getDeclaringClass();
        // A missing key yields the default's name; a stored name that matches no constant makes
        // Enum.valueOf throw IllegalArgumentException.
        return Enum.valueOf(clazz, prefs.getString(key, defaultValue.name()));
    }

    private AdConsentNecessity getStoredNecessity() {
        return getEnumPref("currentNecessity", AdConsentNecessity.UNKNOWN);
    }

    private AdConsentStatus getStoredStatus() {
        return getEnumPref("currentStatus", AdConsentStatus.UNKNOWN);
    }

    private AdConsent getStoredConsent() {
        return new AdConsent(getStoredNecessity(), getStoredStatus());
    }

    private AdConsentStatus toAdConsentStatus(ConsentStatus status) {
        switch (status) {
            case UNKNOWN:
                return AdConsentStatus.UNKNOWN;
            case NON_PERSONALIZED:
                return AdConsentStatus.NON_PERSONALIZED;
            case PERSONALIZED:
                return AdConsentStatus.PERSONALIZED;
            default:
                throw new IllegalStateException();
        }
    }

    private void migrateLegacyStatus() {
        LOG.debug("migrateStatusFromPreviousAppVersion()");

        long timestamp = prefs.getLong("consentUpdatedTimestamp", -1);
        // Only a legacy timestamp marks earlier consent data; -1 means there is nothing to
        // migrate.
        if (timestamp == -1) {
            return;
        }
        LOG.info("Legacy timestamp found; migrating consent status");
        LOG.debug("Timestamp: {}", Instant.ofEpochMilli(timestamp));

        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        ConsentStatus consentStatus = consentInformation.getConsentStatus();
        LOG.debug("Legacy consent status: {}", consentStatus);

        // Remove the status from the Google Consent SDK when consuming it
        consentInformation.setConsentStatus(ConsentStatus.UNKNOWN);

        SharedPreferences.Editor editor = prefs.edit();

        AdConsentStatus adConsentStatus = toAdConsentStatus(consentStatus);
        // An UNKNOWN legacy status writes nothing, so the stored status keeps its current value; a
        // known one keeps the original legacy timestamp and gets no log entry.
        if (adConsentStatus != AdConsentStatus.UNKNOWN) {
            LOG.debug("Saving status: {}", adConsentStatus);
            putStatus(editor, adConsentStatus, timestamp);
        }

        // Removing the marker makes the migration run at most once.
        editor.remove("consentUpdatedTimestamp");
        editor.apply();
    }

    private void appendLogEntry(SharedPreferences.Editor editor, AdConsentStatus status, long timestamp) {
        // Entries are numbered from 1; for example, with no stored count, the first call writes
        // log.status.1, log.timestamp.1 and log.appVersionCode.1 and sets the count to 1.
        int numEntries = prefs.getInt("log.numEntries", 0) + 1;
        String entryId = "." + numEntries;
        editor.putString("log.status" + entryId, String.valueOf(status));
        editor.putLong("log.timestamp" + entryId, timestamp);
        editor.putLong("log.appVersionCode" + entryId, appVersionCode);
        editor.putInt("log.numEntries", numEntries);
    }

    private void putStatus(SharedPreferences.Editor editor, AdConsentStatus status, long timestamp) {
        editor.putString("currentStatus", status.name());
        editor.putLong("currentStatusTimestamp", timestamp);
    }

    private void storeNecessity(AdConsentNecessity necessity) {
        AdConsentNecessity oldNecessity = getStoredNecessity();
        // Skipping an unchanged value avoids a redundant LiveData notification.
        if (oldNecessity == necessity)
            return;

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("currentNecessity", necessity.name());

        editor.apply();
        updateLiveData();
    }

    private void storeStatus(AdConsentStatus status) {
        AdConsentStatus oldStatus = getStoredStatus();
        // Only a real change gets a new timestamp and log entry.
        if (oldStatus == status)
            return;

        long timestamp = System.currentTimeMillis();

        SharedPreferences.Editor editor = prefs.edit();

        putStatus(editor, status, timestamp);
        appendLogEntry(editor, status, timestamp);

        // apply updates the in-memory preferences at once, so updateLiveData reads the new value
        // even before the disk write finishes.
        editor.apply();
        updateLiveData();
    }

    private void updateLiveData() {
        LOG.debug("updateLiveData()");

        AdConsent adConsent = getStoredConsent();
        // LiveData.setValue throws if it is called off the main thread.
        liveData.setConsent(adConsent);
    }

    public void acceptAds(boolean personalized) {
        LOG.debug("acceptAds(personalized={})", personalized);
        if (personalized) {
            storeStatus(AdConsentStatus.PERSONALIZED);
        } else {
            storeStatus(AdConsentStatus.NON_PERSONALIZED);
        }
    }

    public AdConsent getConsent() {
        return liveData.getConsent();
    }

    public AdConsentLiveData getLiveData() {
        return liveData;
    }

    /**
     * Sets the status to {@link AdConsentStatus#UNKNOWN}.
     */
    public void revokeConsent() {
        LOG.debug("revokeConsent()");
        storeStatus(AdConsentStatus.UNKNOWN);
    }

    /**
     * Asynchronously queries whether consent is required, unless the user has already consented
     * or a query is running or was started recently.
     */
    public void updateNecessity() {
        LOG.debug("updateNecessity()");

        if (updateInProgress) {
            LOG.info("Already updating necessity");
            return;
        }

        long currentTimeMillis = System.currentTimeMillis();
        // Throttles queries; for example, a last query at 1000 ms and a current time of 8000 ms
        // differ by 7000, which is under the interval, so the method returns; the > 0 check treats
        // -1 as never.
        if (lastUpdateTimeMillis > 0 && currentTimeMillis - lastUpdateTimeMillis < UPDATE_INTERVAL_MILLIS) {
            LOG.info("Necessity updated recently");
            return;
        }

        AdConsentStatus necessity = getStoredStatus();
        if (necessity == AdConsentStatus.PERSONALIZED || necessity == AdConsentStatus.NON_PERSONALIZED) {
            LOG.info("Consented to see ads; no need to update necessity");
            return;
        }

        this.updateInProgress = true;
        // Recorded at the start, so the interval also applies after a failed query.
        this.lastUpdateTimeMillis = currentTimeMillis;

        ConsentInformation consentInformation = ConsentInformation.getInstance(context);
        consentInformation.requestConsentInfoUpdate(publisherIds.toArray(new String[0]), new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                LOG.debug("onConsentInfoUpdated()");

                // Necessity comes from the SDK's location result, not from the consentStatus
                // argument.
                AdConsentNecessity necessity = currentNecessity();
                LOG.debug("Consent necessity: {}", necessity);

                updateInProgress = false;

                storeNecessity(necessity);
            }

            @Override
            public void onFailedToUpdateConsentInfo(String errorDescription) {
                LOG.debug("onFailedToUpdateConsentInfo(reason={})", errorDescription);

                // On failure the stored necessity stays unchanged, and a retry waits for the
                // interval.
                updateInProgress = false;
            }

            private AdConsentNecessity currentNecessity() {
                return consentInformation.isRequestLocationInEeaOrUnknown() ? AdConsentNecessity.REQUIRED : AdConsentNecessity.NOT_REQUIRED;
            }
        });
    }

    private static final AdConsentNecessity NO_NECESSITY = null;

    /**
     * Ten seconds between necessity queries.
     */
    private static final long UPDATE_INTERVAL_MILLIS = TimeUnit.SECONDS.toMillis(10);
}
