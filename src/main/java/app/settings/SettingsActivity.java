package app.settings;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import java.util.Objects;

/**
 * Hosts one preference list at a time in the content view. The default list is created first;
 * a preference naming a fragment opens the list {@link #createFragment} makes for that name on
 * the back stack.
 */
public abstract class SettingsActivity extends AppCompatActivity
        implements PreferenceFragmentCompat.OnPreferenceStartFragmentCallback {

    private static final String TAG_INITIAL = "initial";

    protected abstract PreferenceFragmentCompat createDefaultFragment();

    /**
     * Returns null for a name it does not know.
     */
    protected abstract PreferenceFragmentCompat createFragment(String fragment);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After a recreate the fragment manager restores the lists itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, createDefaultFragment(), TAG_INITIAL)
                    .commit();
        }
    }

    @Override
    public boolean onPreferenceStartFragment(PreferenceFragmentCompat caller, Preference pref) {
        PreferenceFragmentCompat fragment = createFragment(pref.getFragment());
        if (fragment == null) {
            return false;
        }

        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment)
                .addToBackStack(null)
                .commit();
        return true;
    }

    /**
     * The default list, also while another list covers it.
     */
    protected BaseSettingsFragment findInitialFragment() {
        return (BaseSettingsFragment) getSupportFragmentManager().findFragmentByTag(TAG_INITIAL);
    }

    /**
     * The list currently showing.
     */
    protected Fragment getContainerFragment() {
        return getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /**
     * A preference list from an XML resource, whose title becomes the activity title while it
     * shows.
     */
    public abstract static class BaseSettingsFragment extends PreferenceFragmentCompat {

        private final int titleRes;
        private final int xmlRes;

        protected BaseSettingsFragment(int titleRes, int xmlRes) {
            this.titleRes = titleRes;
            this.xmlRes = xmlRes;
        }

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(xmlRes, rootKey);
        }

        @Override
        public void onResume() {
            super.onResume();
            requireActivity().setTitle(titleRes);
        }

        /**
         * Does nothing when no preference has the key.
         */
        protected void removePreference(String key) {
            Preference preference = findPreference(key);
            if (preference != null) {
                preference.getParent().removePreference(preference);
            }
        }

        /**
         * Throws when no preference has the key.
         */
        protected Preference findPreferenceChecked(String key) {
            return Objects.requireNonNull(findPreference(key), key);
        }
    }
}
