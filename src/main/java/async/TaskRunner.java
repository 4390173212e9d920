/*
 * Submits each task to one shared thread pool, wraps its outcome in a TaskResult and posts
 * delivery to the main thread. A Future stays in running until delivered or cancelled; cancelAll
 * empties the set, so a later result is dropped.
 */
package async;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

/**
 * Runs tasks on a background thread and hands each result to its consumer on the main thread,
 * unless the task was cancelled first.
 */
public final class TaskRunner {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<Future<?>> running = ConcurrentHashMap.newKeySet();

    @SuppressWarnings("unchecked")
    public <T> Future<T> run(Callable<T> task, Consumer<TaskResult<T>> consumer) {
        // A one-element array lets the task's lambda reach its own Future, which exists only once
        // submit returns.
        Future<T>[] self = new Future[1];
        self[0] = EXECUTOR.submit(() -> {
            TaskResult<T> result;
            try {
                result = new TaskResult<>(task.call(), null);
            } catch (Exception e) {
                result = new TaskResult<>(null, e);
            }
            TaskResult<T> done = result;
            main.post(() -> {
                // remove succeeds at most once, so a result is delivered at most once, and never
                // after cancelAll cleared the set.
                if (running.remove(self[0]) && !self[0].isCancelled())
                    consumer.accept(done);
            });
            // Rethrowing makes the Future itself report the failure too.
            if (done.getError() != null)
                throw done.getError();
            return done.getValue();
        });
        running.add(self[0]);
        return self[0];
    }

    /**
     * Cancels every task not yet delivered.
     */
    public void cancelAll() {
        // cancel(false) lets running work finish; only its delivery is skipped.
        for (Future<?> f : running)
            f.cancel(false);
        running.clear();
    }
}
