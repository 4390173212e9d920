package com.mimevel.util;

import java.util.Calendar;

public class YearRangeFormatter {
    /**
     * "2019–2022" from the start year to the year of the reference time, or the single year when
     * they are the same.
     */
    public static String formatYearRange(int startYear, long referenceMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(referenceMillis);
        int endYear = calendar.get(Calendar.YEAR);
        return endYear == startYear ? Integer.toString(startYear) : startYear + "\u2013" + endYear;
    }
}
