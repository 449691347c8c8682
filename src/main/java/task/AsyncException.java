package task;

/**
 * Wraps the exception an executor threw while accepting a continuation.
 */
public class AsyncException extends RuntimeException {

    /**
     * The executor's exception becomes the cause, so callers can unwrap it.
     */
    public AsyncException(Exception e) {
        super(e);
    }
}
