package async;

/**
 * The outcome of a background task: its value, or the exception it threw.
 */
public final class TaskResult<T> {
    private final T value;
    private final Exception error;

    TaskResult(T value, Exception error) {
        this.value = value;
        this.error = error;
    }

    /**
     * Throws when the task failed.
     */
    public T getValue() {
        if (error != null)
            throw new IllegalStateException(error);
        return value;
    }

    public Exception getError() {
        return error;
    }
}
