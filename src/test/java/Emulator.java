import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Starts MIB in MicroEmulator's headless host, the way the README starts it, and presses its keys. */
public final class Emulator {

    public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    public interface Condition {
        boolean holds();
    }

    private Emulator() {
    }

    public static void start() {
        System.setProperty("java.awt.headless", "true");
        new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory",
                        "-d", "org/microemu/device/default/mib-device.xml", "MIB", "--propertiesjad", "emulator/MIB.jad"});
            }
        }).start();
        waitFor(new Condition() {
            public boolean holds() {
                return current() instanceof GameScreen2;
            }
        }, 20000);
    }

    public static Displayable current() {
        return MIB.getInstance() == null ? null : Display.getDisplay(MIB.getInstance()).getCurrent();
    }

    public static boolean waitFor(Condition c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                if (c.holds()) {
                    return true;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            sleep(20);
        }
        return c.holds();
    }

    public static void press(int keyCode) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        sleep(120);
        display.keyReleased(keyCode);
        sleep(120);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
