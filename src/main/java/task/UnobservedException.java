package task;

/**
 * The error of a faulted task that nothing observed.
 */
public class UnobservedException extends IllegalStateException {

    UnobservedException(Throwable cause) {
        // The task's error is kept as the cause, with its own stack trace.
        super(cause);
    }
}
