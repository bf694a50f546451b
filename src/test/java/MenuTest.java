/*
 * Checks focus movement and wrap-around in the main menu, and that an item opens a screen that
 * BACK leaves. Quitting goes through a question on screen 5, where one answer returns to the menu
 * and the other destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J2 and J14: moving through the menus, going back, and quitting. */
public class MenuTest {

    @Test
    public void focusMovesFireOpensBackReturnsAndQuitAsksFirst() {
        Emulator.start();
        Emulator.toMainMenu(false);
        int first = Emulator.menu().focusIndex;
        Emulator.press(Emulator.DOWN);
        assertEquals(first + 1, Emulator.menu().focusIndex);
        // From first + 1 the first UP lands on the first item and the second one wraps.
        Emulator.press(Emulator.UP, Emulator.UP);
        assertTrue("up from the first item wraps to the last", Emulator.menu().focusIndex > first);
        Emulator.choose(4);
        Emulator.waitScreen(6);
        Emulator.press(Emulator.BACK);
        Emulator.waitScreen(0);
        Emulator.choose(6);
        Emulator.waitScreen(5);
        Emulator.choose(2);
        Emulator.waitScreen(0);
        Emulator.press(Emulator.BACK);
        Emulator.waitScreen(5);
        Emulator.choose(1);
        Emulator.waitUntil("the MIDlet is destroyed", new Emulator.Condition() {
            public boolean holds() {
                return MIB.getInstance() == null;
            }
        });
        assertNull(MIB.getInstance());
    }
}
