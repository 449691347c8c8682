package task;

/**
 * Reports a faulted task's error to the unobserved error handler if the task is garbage-collected
 * before anything reads its error.
 */
class UnobservedErrorNotifier {

    /**
     * Not final: clear() sets it to null, after which finalize reports nothing.
     */
    private AsyncResult<?> task;

    UnobservedErrorNotifier(AsyncResult<?> task) {
        this.task = task;
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            // Read once into a local so a concurrent clear() cannot null it between the check and
            // the report.
            AsyncResult<?> faultedTask = this.task;
            AsyncResult.UnobservedErrorHandler handler = AsyncResult.getUnobservedHandler();
            if (faultedTask != null && handler != null) {
                // The report is skipped when no handler is registered.
                handler.onUnobservedError(faultedTask, new UnobservedException(faultedTask.getError()));
            }
        } finally {
            // Always chains to Object.finalize, even if the handler throws.
            super.finalize();
        }
    }

    /**
     * Called once the error has been observed: nothing is reported then.
     */
    public void clear() {
        task = null;
    }
}
