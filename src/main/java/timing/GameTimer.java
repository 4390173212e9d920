package timing;

/**
 * The game clock: elapsed play time in milliseconds, counting while running.
 */
public interface GameTimer {
    long getElapsed();

    void setElapsed(long elapsed);

    void setRunning(boolean running);

    void reset();
}
