package task;

/**
 * Tells continuations that their work is no longer wanted. Once requested, cancellation stays
 * requested.
 */
public class CancellationToken {

    /**
     * Volatile, so a request made on one thread is seen by continuations on other threads.
     */
    private volatile boolean cancellationRequested;

    public boolean isCancellationRequested() {
        return cancellationRequested;
    }

    public void requestCancellation() {
        cancellationRequested = true;
    }
}
