/*
 * Plays level 0, then pauses the MIDlet through the MicroEmulator bridge and shows another form,
 * as an incoming call would. Neither getPathLength nor the agent's x may change for 2.5 s. Once
 * the canvas is shown and the MIDlet started again, both must move.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** J13: play stops while the MIDlet is hidden (paused, another screen shown) and goes on when shown again. */
public class PauseTest {

    @Test
    public void playStopsWhileHiddenAndGoesOnWhenShown() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(false);
        Emulator.playLevel(0);
        Display display = Display.getDisplay(MIB.getInstance());
        MIDletBridge.getMIDletAccess().pauseApp();
        display.setCurrent(new Form("call"));
        Emulator.waitUntil("the canvas is hidden", () -> !Emulator.host().isShown());
        Emulator.sleep(300);
        int seconds = BattleScreen.getPathLength();
        int x = BattleScreen.posX[BattleScreen.focusIndex];
        Emulator.sleep(2500);
        assertEquals("the level clock stands still", seconds, BattleScreen.getPathLength());
        assertEquals(x, BattleScreen.posX[BattleScreen.focusIndex]);

        display.setCurrent(Emulator.host());
        MIDletBridge.getMIDletAccess().startApp();
        Emulator.waitUntil("the level clock runs again", () -> BattleScreen.getPathLength() > seconds);
        // The agent must pass x + 256, more than a whole tile.
        Emulator.walk(Emulator.RIGHT, () -> BattleScreen.posX[BattleScreen.focusIndex] > x + 256);
        assertTrue(Emulator.host().isShown());
    }
}
