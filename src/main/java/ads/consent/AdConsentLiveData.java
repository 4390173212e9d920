/*
 * LiveData whose value only this package can set; getConsent throws if no value has been set yet.
 */
package ads.consent;

import androidx.lifecycle.LiveData;

import java.util.Objects;

public class AdConsentLiveData extends LiveData<AdConsent> {

    AdConsentLiveData() {
    }

    public AdConsent getConsent() {
        return Objects.requireNonNull(super.getValue());
    }

    void setConsent(AdConsent adConsent) {
        super.setValue(adConsent);
    }
}
