/*
 * Provides an executor that posts each runnable to the main looper's queue, so it runs later on
 * the main thread, never inline.
 */
package task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * The executor of work on the main thread.
 */
final class UiExecutors {

    static Executor mainThread() {
        final Handler handler = new Handler(Looper.getMainLooper());
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };
    }
}
