import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class StartTest {

    /** Job 1: the splash, then Details with the username kept in the record store. */
    @Test
    public void startShowsSplashThenDetails() throws Exception {
        org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MSNPhttp"});
        Harness.midlet = (MSNPhttp) org.microemu.MIDletBridge.getCurrentMIDlet();
        Harness.await("splash", () -> Harness.current() instanceof SplashScreen);
        Harness.await("Details", () -> Harness.current() == Harness.midlet.detailsForm);
        Form details = (Form) Harness.current();
        assertEquals("Details", details.getTitle());
        assertEquals("Username", details.get(0).getLabel());
        assertEquals(new ProfileStore().getUsername(), ((TextField) details.get(0)).getString());
        assertEquals("Password", details.get(1).getLabel());
        Harness.press(details, "Settings");
        Harness.press(details, "Exit");
        assertTrue(org.microemu.MIDletBridge.getCurrentMIDlet() != Harness.midlet);
    }
}
