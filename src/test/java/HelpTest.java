/*
 * Opens help from the main menu and checks that its text scrolls by a line on DOWN, by a page on
 * RIGHT and back on LEFT, and that BACK returns to screen state 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J4: the help text shows and scrolls by a line and by a page. */
public class HelpTest {

    @Test
    public void helpTextScrollsByLineAndPage() {
        Emulator.start();
        Emulator.toMainMenu(false);
        Emulator.choose(5);
        Emulator.waitScreen(3);
        GameScreen menu = Emulator.menu();
        int box = Emulator.widgetOfType(3);
        // Element 1 of the box's data is its scroll bar's id and element 0 its lines.
        int bar = (Integer) ((Object[]) menu.dataOf(box))[1];
        String[] lines = (String[]) ((Object[]) menu.dataOf(box))[0];
        assertTrue("the help text is longer than a page", menu.maxScrollOf(bar) > 0);
        assertTrue(lines[0].startsWith("Guide the agent"));
        Emulator.press(Emulator.DOWN);
        assertEquals(1, menu.scrollPosOf(bar));
        Emulator.press(Emulator.RIGHT);
        // From position 1 a page is added but capped at the maximum, e.g. page 6 with maximum 4
        // gives 4.
        assertEquals(Math.min(1 + menu.pageSizeOf(bar), menu.maxScrollOf(bar)), menu.scrollPosOf(bar));
        Emulator.press(Emulator.LEFT, Emulator.LEFT);
        assertEquals(0, menu.scrollPosOf(bar));
        Emulator.press(Emulator.BACK);
        Emulator.waitScreen(0);
    }
}
