/**
 * Callback for DelayedTask instances.
 */
public interface Callback {

    /**
     * Called by a DelayedTask instance when the timeout has elapsed.
     */
    public void deliver(Object argument);

}
