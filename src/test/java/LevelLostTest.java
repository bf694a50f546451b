/*
 * Starts level 10 through the main menu, lets the agent go down and answers the dialog twice. The
 * first answer, retry, must restart the level with no command pending. The second, leave, must end
 * on screen state 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J8: the agent goes down; fire opens the dialog; retry starts the level again, leave goes to the menu. */
public class LevelLostTest {

    /**
     * Waits for the focused unit to reach state 14 with the panel settled, checks that command 116
     * is pending and the alert is up, then presses FIRE and waits for dialog screen 21.
     */
    private static void waitForDeathDialog() {
        Emulator.waitUntil("the agent goes down and the prompt settles",
                () -> BattleScreen.states[BattleScreen.focusIndex] == 14 && TileSheet.isPanelSettled());
        assertEquals(116, BattleScreen.pendingCommand);
        assertTrue("the prompt panel is up", Emulator.game().hasAlert() && BattleScreen.isEnabled);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(21);
    }

    @Test
    public void retryAndLeaveAfterTheAgentGoesDown() {
        Emulator.start();
        Emulator.toMainMenu(false);
        Emulator.choose(3);
        Emulator.choose(10);
        Emulator.waitScreen(11);
        Emulator.press(Emulator.FIRE);
        Emulator.waitForPlay();
        assertEquals(10, Emulator.game().levelIndex);
        waitForDeathDialog();
        Emulator.choose(3);
        Emulator.waitForPlay();
        assertTrue("the level starts again", BattleScreen.states[BattleScreen.focusIndex] != 14
                && BattleScreen.pendingCommand == -1 && BattleScreen.phase == 2);

        waitForDeathDialog();
        Emulator.choose(25);
        Emulator.waitScreen(0);
        assertTrue(!BattleScreen.isTutorial());
    }
}
