/*
 * Follows a start without sign-in, in name order: the splash and Details, a Passport refusal,
 * Settings and Back, then Exit. All four tests run on one MIDlet, which the first test starts and
 * keeps in Harness.midlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    /** The splash, then Details with the username kept in the record store. */
    @Test
    public void test1StartShowsSplashThenDetails() throws Exception {
        // The host is started here rather than through Harness.start, which waits only for Details
        // and could miss the two-second splash.
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MSNPhttp"});
        Harness.midlet = (MSNPhttp) org.microemu.MIDletBridge.getCurrentMIDlet();
        Harness.await("splash", () -> Harness.current() instanceof SplashScreen);
        Harness.await("Details", () -> Harness.current() == Harness.midlet.detailsForm);
        Form details = Harness.midlet.detailsForm;
        assertEquals("Details", details.getTitle());
        assertEquals("Username", details.get(0).getLabel());
        // The username field starts with whatever the record store holds, including anything an
        // earlier run left there.
        assertEquals(new ProfileStore().getUsername(), ((TextField) details.get(0)).getString());
        assertEquals("Password", details.get(1).getLabel());
    }

    /** A wrong password: Passport refuses, and sign-in stops there. */
    @Test
    public void test2WrongPasswordStopsAtPassport() throws Exception {
        MessengerStandIn.start("stubs/accounts.txt", "stubs/passport.p12");
        Form details = Harness.midlet.detailsForm;
        ((TextField) details.get(0)).setString("alice@example.com");
        ((TextField) details.get(1)).setString("wrong");
        Harness.press(details, "Sign-In");
        // Sign-in runs behind Details, so the test waits for the last item, the status line, to
        // read Passport Failure.
        Harness.await("Passport Failure", () -> ((StringItem) details.get(details.size() - 1)).getText().equals("Passport Failure"));
        // The pause gives any later sign-in step time to show, so the checks below would catch one
        // that should not have run.
        Thread.sleep(1000);
        assertEquals(0, Harness.midlet.loggedIn);
        assertSame(details, Harness.current());
    }

    /** Before sign-in: Settings, then Back to Details. */
    @Test
    public void test3SettingsBackReturnsToDetails() throws Exception {
        Harness.press(Harness.midlet.detailsForm, "Settings");
        Harness.await("Settings", () -> Harness.current() == Harness.midlet.settingsForm);
        Harness.press(Harness.midlet.settingsForm, "Back");
        Harness.await("Details", () -> Harness.current() == Harness.midlet.detailsForm);
    }

    /** The Exit command ends the MIDlet. */
    @Test
    public void test4ExitEnds() throws Exception {
        Harness.press(Harness.midlet.detailsForm, "Exit");
        // Once the MIDlet has ended, the bridge no longer reports it as current.
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != Harness.midlet);
    }
}
