/*
 * Publishes the free hint count as LiveData. The count is persisted in the "Rewards" prefs under
 * "FreeHints", with a default of 4, but while unlimited is true the published value is
 * Integer.MAX_VALUE. unlimited starts true. refreshValue recomputes the value after every store
 * and after setUnlimited, and publishes it only when it changed. awardHints, awardPeriodicHint and
 * consumeHint each read the stored count, change it and write it back. setValue is LiveData's
 * main-thread setter, so these methods must run on the main thread.
 */
package calc.app;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.lifecycle.LiveData;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public final class FreeHintsLiveData extends LiveData<Integer> {

    private static final Logger LOG = LoggerFactory.getLogger("FreeHintsLiveData");

    private static final long periodMillis = TimeUnit.HOURS.toMillis(6);

    private final SharedPreferences prefs;

    /**
     * Starts true, so the value stays MAX_VALUE until setUnlimited(false) is called.
     */
    private boolean unlimited = true;

    FreeHintsLiveData(Context context) {
        // The initial value keeps getHintCount from meeting null before refreshValue runs.
        super(Integer.MAX_VALUE);

        this.prefs = context.getSharedPreferences("Rewards", Context.MODE_PRIVATE);

        refreshValue();
    }

    private int getStoredHints() {
        return prefs.getInt("FreeHints", 4);
    }

    private void storeHints(int hintCount) {
        // MAX_VALUE is reserved to mean unlimited; a stored MAX_VALUE would make isUnlimited
        // report true for a limited count.
        if (hintCount == Integer.MAX_VALUE) throw new IllegalStateException();

        prefs.edit().putInt("FreeHints", hintCount).apply();
        refreshValue();
    }

    private void refreshValue() {
        int newValue = unlimited ? Integer.MAX_VALUE : getStoredHints();

        // Skips setValue when nothing changed, so observers are not notified for a store that
        // leaves the value the same.
        if (newValue == getHintCount()) return;

        setValue(newValue);
    }

    void awardHints(int count) {
        if (count < 0) throw new IllegalArgumentException();

        LOG.info("Awarding {} free hints.", count);
        int hintCount = getStoredHints();
        // Updates the stored count even while unlimited; the new count becomes visible once
        // setUnlimited(false) is called.
        storeHints(hintCount + count);
    }

    void awardPeriodicHint() {
        LOG.debug("awardPeriodicFreeHint()");
        long now = System.currentTimeMillis();
        long lastTimeAwarded = this.prefs.getLong("PeriodicFreeHintLastAwarded", 0L);
        // A zero timestamp means a hint was never awarded, so the first call awards at once.
        // Example with the 6-hour period: after an award at 10:00, a call at 15:59 does nothing
        // and a call at 16:00 passes.
        if (lastTimeAwarded == 0L || now - lastTimeAwarded >= periodMillis) {
            LOG.debug("Periodic free hint delay reached.");
            int count = getStoredHints();
            // Awards only when the count is 0 or 1, so this path never raises it above 2. The
            // timestamp still advances when no hint is given, which starts a new 6-hour wait.
            if (count < 2) {
                LOG.info("Awarding periodic free hint.");
                storeHints(count + 1);
            }
            prefs.edit().putLong("PeriodicFreeHintLastAwarded", now).apply();
        }
    }

    public void consumeHint() {
        // While unlimited, nothing is deducted and the stored count stays as it is.
        if (unlimited) return;
        LOG.info("Consuming free hint.");
        int count = getStoredHints();
        // A stored count of 0 is left alone, so it never goes negative.
        if (count > 0) {
            storeHints(count - 1);
        }
    }

    public Integer getHintCount() {
        Integer value = super.getValue();
        Objects.requireNonNull(value);
        return value;
    }

    public boolean hasHints() {
        return getHintCount() > 0;
    }

    public boolean isUnlimited() {
        // storeHints rejects MAX_VALUE, so only the unlimited path can produce this value.
        return getHintCount() == Integer.MAX_VALUE;
    }

    public void setUnlimited(boolean unlimited) {
        LOG.debug("setUnlimited(unlimited={})", unlimited);
        this.unlimited = unlimited;
        refreshValue();
    }
}
