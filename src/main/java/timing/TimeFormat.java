package timing;

import java.util.Locale;

/**
 * Play time as "m:ss", or "h:mm:ss" from an hour on.
 */
public final class TimeFormat {
    private TimeFormat() {
    }

    public static String format(long millis) {
        final long seconds = millis / 1000;
        final long hours = seconds / 3600;
        return hours > 0
                ? String.format(Locale.ROOT, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60)
                : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }
}
