package calc.app;

/**
 * Immutable set of option, label and status strings, created only through the factory methods.
 */
final class ConsentConfig {

    private final String option;
    private final String label;
    private final String status;

    private ConsentConfig(String option, String label, String status) {
        this.option = option;
        this.label = label;
        this.status = status;
    }

    public static ConsentConfig defaultConfig() {
        return new ConsentConfig(StringTable.defaultOption,
                StringTable.defaultLabel,
                StringTable.defaultStatus);
    }

    public static ConsentConfig emptyConfig() {
        // All three values are null, so every getter returns null for this config.
        return new ConsentConfig(null, null, null);
    }

    public static ConsentConfig altConfig() {
        return new ConsentConfig(StringTable.altOption,
                StringTable.altLabel,
                StringTable.altStatus);
    }

    public static ConsentConfig thirdConfig() {
        return new ConsentConfig(StringTable.thirdOption,
                StringTable.thirdLabel,
                StringTable.thirdStatus);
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
