// Stand-in for the host platform: runs a task once on a new background thread; its failure only reaches the log.
package kd.bos.threads;

import kd.bos.logging.LogFactory;

public class ThreadPools {
    public static void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (RuntimeException e) {
                LogFactory.getLog(ThreadPools.class).error(name + ": " + e.getMessage(), e);
            }
        }, name);
        thread.start();
    }
}
