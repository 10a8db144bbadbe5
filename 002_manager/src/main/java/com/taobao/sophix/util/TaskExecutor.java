/*
 * One static cached pool: idle threads are reused, and a new one is created when all are busy.
 */
package com.taobao.sophix.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the manager's jobs off the calling thread, each on a thread of its own, so a waiting job
 * does not hold up the next.
 */
public class TaskExecutor {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "patch-task");
        // Daemon threads do not keep the process alive when it exits.
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
