// Stand-in for the platform's kd.bos.thread.ThreadLifeCycleManager: the stand-in's threads need no
// set-up, so a task is run as it is.
package kd.bos.thread;

public class ThreadLifeCycleManager {

    public static Runnable wrapRunnable(Runnable task) {
        return task;
    }
}
