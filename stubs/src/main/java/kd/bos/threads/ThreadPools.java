// Stand-in for the platform's kd.bos.threads.ThreadPools: tasks run asynchronously on a shared pool of
// daemon threads.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;

public class ThreadPools {

    private static final ExecutorService POOL = Executors.newCachedThreadPool(task -> {
        Thread thread = new Thread(task, "kd-threadpool");
        thread.setDaemon(true);
        return thread;
    });

    public static void executeOnce(String name, Runnable task) {
        POOL.execute(task);
    }

    public static void executeOnceIncludeRequestContext(String name, Runnable task) {
        RequestContext context = RequestContext.get();
        POOL.execute(() -> {
            RequestContext.set(context);
            task.run();
        });
    }
}
