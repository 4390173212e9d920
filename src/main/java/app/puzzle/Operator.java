package app.puzzle;

/**
 * The operation of a cage, with the symbol shown next to its value.
 */
public enum Operator {
    SUM("+"),
    DIFFERENCE("\u2212"),
    PRODUCT("\u00d7"),
    QUOTIENT("\u00f7"),
    UNRESTRICTED("");

    private final String symbol;

    Operator(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbol() {
        return symbol;
    }
}
