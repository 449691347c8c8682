/*
 * Exercises the AsyncResult task type: completed tasks from forResult, forError and cancellation,
 * a Completer that settles a task once, continuations chained by continueWith, continueWithTask,
 * onSuccess and onSuccessTask on chosen executors, and CancellationToken. Continuations made by
 * recording append their name to calls, so an empty list proves none ran. Chains on the background
 * executor are polled by awaitCompletion, uiExecutor work needs the main looper idled, and the
 * inline executor runs each continuation at once so results can be read straight away.
 */
package task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

@RunWith(RobolectricTestRunner.class)
public class AsyncResultTest {

    /**
     * Starts empty in each test, as JUnit makes a new instance for every test method.
     */
    private final List<String> calls = new ArrayList<>();

    private static void awaitCompletion(AsyncResult<?> task) throws InterruptedException {
        // Up to 200 polls of 10 ms, about two seconds, then fails if the task is still running.
        for (int i = 0; i < 200 && !task.isCompleted(); i++) {
            Thread.sleep(10);
        }
        assertTrue(task.isCompleted());
    }

    /**
     * The continuation ignores its antecedent task and returns the given result; the type
     * parameters let one helper serve any chain.
     */
    private <T, R> Continuation<T, R> recording(final String name, final R result) {
        return new Continuation<T, R>() {
            @Override
            public R then(AsyncResult<T> task) {
                calls.add(name);
                return result;
            }
        };
    }

    @Test
    public void chainRunsOnTheBackgroundExecutor() throws Exception {
        final Thread[] ranOn = new Thread[1];
        // 2 times 3 gives 6 on the background executor, then onSuccessTask returns a completed
        // task holding 7, whose result the chain takes on; a null token means nothing can cancel
        // it.
        AsyncResult<Integer> chain = AsyncResult.forResult(2)
                .continueWith(new Continuation<Integer, Integer>() {
                    @Override
                    public Integer then(AsyncResult<Integer> task) {
                        ranOn[0] = Thread.currentThread();
                        return task.getResult() * 3;
                    }
                }, AsyncResult.backgroundExecutor, null)
                .onSuccessTask(new Continuation<Integer, AsyncResult<Integer>>() {
                    @Override
                    public AsyncResult<Integer> then(AsyncResult<Integer> task) {
                        return AsyncResult.forResult(task.getResult() + 1);
                    }
                }, AsyncResult.backgroundExecutor, null);

        awaitCompletion(chain);
        assertEquals(Integer.valueOf(7), chain.getResult());
        assertFalse(chain.isFaulted());
        assertNotSame(Thread.currentThread(), ranOn[0]);
    }

    @Test
    public void completedTasksAndCompleter() {
        // null and both booleans come back as the same cached task on each call, while another
        // value such as "a" gets a new task.
        assertSame(AsyncResult.forResult(null), AsyncResult.forResult(null));
        assertSame(AsyncResult.forResult(true), AsyncResult.forResult(true));
        assertNotSame(AsyncResult.forResult(true), AsyncResult.forResult(false));
        assertFalse(AsyncResult.forResult(false).getResult());
        assertNotSame(AsyncResult.forResult("a"), AsyncResult.forResult("a"));
        assertTrue(AsyncResult.cancellation().isCancelled());
        Exception error = new Exception("e");
        assertSame(error, AsyncResult.forError(error).getError());

        AsyncResult<String>.Completer completer = AsyncResult.create();
        AsyncResult<String> task = completer.getTask();
        // No executor is given, yet next holds "done" as soon as the result is set, so the
        // continuation runs when the task completes.
        AsyncResult<String> next = task.continueWith(this.<String, String>recording("after", "done"));
        assertFalse(task.isCompleted());
        assertTrue(calls.isEmpty());
        // The first setter wins: trySetResult returns true, the later trySetError returns false
        // and the result stays.
        assertTrue(completer.trySetResult("r"));
        assertFalse(completer.trySetError(error));
        assertEquals("r", task.getResult());
        assertEquals("done", next.getResult());
        assertEquals(1, calls.size());
    }

