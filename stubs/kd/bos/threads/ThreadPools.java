// Stand-in for the host platform: runs a task once on a new background thread; its failure only reaches the log.
package kd.bos.threads;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.LogFactory;

public class ThreadPools {
    private static final List<Thread> STARTED = new ArrayList<>();

    public static void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LogFactory.getLog(ThreadPools.class).error(name + ": " + e.getMessage(), e);
            }
        }, name);
        synchronized (STARTED) {
            STARTED.add(thread);
        }
        thread.start();
    }

    /** Waits until the tasks started so far have ended (the runner's steps and the tests follow on from them). */
    public static void awaitAll() throws InterruptedException {
        List<Thread> threads;
        synchronized (STARTED) {
            threads = new ArrayList<>(STARTED);
            STARTED.clear();
        }
        for (Thread thread : threads) {
            thread.join();
        }
    }
}
