import java.util.Enumeration;
import java.util.Vector;

/**
 * A thread that calls the Callback once after the given delay, unless cancelled. The delay can be paused and resumed.
 */
public class DelayedTask extends Thread {
    public Callback callback;
    public long delay;
    public Object argument;
    public boolean paused;
    public boolean finished;
    public boolean active;
    public long startTime = 0;
    public long endTime = 0;
    public long pausedAt = -1;
    public long remainingDelay = 0;

    // task registry
    public static Vector registry = new Vector(1);
    public static boolean registryBusy = false;

    // constructor
    public DelayedTask(Callback callback, long delay, Object argument) {
        this.callback = callback;
        this.delay = delay;
        this.argument = argument;
        paused = false;
        // Starts true so resume() before run() begins sees a finished task; run() sets it false.
        finished = true;
        active = true;
        register(this);
        start();
    }

    public void run() {
        startTime = System.currentTimeMillis();
        finished = false;

        // sleep for the stipulated amount of delay
        long sleepDelay = delay;
        // Cleared so that a later re-run through resume() sleeps only remainingDelay, not the
        // original delay again.
        delay = 0;
        try {
            Thread.sleep(sleepDelay);
        }
        catch (Exception ex) {}

        // while not paused, sleep off remaining delay added by resume()
        while (!paused && (remainingDelay > 0)) {
            sleepDelay = remainingDelay;
            remainingDelay = 0;
            try {
                Thread.sleep(sleepDelay);
            }
            catch (Exception ex) {}
        }

        // if all remaining delays have elapsed and the task wasn't paused in the meantime, deliver the callback.
        if (active && !paused) {
            callback.deliver(argument);
            // Deactivates the task so later pause/resume calls do nothing and the callback is
            // delivered at most once.
            cancel();
        }

        endTime = System.currentTimeMillis();
        finished = true;
    }

    /**
     * Cancels the delayedTask. Cannot be undone.
     */
    public void cancel() {
        active = false;
    }

    /**
     * Pause the delayedTask if it is not already paused.
     */
    public void pause() {
        if (active && !paused) {
            pausedAt = System.currentTimeMillis();
            paused = true;
        }
    }

    /**
     * Resume the delayedTask if it is paused.
     */
    public void resume() {
        if (active && paused) {
            // Paused time is added back onto the delay, so time spent paused does not count toward
            // it.
            remainingDelay += System.currentTimeMillis() - pausedAt;
            paused = false;
            if (finished) {
                // If run() already ended, the time since it ended is subtracted, as that wait has
                // passed; a non-positive result makes the new run deliver without sleeping.
                remainingDelay -= System.currentTimeMillis() - endTime;
                // A new Thread runs this object's run() again, since a Thread cannot be started
                // twice.
                new Thread(this).start();
            }
        }
    }

    /**
     * Registers a DelayedTask instance to enable access to the pauseAll and resumeAll methods.
     */
    public static void register(DelayedTask delayedTask) {
        // add the delayedTask to the registry
        registry.addElement(delayedTask);
    }

    /**
     * Unregisters a DelayedTask instance from access to the pauseAll and resumeAll methods.
     */
    public static void unregister(DelayedTask delayedTask) {
        // wait until the registry is not being enumerated
        while (registryBusy) {
            try {
                Thread.yield();
            }
            catch (Exception ex) {}
        }

        // cancel the delayedTask and remove it from the registry
        delayedTask.cancel();
        registry.removeElement(delayedTask);
    }

    /**
     * Cancels all registered DelayedTask instances. Cannot be undone.
     */
    public static void cancelAll() {
        // wait until the registry is not being enumerated
        while (registryBusy) {
            try {
                Thread.yield();
            }
            catch (Exception ex) {}
        }

        // cancel every delayedTask in the registry and clear the registry
        cancelEach();
        // Registration ends here; tasks created afterwards register themselves anew in the
        // constructor.
        registry.removeAllElements();
    }

    /**
     * Returns the number of registered DelayedTask instances.
     */
    public static int registeredCount() {
        return registry.size();
    }

    /**
     * Cancels every delayedTask in the registry. Cannot be undone.
     */
    private static void cancelEach() {
        // Signals unregister and cancelAll to wait while the enumeration runs.
        registryBusy = true;
        Enumeration delayedTaskEnumeration = registry.elements();
        while (delayedTaskEnumeration.hasMoreElements()) {
            ((DelayedTask) delayedTaskEnumeration.nextElement()).cancel();
        }
        registryBusy = false;
    }

    /**
     * Pauses all DelayedTask instances.
     */
    public static void pauseAll() {
        registryBusy = true;
        Enumeration delayedTaskEnumeration = registry.elements();
        while (delayedTaskEnumeration.hasMoreElements()) {
            ((DelayedTask) delayedTaskEnumeration.nextElement()).pause();
        }
        registryBusy = false;
    }

    /**
     * Resumes all DelayedTask instances.
     */
    public static void resumeAll() {
        registryBusy = true;
        Enumeration delayedTaskEnumeration = registry.elements();
        while (delayedTaskEnumeration.hasMoreElements()) {
            ((DelayedTask) delayedTaskEnumeration.nextElement()).resume();
        }
        registryBusy = false;
    }
}
