/*
 * Keeps the Future of each submitted task and converts the first failure it meets into a
 * MigrationFailureException. The expected order is to submit tasks, then waitForTaskCompletion,
 * then waitForWorkerPoolShutdown; close interrupts whatever is still running.
 */
package com.zoho.postgres.process;

import com.zoho.postgres.exception.MigrationFailureException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

// Runs tasks on a fixed number of worker threads
public class ParallelProcessExecutor implements AutoCloseable {

    private final ExecutorService workerPool;
    private final List<Future<Boolean>> tasks = new ArrayList<>();

    public ParallelProcessExecutor(int workers) {
        workerPool = Executors.newFixedThreadPool(workers);
    }

    public void submitTaskForWorker(Callable<Boolean> task) {
        tasks.add(workerPool.submit(task));
    }

    /**
     * Blocks on the futures in submit order and stops at the first false result or exception, even
     * if later tasks are still running: with tasks A, B and C where B throws, it waits for A, then
     * throws with B's cause and never looks at C.
     */
    public void waitForTaskCompletion() throws MigrationFailureException, InterruptedException {
        for (Future<Boolean> task : tasks) {
            try {
                if (!task.get()) {
                    throw new MigrationFailureException("Task returned failure");
                }
            } catch (ExecutionException ex) {
                throw new MigrationFailureException("Task failed :: " + ex.getCause().getMessage(), ex.getCause());
            }
        }
    }

    public void waitForWorkerPoolShutdown() throws InterruptedException {
        workerPool.shutdown();
        // Queued tasks still run after shutdown; a timeout of Long.MAX_VALUE milliseconds leaves
        // the wait with no practical limit.
        workerPool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        // shutdownNow interrupts running tasks and drops those still queued.
        workerPool.shutdownNow();
    }
}
