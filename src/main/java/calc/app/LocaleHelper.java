/*
 * Chooses English or German from the device's locale list and returns a context whose
 * configuration uses that locale, falling back to English.
 */
package calc.app;

import android.content.Context;
import android.content.res.Configuration;

import androidx.core.os.ConfigurationCompat;

import java.util.Arrays;
import java.util.Locale;

class LocaleHelper {

    private static Locale resolveLocale(Context context) {
        // The order matters: tags[0], English, is the fallback below.
        String[] tags = {Locale.ENGLISH.toLanguageTag(), Locale.GERMAN.toLanguageTag()};
        Locale locale = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).getFirstMatch(tags);
        // Austrian German is mapped to plain German.
        if (locale != null && locale.toLanguageTag().equals("de-AT")) return Locale.GERMAN;
        // Example: a first match of fr-FR has language "fr", which is not in tags, so English is
        // returned; de-CH has language "de" and is returned as de-CH.
        if (locale == null || !Arrays.asList(tags).contains(locale.getLanguage())) return Locale.forLanguageTag(tags[0]);
        return locale;
    }

    public static Context applyLocale(Context context) {
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        Locale locale = resolveLocale(context);
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
