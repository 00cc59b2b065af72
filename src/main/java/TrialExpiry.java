/**
 * Marks the trial period's DelayedTask, so that deliver() can tell its callback by identity.
 */
public class TrialExpiry {
}
