/*
 * Chains tasks through a queue: each submitted task is wrapped so that finishing it, normally or
 * by throwing, hands the next queued task to the pool; one instance is shared.
 */
package com.mirino.appguidance.util;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Executor that runs submitted tasks one at a time, in submission order, on a cached thread pool.
 */
public class SerialExecutor implements Executor {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built instance to
     * other threads.
     */
    private static volatile SerialExecutor sExecutor = null;

    final Queue<Runnable> tasks = new ArrayDeque<>();
    private Executor threadPoolExecutor = Executors.newCachedThreadPool();
    Runnable active;

    private SerialExecutor() {
    }

    public static SerialExecutor getInstance() {
        if (sExecutor == null) {
            synchronized (SerialExecutor.class) {
                if (sExecutor == null) {
                    sExecutor = new SerialExecutor();
                }
            }
        }
        return sExecutor;
    }

    @Override
    public synchronized void execute(final Runnable r) {
        tasks.add(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } finally {
                    scheduleNext();
                }
            }
        });
        // A non-null active means a chain is running and its wrapper will poll this task later;
        // only an idle executor starts one here.
        if (active == null) {
            scheduleNext();
        }
    }

    protected synchronized void scheduleNext() {
        // Leaves active null when the queue is empty, which is how execute knows to restart the
        // chain.
        if ((active = tasks.poll()) != null) {
            threadPoolExecutor.execute(active);
        }
    }
}
