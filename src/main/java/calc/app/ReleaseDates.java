package calc.app;

import java.time.LocalDate;

public final class ReleaseDates {
    /**
     * Parsed once when the class loads, from an ISO-8601 string.
     */
    public static final LocalDate releaseDate = LocalDate.parse("2021-10-01");
}
