/*
 * Finds the trial DelayedTask by the identity of its argument, midlet.trialExpiry, and runs its
 * callback at once instead of waiting out the trial.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TrialTest {

    /** The trial task's callback signs every session out and shows Trial Period Over. */
    @Test
    public void trialExpiryEndsSessions() throws Exception {
        MessengerStandIn.start("stubs/accounts.txt", "stubs/passport.p12");
        Peer bob = new Peer("bob@example.com", "bob1");
        MSNPhttp midlet = Harness.start();
        Harness.signIn("alice@example.com", "alice1");
        DelayedTask trial = null;
        for (Object task : DelayedTask.registry) {
            if (((DelayedTask) task).argument == midlet.trialExpiry) {
                trial = (DelayedTask) task;
            }
        }
        // Emptying Bob's queue first leaves the FLN from sign-out as the only line in his last
        // poll.
        bob.poll(bob.ns);
        trial.callback.deliver(trial.argument);
        Harness.await("Trial Period Over", () -> "Trial Period Over".equals(Harness.current().getTitle()));
        Harness.press(Harness.current(), "Exit");
        assertEquals("FLN alice@example.com\r\n", bob.poll(bob.ns));
        assertNull(MessengerStandIn.sessions.get(midlet.sessionIds[0]));
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != midlet);
    }
}