    @Test
    public void throwingContinuationsFaultOrCancelAndARefusingExecutorFaults() {
        final Exception error = new IllegalStateException("bad");
        // An exception thrown by a continuation becomes the next task's error, the same instance.
        AsyncResult<Object> faulted = AsyncResult.forResult((Object) "x").continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(AsyncResult<Object> task) throws Exception {
                throw error;
            }
        });
        assertSame(error, faulted.getError());

        // A CancellationException thrown by a continuation cancels the next task instead of
        // faulting it.
        AsyncResult<Object> cancelled = AsyncResult.forResult((Object) "x").continueWith(new Continuation<Object, Object>() {
            @Override
            public Object then(AsyncResult<Object> task) {
                throw new CancellationException();
            }
        });
        assertTrue(cancelled.isCancelled());

        // When the executor refuses the work, the task faults with an AsyncException whose cause
        // is the rejection, and the continuation never runs.
        Executor refusing = new Executor() {
            @Override
            public void execute(Runnable command) {
                throw new RejectedExecutionException("full");
            }
        };
        AsyncResult<Object> refused = AsyncResult.forResult((Object) "x").continueWith(this.<Object, Object>recording("never", null), refusing, null);
        assertTrue(refused.getError() instanceof AsyncException);
        assertTrue(refused.getError().getCause() instanceof RejectedExecutionException);

        // A continuation that returns null instead of a task gives a completed task with a null
        // result, not a fault.
        AsyncResult<Object> nullTask = AsyncResult.forResult((Object) "x").continueWithTask(new Continuation<Object, AsyncResult<Object>>() {
            @Override
            public AsyncResult<Object> then(AsyncResult<Object> task) {
                return null;
            }
        }, inline());
        assertTrue(nullTask.isCompleted());
        assertNull(nullTask.getResult());

        // onSuccessTask hands a fault or a cancellation on without running its continuation.
        assertSame(error, AsyncResult.forError(error).onSuccessTask(this.<Object, AsyncResult<Object>>recording("never", null), inline(), null).getError());
        assertTrue(AsyncResult.cancellation().onSuccessTask(this.<Object, AsyncResult<Object>>recording("never", null), inline(), null).isCancelled());
        assertTrue(calls.isEmpty());
    }

    /**
     * Runs each command on the calling thread before execute returns.
     */
    private static Executor inline() {
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        };
    }

    @Test
    public void onSuccessPassesFaultsAndCancellationOnAndATokenCancels() {
        Exception error = new Exception("e");
        // onSuccess hands the same error instance, or the cancellation, on without running its
        // continuation.
        AsyncResult<Object> fault = AsyncResult.forError(error).onSuccess(this.<Object, Object>recording("fault", null));
        assertSame(error, fault.getError());
        AsyncResult<Object> cancel = AsyncResult.cancellation().onSuccess(this.<Object, Object>recording("cancel", null));
        assertTrue(cancel.isCancelled());
        assertTrue(calls.isEmpty());

        CancellationToken token = new CancellationToken();
        AsyncResult<String>.Completer completer = AsyncResult.create();
        // The token is cancelled before the antecedent completes; when it then completes, the
        // continuation does not run and next is cancelled.
        AsyncResult<Object> next = completer.getTask().continueWith(this.<String, Object>recording("token", null), inline(), token);
        token.requestCancellation();
        completer.trySetResult("r");
        assertTrue(next.isCancelled());
        // Even an already completed task yields a cancelled continuation when given a cancelled
        // token.
        assertTrue(AsyncResult.forResult("r").onSuccess(this.<String, Object>recording("token", null), inline(), token).isCancelled());
        assertTrue(calls.isEmpty());

        // A fresh, uncancelled token lets the continuation run and its result through.
        assertEquals("ok", AsyncResult.forResult("r").onSuccess(this.<String, String>recording("ran", "ok"), inline(), new CancellationToken()).getResult());
    }

    @Test
    public void uiExecutorRunsContinuationsOnTheMainLooper() {
        final Thread[] ranOn = new Thread[1];
        AsyncResult<String> next = AsyncResult.forResult("r").continueWith(new Continuation<String, String>() {
            @Override
            public String then(AsyncResult<String> task) {
                ranOn[0] = Thread.currentThread();
                return task.getResult() + "!";
            }
        }, AsyncResult.uiExecutor, null);
        // uiExecutor posts to the main looper, which Robolectric holds paused, so nothing runs
        // until it is idled.
        assertFalse(next.isCompleted());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("r!", next.getResult());
        assertSame(Looper.getMainLooper().getThread(), ranOn[0]);
    }

    @Test
    public void readingTheErrorMarksItObserved() throws Exception {
        AsyncResult<Object> task = AsyncResult.forError(new Exception("e"));
        // errorObserved is private, so it is read by reflection.
        Field observed = AsyncResult.class.getDeclaredField("errorObserved");
        observed.setAccessible(true);
        assertFalse(observed.getBoolean(task));
        // Calling isFaulted is enough to set the flag.
        assertTrue(task.isFaulted());
        assertTrue(observed.getBoolean(task));
    }
}
