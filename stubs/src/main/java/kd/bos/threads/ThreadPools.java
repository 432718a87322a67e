// Stand-in for the host platform's kd.bos.threads.ThreadPools: executors of daemon threads named after the pool.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ThreadPools {

    private ThreadPools() {
    }

    /**
     * Up to {@code core} threads that end after a minute idle; further tasks wait in the queue
     * (an unbounded queue means {@code max} is never needed).
     */
    public static ExecutorService newCachedExecutorService(String name, int core, int max) {
        ThreadPoolExecutor executor = new ThreadPoolExecutor(core, Math.max(core, max), 60L, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), daemonThreads(name));
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    public static ExecutorService newExecutorService(String name, int threads) {
        return new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), daemonThreads(name));
    }

    /** The app name is not used by the stand-in. */
    public static ThreadPool newFixedThreadPool(String name, int threads, String app) {
        return new ThreadPool(newExecutorService(name, threads));
    }

    private static ThreadFactory daemonThreads(String name) {
        AtomicInteger count = new AtomicInteger();
        return task -> {
            Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
