/*
 * Starts a new story game and presses BACK while the first level loads; this must return to screen
 * state 10 with pack 10 loaded and no level played. It then loads again and checks the briefing,
 * mode 1, level 0, the release of pack 10 and the focused unit's type 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J5: a new story game; the back key aborts the level's loading; the briefing, then play. */
public class StoryTest {

    @Test
    public void newStoryLoadsTheFirstLevelAndBackAbortsTheLoading() {
        Emulator.start();
        Emulator.toMainMenu(false);
        Emulator.choose(3);
        Emulator.waitScreen(10);
        Emulator.choose(9);
        Emulator.press(Emulator.BACK);
        Emulator.waitUntil("back in the menu", () -> Emulator.menu().screenState == 10 && Emulator.host().isLoaded(10));
        assertFalse("no level is played", BattleScreen.isTutorial());

        Emulator.choose(9);
        Emulator.waitUntil("the briefing", () -> TileSheet.dialogOpen && TileSheet.isPanelSettled());
        assertEquals(1, Emulator.game().gameMode);
        assertEquals(0, Emulator.game().levelIndex);
        assertFalse("the menu images are released in play", Emulator.host().isLoaded(10));
        Emulator.waitForPlay();
        assertTrue(BattleScreen.isTutorial());
        assertEquals(0, BattleScreen.unitTypes[BattleScreen.focusIndex]);
    }
}
