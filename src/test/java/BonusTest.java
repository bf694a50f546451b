/*
 * Plays the bonus list from the main menu. The first entry shows its rank and the second shows
 * "Locked" and cannot be entered. The test then plays bonus level 10 in game mode 3 and beats the
 * chief with winShowdown. It checks that the rank is stored, retries the level, wins it again and
 * goes back to the list, whose rank label now shows the stored bonus.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J12: the bonus list with availability and ranks; a bonus level won; results with retry and back. */
public class BonusTest {

    private static String rank() {
        // The rank label's data is an Object array whose first element is a String array of words,
        // so joining that with spaces turns {"Rank", "0"} into "Rank 0".
        return String.join(" ", (String[]) ((Object[]) Emulator.menu().dataOf(Emulator.menu().rankLabelId))[0]);
    }

    @Test
    public void bonusLevelRanksRetryAndBack() {
        Emulator.start();
        Emulator.toMainMenu(false);
        Emulator.choose(3);
        Emulator.choose(10);
        Emulator.waitScreen(11);
        assertEquals("Rank 0", rank());
        Emulator.press(Emulator.DOWN);
        assertEquals("Locked", rank());
        Emulator.press(Emulator.FIRE);
        // Gives a locked entry time to change screens before the test checks that the state is
        // still 11.
        Emulator.sleep(500);
        assertEquals("the second bonus level is locked", 11, Emulator.menu().screenState);
        Emulator.press(Emulator.UP, Emulator.FIRE);
        Emulator.waitForPlay();
        assertEquals(3, Emulator.game().gameMode);
        assertEquals(10, Emulator.game().levelIndex);

        assertEquals("the chief", 800, TileSheet.getMaxHealth(1));
        winShowdown();
        assertTrue("the rank is kept", Emulator.host().getBonus(0) >= 200);
        Emulator.choose(1033);
        Emulator.waitForPlay();
        assertEquals("retry plays the level again", 10, Emulator.game().levelIndex);
        winShowdown();
        Emulator.choose(1002);
        Emulator.waitScreen(11);
        assertEquals("Rank " + Emulator.host().getBonus(0), rank());
    }

    /** One step towards the chief, shots until he is down, then past him to the exit pad. */
    private static void winShowdown() {
        Emulator.walk(Emulator.DOWN, () -> BattleScreen.posY[BattleScreen.focusIndex] >= 2 * 256 + 100);
        // Each poll presses FIRE, so the agent keeps shooting until unit 1 reaches state 14; if it
        // never does, waitUntil fails after its 40-second limit.
        Emulator.waitUntil("the chief goes down", () -> {
            Emulator.press(Emulator.FIRE);
            return BattleScreen.states[1] == 14;
        });
        Emulator.walk(Emulator.DOWN, () -> GameScreen2.isOverlayOpen());
        Emulator.waitScreen(22);
    }
}
