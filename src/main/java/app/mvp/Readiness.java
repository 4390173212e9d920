package app.mvp;

/**
 * Reports whether the implementor is ready.
 */
public interface Readiness {
    /**
     * @return true if ready, false otherwise
     */
    boolean isReady();
}
