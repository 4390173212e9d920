/*
 * An immutable triple of option, label and status strings. The factories fill it from StringTable
 * fields, or with nulls in emptyConfig, and the getters return the values unchanged.
 */
package calc.app;

final class ConsentConfig {

    private final String option;
    private final String label;
    private final String status;

    private ConsentConfig(String option, String label, String status) {
        this.option = option;
        this.label = label;
        this.status = status;
    }

    /**
     * Uses StringTable values 1 to 3; altConfig takes 4 to 6 and thirdConfig takes 7 to 9.
     */
    public static ConsentConfig defaultConfig() {
        return new ConsentConfig(StringTable.decodedText1,
                StringTable.decodedText2,
                StringTable.decodedText3);
    }

    /**
     * All three getters return null on this instance, so callers must handle null.
     */
    public static ConsentConfig emptyConfig() {
        return new ConsentConfig(null, null, null);
    }

    public static ConsentConfig altConfig() {
        return new ConsentConfig(StringTable.decodedText4,
                StringTable.decodedText5,
                StringTable.decodedText6);
    }

    public static ConsentConfig thirdConfig() {
        return new ConsentConfig(StringTable.decodedText7,
                StringTable.decodedText8,
                StringTable.decodedText9);
    }

    public String getOption() {
        return option;
    }

    public String getLabel() {
        return label;
    }

    public String getStatus() {
        return status;
    }
}
