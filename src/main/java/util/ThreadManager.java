/*
 * One shared instance starts named daemon threads and hands each back to the caller.
 */
package util;

/** Starts the printer SDK's background threads. */
public final class ThreadManager {

    private static final ThreadManager instance = new ThreadManager();

    public static ThreadManager getInstance() {
        return instance;
    }

    /** Starts the runnable on a daemon thread of the given name. */
    public Thread startThread(Runnable runnable, String name) {
        Thread thread = new Thread(runnable, name);
        // This must come before start, which would otherwise throw; daemon threads do not keep the
        // process alive.
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
