package task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

/**
 * Represents an asynchronous operation.
 *
 * @param <TResult> The type of the result of the task.
 */
public class AsyncResult<TResult> {

    /**
     * An {@code UnobservedErrorHandler} can be attached to {@link AsyncResult} to be notified when a task
     * with an error is garbage-collected without the error ever having been observed by
     * using the {@link #getError()} method.
     */
    public interface UnobservedErrorHandler {
        /**
         * Method that is called when an error is unobserved.
         *
         * @param task      The unobserved task.
         * @param exception The unobserved exception.
         */
        public void onUnobservedError(AsyncResult<?> task, UnobservedException exception);
    }

    /**
     * If this is null when a task faults, that task never creates an UnobservedErrorNotifier.
     */
    private static volatile UnobservedErrorHandler unobservedHandler = null;

    /**
     * Returns the {@link UnobservedErrorHandler} that is called when an error is unobserved.
     */
    public static UnobservedErrorHandler getUnobservedHandler() {
        return unobservedHandler;
    }

    public final static ExecutorService backgroundExecutor = BackgroundExecutors.create();
    private final static Executor immediateExecutor = BackgroundExecutors.immediate();
    public final static Executor uiExecutor = UiExecutors.mainThread();

    /**
     * Every field below is read and written only while holding this lock, including from
     * continuations.
     */
    private final Object lock = new Object();

    /**
     * Once true it is never reset, so completed tasks can be shared as the static instances below
     * are.
     */
    private boolean completed;

    private boolean cancelled;
    private TResult result;
    private Exception error;
    /**
     * trySetError resets this to false and checks it again after running continuations. A
     * continuation that reads the error therefore stops the notifier from being created.
     */
    private boolean errorObserved;

    private UnobservedErrorNotifier unobservedErrorNotifier;

    /**
     * Non-null only until completion; notifyContinuations sets it to null. Callers must check
     * isCompleted under the same lock before adding.
     */
    private List<Continuation<TResult, Void>> continuations = new ArrayList<>();

    /**
     * Creates a new unresolved Task.
     */
    AsyncResult() {
    }

    /**
     * Used only to build the shared, already-completed static instances.
     */
    private AsyncResult(TResult result) {
        trySetResult(result);
    }

    /**
     * true gives a cancelled task; false gives a task completed with a null result.
     */
    private AsyncResult(boolean cancelled) {
        if (cancelled) {
            trySetCancelled();
        } else {
            trySetResult(null);
        }
    }

    public static <TResult> AsyncResult<TResult> forError(Exception error) {
        TaskCompleter<TResult> completer = new TaskCompleter<>();
        completer.trySetError(error);
        return completer.getTask();
    }

    /**
     * null and Boolean values return shared completed instances, so no allocation happens. Any
     * other value gets a fresh task.
     */
    public static <TResult> AsyncResult<TResult> forResult(TResult value) {
        if (value == null) {
            // The unchecked cast holds because the shared task's result is null, which fits any
            // TResult.
            @SuppressWarnings("unchecked") AsyncResult<TResult> t = (AsyncResult<TResult>) nullResult;
            return t;
        }
        if (value instanceof Boolean) {
            //noinspection unchecked
            return ((Boolean) value) ? (AsyncResult<TResult>) trueResult : (AsyncResult<TResult>) falseResult;
        }
        TaskCompleter<TResult> tcs = new TaskCompleter<>();
        tcs.trySetResult(value);
        return tcs.getTask();
    }

    /**
     * These are shared between all callers; this holds because a completed task's state never
     * changes.
     */
    private static AsyncResult<?> nullResult = new AsyncResult<>(null);
    private static AsyncResult<Boolean> trueResult = new AsyncResult<>(Boolean.valueOf(true));
    private static AsyncResult<Boolean> falseResult = new AsyncResult<>(Boolean.valueOf(false));
    private static AsyncResult<?> cancelledTask = new AsyncResult<>(true);

    /**
     * Creates a {@link AsyncResult.Completer} that controls a new AsyncResult which can be
     * completed through it.
     */
    public static <TResult> AsyncResult<TResult>.Completer create() {
        // Completer is an inner class, so it is bound to this new task.
        AsyncResult<TResult> task = new AsyncResult<>();
        return task.new Completer();
    }

