package task;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The executors of work off the main thread.
 */
final class BackgroundExecutors {

    /**
     * A pool of threads for background continuations.
     */
    static ExecutorService create() {
        // A cached pool reuses idle threads and starts new ones on demand, so continuations never
        // queue behind each other.
        return Executors.newCachedThreadPool();
    }

    /**
     * Runs each task at once on the calling thread.
     */
    static Executor immediate() {
        return new Executor() {
            @Override
            public void execute(Runnable command) {
                // Runs inline: anything the command throws reaches the caller of execute.
                command.run();
            }
        };
    }
}
