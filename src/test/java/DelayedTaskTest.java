/*
 * Checks DelayedTask's timing against the wall clock, using a callback that records when it fires:
 * pauseAll and resumeAll should delay the callback, and cancel or cancelAll should stop it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DelayedTaskTest {
    long delivered;
    Callback record = argument -> delivered = System.currentTimeMillis();

    @Test
    public void pauseAndResumeShiftTheCallback() throws Exception {
        long start = System.currentTimeMillis();
        new DelayedTask(record, 400, null);
        Thread.sleep(100);
        DelayedTask.pauseAll();
        Thread.sleep(600);
        assertEquals(0, delivered);
        DelayedTask.resumeAll();
        Thread.sleep(800);
        // The task is due 400 ms after start and ran 100 ms before the pause, so 300 ms remain
        // after the 700 ms mark; it fires near 1000 ms, and 950 leaves room for clock slack.
        assertTrue(delivered - start >= 950);
    }

    @Test
    public void cancelStopsTheCallback() throws Exception {
        new DelayedTask(record, 100, null).cancel();
        Thread.sleep(300);
        assertEquals(0, delivered);
    }

    @Test
    public void cancelAllEmptiesTheRegistry() throws Exception {
        new DelayedTask(record, 100, null);
        new DelayedTask(record, 100, null);
        DelayedTask.cancelAll();
        assertEquals(0, DelayedTask.registeredCount());
        Thread.sleep(300);
        assertEquals(0, delivered);
    }
}
