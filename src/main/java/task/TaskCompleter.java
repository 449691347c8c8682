package task;

/**
 * Controls the completion of the {@link AsyncResult} it holds.
 */
public class TaskCompleter<TResult> {

    /**
     * Final: a completer controls exactly one task for its whole life.
     */
    private final AsyncResult<TResult> task;

    public TaskCompleter() {
        task = new AsyncResult<>();
    }

    /**
     * Hand this task to consumers; only the holder of the completer decides its outcome.
     */
    public AsyncResult<TResult> getTask() {
        return task;
    }

    /**
     * @return false if the task was already completed.
     */
    public boolean trySetCancelled() {
        return task.trySetCancelled();
    }

    public boolean trySetResult(TResult result) {
        // Returns what the task reports when the result is set.
        return task.trySetResult(result);
    }

    public boolean trySetError(Exception error) {
        return task.trySetError(error);
    }
}
