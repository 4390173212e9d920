package cancel;

/**
 * Thrown when a solver thread is interrupted.
 */
public class CancelledException extends RuntimeException {
}