    /**
     * Helper method for composing Task results together. Will complete the given task when the
     * continuation has run.
     */
    private static <TContinuationResult, TResult> void completeContinuation(final TaskCompleter<TContinuationResult> completer,
                                                                           final Continuation<TResult, TContinuationResult> continuation,
                                                                           final AsyncResult<TResult> task,
                                                                           Executor executor,
                                                                           final CancellationToken ct) {
        // If execute throws, for example by rejecting the task, the returned task faults with the
        // wrapped exception instead of never completing.
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The token is checked when the runnable runs, not when it is scheduled. A
                    // cancel requested in between still cancels.
                    if (ct != null && ct.isCancellationRequested()) {
                        completer.trySetCancelled();
                        return;
                    }

                    try {
                        TContinuationResult result = continuation.then(task);
                        completer.trySetResult(result);
                    } catch (CancellationException e) {
                        completer.trySetCancelled();
                    } catch (Exception e) {
                        completer.trySetError(e);
                    }
                }
            });
        } catch (Exception e) {
            completer.trySetError(new AsyncException(e));
        }
    }

    /**
     * Helper method for composing Task results together. Will complete the given task when the
     * task returned by the continuation has completed.
     */
    private static <TContinuationResult, TResult> void completeTaskContinuation(final TaskCompleter<TContinuationResult> completer,
                                                                               final Continuation<TResult, AsyncResult<TContinuationResult>> continuation,
                                                                               final AsyncResult<TResult> task,
                                                                               Executor executor,
                                                                               final CancellationToken ct) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    if (ct != null && ct.isCancellationRequested()) {
                        completer.trySetCancelled();
                        return;
                    }

                    try {
                        AsyncResult<TContinuationResult> result = continuation.then(task);
                        // A continuation returning a null task is treated as success with a null
                        // result.
                        if (result == null) {
                            completer.trySetResult(null);
                        } else {
                            result.continueWith(new Continuation<TContinuationResult, Void>() {
                                @Override
                                public Void then(AsyncResult<TContinuationResult> task) {
                                    // The token is checked again after the inner task finishes, so
                                    // a late cancel overrides the inner outcome.
                                    if (ct != null && ct.isCancellationRequested()) {
                                        completer.trySetCancelled();
                                        return null;
                                    }

                                    if (task.isCancelled()) {
                                        completer.trySetCancelled();
                                    } else if (task.isFaulted()) {
                                        // getError marks the inner task's error as observed before
                                        // it is forwarded.
                                        completer.trySetError(task.getError());
                                    } else {
                                        completer.trySetResult(task.getResult());
                                    }
                                    return null;
                                }
                            });
                        }
                    } catch (CancellationException e) {
                        completer.trySetCancelled();
                    } catch (Exception e) {
                        completer.trySetError(e);
                    }
                }
            });
        } catch (Exception e) {
            completer.trySetError(new AsyncException(e));
        }
    }

    /**
     * Creates a task that is already completed and has been cancelled.
     *
     * @param <TResult> The type of the result value for the task.
     * @return The cancelled task.
     */
    public static <TResult> AsyncResult<TResult> cancellation() {
        @SuppressWarnings("unchecked") AsyncResult<TResult> t = (AsyncResult<TResult>) cancelledTask;
        return t;
    }

    /**
     * Runs the pending continuations of this AsyncResult and clears them.
     */
    private void notifyContinuations() {
        // Continuations run on the completing thread while it holds this lock. With the immediate
        // executor, user code runs under the lock. A checked exception is rethrown unchecked to
        // the trySet caller.
        synchronized (lock) {
            for (Continuation<TResult, Void> continuation : continuations) {
                try {
                    continuation.then(this);
                } catch (RuntimeException e) {
                    throw e;
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            // The null marks the list as consumed.
            continuations = null;
        }
    }

    /**
     * Adds a synchronous continuation to this Task.
     * <p>
     * The continuation runs on the immediate executor without a cancellation token.
     * <p>
     * Continuations, added through this method, are guaranteed to be called in the order they were added.
     *
     * @param continuation The synchronous continuation to be scheduled.
     * @return A Task that will be resolved after the continuation has been executed.
     */
    public <TContinuationResult> AsyncResult<TContinuationResult> continueWith(final Continuation<TResult, TContinuationResult> continuation) {
        // The immediate executor runs the continuation on the thread that completes this task. If
        // the task is already complete, it runs on the caller's thread.
        return continueWith(continuation, immediateExecutor, null);
    }

    /**
     * Adds a async continuation to this AsyncResult.
     * <p>
     * The continuation will be scheduled to run in a specific executor.
     *
     * @param continuation The continuation to be scheduled.
     * @return A AsyncResult that will be resolved after the continuation has been executed.
     */
    public <TContinuationResult> AsyncResult<TContinuationResult> continueWithTask(final Continuation<TResult, AsyncResult<TContinuationResult>> continuation, final Executor executor) {
        // No cancellation token is passed on this path.
        return continueWithTask(continuation, executor, null);
    }

    /**
     * Adds a synchronous continuation to this AsyncResult.
     * <p>
     * The continuation will be scheduled to run in a specific executor with the given
     * cancellation token.
     * <p>
     * Continuations, added through this method, are guaranteed to be called in the order they were added.
     *
     * @param continuation The synchronous continuation to be scheduled.
     * @param executor     The executor that runs the continuation
     * @param ct           The cancellation token that both cancels the continuation from running and propagates
     *                     forward from the input parameter for the {@link Continuation#then(AsyncResult)}.
     * @return A AsyncResult that will be resolved after the continuation has been executed.
     */
    public <TContinuationResult> AsyncResult<TContinuationResult> continueWith(final Continuation<TResult, TContinuationResult> continuation, final Executor executor, final CancellationToken ct) {
        // The completed check and the add share one lock, so a continuation is neither missed nor
        // run twice. The already-completed case runs outside the lock.
        boolean completed;
        final TaskCompleter<TContinuationResult> completer = new TaskCompleter<>();
        synchronized (lock) {
            completed = this.isCompleted();
            if (!completed) {
                continuations.add(new Continuation<TResult, Void>() {
                    @Override
                    public Void then(AsyncResult<TResult> task) {
                        completeContinuation(completer, continuation, task, executor, ct);
                        return null;
                    }
                });
            }
        }

        if (completed) {
            completeContinuation(completer, continuation, this, executor, ct);
        }
        return completer.getTask();
    }

    /**
     * Adds a success continuation to this Task.
     * <p>
     * The continuation runs on the immediate executor without a cancellation token.
     *
     * @param continuation The continuation to be scheduled.
     * @return A Task that will be resolved after the continuation has been executed.
     */
    public <TContinuationResult> AsyncResult<TContinuationResult> onSuccess(final Continuation<TResult, TContinuationResult> continuation) {
        return onSuccess(continuation, immediateExecutor, null);
    }

    /**
     * Adds a continuation that returns an AsyncResult, run with the given executor and
     * cancellation token.
     */
    public <TContinuationResult> AsyncResult<TContinuationResult> continueWithTask(final Continuation<TResult, AsyncResult<TContinuationResult>> continuation, final Executor executor, final CancellationToken ct) {
        boolean completed;
        final TaskCompleter<TContinuationResult> completer = new TaskCompleter<>();
        synchronized (lock) {
            completed = this.isCompleted();
            if (!completed) {
                continuations.add(new Continuation<TResult, Void>() {
                    @Override
                    public Void then(AsyncResult<TResult> task) {
                        completeTaskContinuation(completer, continuation, task, executor, ct);
                        return null;
                    }
                });
            }
        }

        if (completed) {
            completeTaskContinuation(completer, continuation, this, executor, ct);
        }
        return completer.getTask();
    }

    /**
     * Adds a continuation that returns an AsyncResult, run only when this task succeeds. A fault or
     * cancellation passes straight through to the returned task.
     */
    public <TContinuationResult> AsyncResult<TContinuationResult> onSuccessTask(final Continuation<TResult, AsyncResult<TContinuationResult>> continuation, final Executor executor, final CancellationToken ct) {
        return continueWithTask(new Continuation<TResult, AsyncResult<TContinuationResult>>() {
            @Override
            public AsyncResult<TContinuationResult> then(AsyncResult<TResult> task) throws Exception {
                if (task.isFaulted()) {
                    return AsyncResult.forError(task.getError());
                } else if (task.isCancelled()) {
                    return AsyncResult.cancellation();
                }
                return continuation.then(task);
            }
        }, executor, ct);
    }

    /**
     * Adds a success continuation to this Task with the given executor and cancellation token.
     * <p>
     * If the current operations {@link AsyncResult} completes successfully, the continuation will be called.
     * <p>
     * If the current operations {@link AsyncResult} faults, the error will be propagated to the returned
     * {@link AsyncResult}.
     * <p>
     * If the current operations {@link AsyncResult} is cancelled, the returned {@link AsyncResult}
     * will be cancelled as well.
     * <p>
     * If a cancellation token is provided and cancellation is requested, the returned
     * {@link AsyncResult} will be cancelled.
     *
     * @param continuation The continuation to be scheduled.
     * @param executor     The executor that runs the continuation
     * @param ct           The cancellation token that both cancels the continuation from running and propagates
     *                     forward from the input parameter for the {@link Continuation#then(AsyncResult)}.
     * @return A Task that will be resolved after the continuation has been executed.
     */
    public <TContinuationResult> AsyncResult<TContinuationResult> onSuccess(
            final Continuation<TResult, TContinuationResult> continuation,
            final Executor executor,
            final CancellationToken ct) {
        // A fault or cancellation short-circuits without calling the continuation. The token is
        // checked before the outcome.
        return continueWithTask(new Continuation<TResult, AsyncResult<TContinuationResult>>() {
            @Override
            public AsyncResult<TContinuationResult> then(AsyncResult<TResult> task) {
                if (ct != null && ct.isCancellationRequested()) {
                    return AsyncResult.cancellation();
                }
                if (task.isFaulted()) {
                    // Reading the error here marks the source task's error as observed.
                    return AsyncResult.forError(task.getError());
                } else if (task.isCancelled()) {
                    return AsyncResult.cancellation();
                } else {
                    // The source task is complete at this point. The continuation therefore runs
                    // inline on the executor's thread via the immediate executor.
                    return task.continueWith(continuation);
                }
            }
        }, executor);
    }

    /**
     * Whether the {@link AsyncResult} has completed.
     */
    public boolean isCompleted() {
        synchronized (lock) {
            return completed;
        }
    }

    /**
     * Whether the {@link AsyncResult} has been cancelled.
     */
    public boolean isCancelled() {
        synchronized (lock) {
            return cancelled;
        }
    }

    /**
     * Whether the {@link AsyncResult} has failed with an error.
     */
    public boolean isFaulted() {
        synchronized (lock) {
            // This calls getError, so asking whether a task faulted also marks its error as
            // observed.
            return getError() != null;
        }
    }

    /**
     * The result of a successful {@link AsyncResult}.
     */
    public TResult getResult() {
        synchronized (lock) {
            return result;
        }
    }

    /**
     * The error for a failed {@link AsyncResult}. Reading it marks the error as observed.
     */
    public Exception getError() {
        // Reading a non-null error cancels any pending unobserved-error report.
        synchronized (lock) {
            if (error != null) {
                errorObserved = true;
                if (unobservedErrorNotifier != null) {
                    unobservedErrorNotifier.clear();
                    unobservedErrorNotifier = null;
                }
            }

            return error;
        }
    }

    /**
     * Cancels this {@link AsyncResult} and notifies any listeners.
     *
     * @return false if this {@link AsyncResult} was already completed.
     */
    boolean trySetCancelled() {
        synchronized (lock) {
            if (completed) {
                return false;
            }
            completed = true;
            cancelled = true;
            // Wakes threads waiting on lock before the continuations run.
            lock.notifyAll();
            notifyContinuations();
            return true;
        }
    }

    /**
     * Completes this {@link AsyncResult} with an error and notifies any listeners.
     *
     * @return false if this {@link AsyncResult} was already completed.
     */
    boolean trySetError(Exception error) {
        synchronized (lock) {
            if (completed) {
                return false;
            }
            completed = true;
            this.error = error;
            this.errorObserved = false;
            lock.notifyAll();
            notifyContinuations();
            // The notifier is created only when no continuation read the error and a handler is
            // set at completion time.
            if (!errorObserved && (getUnobservedHandler() != null)) {
                unobservedErrorNotifier = new UnobservedErrorNotifier(this);
            }
            return true;
        }
    }

    /**
     * Completes this {@link AsyncResult} with a result and notifies any listeners.
     *
     * @return false if this {@link AsyncResult} was already completed.
     */
    boolean trySetResult(TResult result) {
        synchronized (lock) {
            if (completed) {
                return false;
            }
            completed = true;
            this.result = result;
            lock.notifyAll();
            notifyContinuations();
            return true;
        }
    }

    public class Completer extends TaskCompleter<TResult> {
        /**
         * The package-private constructor means instances are obtained via create().
         */
        Completer() {
        }
    }
}
