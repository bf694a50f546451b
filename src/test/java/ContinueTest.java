/*
 * Checks that a quit game survives a full restart. It plays level 1, walks the agent to a known
 * spot, quits from play to the main menu and closes the MIDlet. It then starts a new emulator over
 * the same record stores and chooses continue. The level, the game mode and the agent's exact
 * position must all match the saved game.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J10: a game quit from play is continued from the main menu, also after the MIDlet was started again. */
public class ContinueTest {

    @Test
    public void continueRestoresTheAgentAfterARestart() {
        Emulator.start();
        Emulator.toMainMenu(false);
        Emulator.playLevel(1);
        Emulator.walk(Emulator.DOWN, () -> BattleScreen.posY[BattleScreen.focusIndex] >= 5 * 256 + 120);
        Emulator.walk(Emulator.RIGHT, () -> BattleScreen.posX[BattleScreen.focusIndex] >= 6 * 256);
        // Positions are 256 units per tile, so these raw values are compared exactly after
        // loading.
        int x = BattleScreen.posX[BattleScreen.focusIndex];
        int y = BattleScreen.posY[BattleScreen.focusIndex];
        Emulator.press(Emulator.BACK);
        Emulator.choose(1036);
        Emulator.waitScreen(0);
        Emulator.choose(6);
        Emulator.choose(1);
        Emulator.waitUntil("the MIDlet is destroyed", () -> MIB.getInstance() == null);

        // restart reuses the home folder set by start, so the file-backed record stores with the
        // save remain.
        Emulator.restart();
        Emulator.toMainMenu(false);
        Emulator.choose(1000);
        Emulator.waitUntil("the saved game in play", () -> BattleScreen.isTutorial() && !GameScreen2.isOverlayOpen());
        assertEquals(1, Emulator.game().levelIndex);
        assertEquals("level-list game", 2, Emulator.game().gameMode);
        assertEquals(x, BattleScreen.posX[BattleScreen.focusIndex]);
        assertEquals(y, BattleScreen.posY[BattleScreen.focusIndex]);
    }
}
