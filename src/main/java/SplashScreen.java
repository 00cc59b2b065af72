import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * Screen shown for a short while on the first start, before the MIDlet's own screens.
 */
public class SplashScreen extends Form {

    public SplashScreen() {
        super("MSNProtocal MIDlet v1.1");
        append("Midlet Works");
    }

    /**
     * Told when the splash screen has been shown.
     */
    public interface Listener {
        public void restartApp();
    }

    /**
     * Shows the splash screen, waits, then hands back to the listener.
     */
    public static class Starter implements Runnable {
        private MIDlet midlet;

        /**
         * The MIDlet given here must implement Listener, or the cast in run throws
         * ClassCastException once the wait is over.
         */
        public Starter(MIDlet midlet) {
            this.midlet = midlet;
        }

        public void run() {
            Display.getDisplay(midlet).setCurrent(new SplashScreen());
            try {
                // Two seconds on screen. An interrupt only cuts the wait short, and restartApp is
                // still called afterwards.
                Thread.sleep(2000);
            } catch (Exception e) {
            } // do nothing
            ((Listener) midlet).restartApp();
        }
    }
}
