/*
 * Wins the first story level, quits to the main menu and opens the level list. It then checks the
 * names, which levels are unlocked, and the best-score and kill labels for the focused level. A
 * locked level must not start, and an unlocked one must play in mode 2 and lead back to the list
 * when won.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J11: the level list after the first story level: unlocked and locked levels, their labels, playing one. */
public class LevelListTest {

    private static String text(int id) {
        return (String) ((Object[]) Emulator.menu().dataOf(id))[0];
    }

    @Test
    public void unlockedLevelsPlayLockedOnesDoNot() {
        // BACK leaves the results into the next story level, BACK again opens the in-game menu,
        // and 1036 there quits to screen state 0.
        Emulator.winFirstStoryLevel();
        Emulator.press(Emulator.BACK);
        Emulator.waitForPlay();
        Emulator.press(Emulator.BACK);
        Emulator.choose(1036);
        Emulator.waitScreen(0);

        Emulator.choose(3);
        Emulator.choose(9);
        Emulator.waitScreen(1);
        Emulator.choose(15);
        Emulator.waitScreen(2);
        GameScreen menu = Emulator.menu();
        int list = Emulator.widgetOfType(14);
        // Element 0 of the list's data holds the level names and element 2 their unlocked flags.
        Object[] data = (Object[]) menu.dataOf(list);
        assertArrayEquals(new String[] {"Boot camp", "The docks", "Warehouse"}, (String[]) data[0]);
        assertTrue(((boolean[]) data[2])[0] && !((boolean[]) data[2])[1] && !((boolean[]) data[2])[2]);
        assertEquals("Best " + Emulator.host().getMaxScore(0), text(menu.timeLabelId));
        assertEquals("Kills 0/1", text(menu.scoreLabelId));

        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        Emulator.sleep(500);
        assertEquals("a locked level does not start", 2, menu.screenState);
        Emulator.press(Emulator.UP, Emulator.FIRE);
        Emulator.waitForPlay();
        assertEquals(0, Emulator.game().levelIndex);
        assertEquals(2, Emulator.game().gameMode);
        Emulator.winBootCamp();
        Emulator.press(Emulator.BACK);
        Emulator.waitScreen(2);
    }
}
