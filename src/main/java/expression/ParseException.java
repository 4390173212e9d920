package expression;

/**
 * Checked exception that ExpressionParser throws, with a message giving the token position where
 * parsing stopped.
 */
public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
