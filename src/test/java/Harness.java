import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;

/**
 * Starts MSNPhttp in Headless MicroEmulator, as the host does, and the stand-ins of stubs/.
 */
class Harness {
    static MSNPhttp midlet;

    static MSNPhttp start() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MSNPhttp"});
        midlet = (MSNPhttp) MIDletBridge.getCurrentMIDlet();
        // start returns only once the splash has given way to Details.
        await("Details", () -> current() == midlet.detailsForm);
        return midlet;
    }

    /** Signs in from Details. */
    static void signIn(String email, String password) throws Exception {
        ((javax.microedition.lcdui.TextField) midlet.detailsForm.get(0)).setString(email);
        ((javax.microedition.lcdui.TextField) midlet.detailsForm.get(1)).setString(password);
        press(midlet.detailsForm, "Sign-In");
        // the press returns at once, as the event thread must, and sign-in goes on behind Details
        if (current() != midlet.detailsForm) {
            throw new AssertionError("sign-in held the event thread");
        }
        await("Contacts", () -> current() == midlet.contactList);
    }

    /** Presses the command with this label on the screen, as its soft key does. */
    static void press(Displayable screen, String label) throws Exception {
        // getCommands is not public on Displayable, so it is reached by reflection; press works
        // only where the emulator's Displayable declares it.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector) commands.invoke(screen)) {
            if (((Command) command).getLabel().equals(label)) {
                // The command goes straight to the MIDlet's commandAction on this thread, as if
                // the MIDlet were the screen's listener.
                midlet.commandAction((Command) command, screen);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    /** Presses the phone's fire key on the current screen. */
    static void fire() {
        // Key codes differ per device, so FIRE is mapped through the emulated device's input
        // method.
        int key = DeviceFactory.getDevice().getInputMethod().getKeyCode(Canvas.FIRE);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // This polls at most 150 times at 100 ms, about 15 s. The check after the loop lets a
        // condition that turned true during the last sleep pass.
        for (int i = 0; i < 150 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("no " + what);
        }
    }
}
