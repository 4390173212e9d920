/*
 * Keeps elapsed time as a banked total, plus the uptime since startedAt while running; a startedAt
 * of -1 means stopped. setRunning starts or cancels a tick that reposts itself on the main looper,
 * reports the time and aims at the next whole second.
 */
package timing;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.function.LongConsumer;

/**
 * A game clock that hands the elapsed time to a callback on the main thread about once a second
 * while it runs.
 */
public final class CallbackTimer implements GameTimer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final LongConsumer onTick;
    private final Runnable tick = this::tick;
    private long elapsed;
    private long startedAt = -1;

    public CallbackTimer(LongConsumer onTick) {
        this.onTick = onTick;
    }

    @Override
    public long getElapsed() {
        // Example: 4000 ms banked and a start at uptime 10000 give 6500 at uptime 12500.
        return startedAt < 0 ? elapsed : elapsed + SystemClock.uptimeMillis() - startedAt;
    }

    @Override
    public void setElapsed(long elapsed) {
        this.elapsed = elapsed;
        // While running, the restart point moves to now so the new total does not also count time
        // already run.
        if (startedAt >= 0) {
            startedAt = SystemClock.uptimeMillis();
        }
    }

    @Override
    public void setRunning(boolean running) {
        if (running == (startedAt >= 0)) {
            return;
        }
        if (running) {
            startedAt = SystemClock.uptimeMillis();
            handler.postDelayed(tick, 1000);
        } else {
            elapsed = getElapsed();
            startedAt = -1;
            handler.removeCallbacks(tick);
        }
    }

    @Override
    public void reset() {
        setElapsed(0);
    }

    private void tick() {
        onTick.accept(getElapsed());
        // At 6500 ms the next tick comes 500 ms later, on the 7000 mark.
        handler.postDelayed(tick, 1000 - getElapsed() % 1000);
    }
}
