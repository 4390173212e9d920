package calc.app;

import java.time.LocalDate;

public final class ReleaseDates {
    /**
     * Parsed once when the class loads, from an ISO-8601 string. The ad-free promotion runs until
     * this date.
     */
    public static final LocalDate adFreePromoEnd = LocalDate.parse("2021-10-01");
}
