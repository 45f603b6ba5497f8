/*
 * Runs onStart once, then onRun over and over until requestStop sets the flag, then onStop.
 * Subclasses override the three hooks, and waitFor gives onRun a pause that wakeUp or requestStop
 * cuts short.
 */
package dorvanix;

/**
 * A thread that runs {@link #onRun()} in a loop until a stop is requested.
 * {@link #waitFor(long)} sleeps until the time is up or {@link #wakeUp()} is called.
 */
public class BackgroundThread extends Thread {

    public static final String TAG = "@@" + BackgroundThread.class.getSimpleName();

    private volatile boolean stopRequested;
    /**
     * Set by wakeUp and cleared when waitFor returns, so a wakeUp that arrives before waitFor
     * makes the next wait return at once.
     */
    private boolean woken;

    public BackgroundThread(String name, int priority) {
        super(name);
        setPriority(priority);
    }

    @Override
    public final void run() {
        onStart();
        while (!stopRequested) {
            onRun();
        }
        onStop();
    }

    public void onStart() {
    }

    public void onRun() {
    }

    public void onStop() {
    }

    public final synchronized void waitFor(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!woken && !stopRequested && ms > 0) {
            try {
                wait(ms);
            } catch (InterruptedException e) {
                return;
            }
            // wait can return before its time without a notify, so the remaining time is worked
            // out from the fixed end instead of waiting the full ms again.
            ms = end - System.currentTimeMillis();
        }
        woken = false;
    }

    public final synchronized void wakeUp() {
        woken = true;
        notifyAll();
    }

    /** True once a stop was requested. */
    public final boolean isStopRequested() {
        return stopRequested;
    }

    public final synchronized void requestStop() {
        stopRequested = true;
        notifyAll();
    }
}
