package task;

/**
 * A function to be called after a task completes.
 *
 * @param <TTaskResult>         The result type of the task the continuation follows.
 * @param <TContinuationResult> The result type of the continuation.
 */
public interface Continuation<TTaskResult, TContinuationResult> {
    /**
     * Declared to throw Exception so a continuation need not wrap checked exceptions itself.
     */
    TContinuationResult then(AsyncResult<TTaskResult> task) throws Exception;
}
