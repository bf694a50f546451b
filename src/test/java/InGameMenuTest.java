/*
 * Plays level 1 and tries the in-game menu items in turn: resume, going back to the checkpoint
 * once it is reached, the sound toggle, restarting the level, and quitting to the main menu, which
 * must leave save data behind. openMenu opens the overlay with BACK and asserts that it is up.
 * Walk targets are in 256ths of a tile.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J9: the in-game menu: resume, back to the checkpoint, sound, restart, quit (the game is saved). */
public class InGameMenuTest {

    private static void openMenu() {
        Emulator.press(Emulator.BACK);
        Emulator.waitScreen(20);
        assertTrue(GameScreen2.isOverlayOpen());
    }

    private static int agentX() {
        return BattleScreen.posX[BattleScreen.focusIndex];
    }

    @Test
    public void resumeCheckpointSoundRestartAndQuit() {
        Emulator.start();
        Emulator.toMainMenu(false);
        Emulator.playLevel(1);
        openMenu();
        // findIdByType gives -1 when no item of that type is in the menu.
        assertEquals("no checkpoint yet", -1, Emulator.menu().findIdByType(1037));
        Emulator.choose(1000);
        Emulator.waitUntil("play goes on", () -> !GameScreen2.isOverlayOpen());

        Emulator.walk(Emulator.DOWN, () -> BattleScreen.posY[BattleScreen.focusIndex] >= 5 * 256 + 120);
        // 9 * 256 + 128 is the centre of tile column 9, where the checkpoint item later puts the
        // agent back.
        Emulator.walk(Emulator.RIGHT, () -> agentX() >= 9 * 256 + 128);
        Emulator.waitUntil("the checkpoint is reached", TileSheet::isTutorialActive);
        Emulator.walk(Emulator.RIGHT, () -> agentX() >= 11 * 256);
        openMenu();
        Emulator.choose(1037);
        // The agent is only checked once restoring has cleared.
        Emulator.waitUntil("back at the checkpoint", () -> agentX() == 9 * 256 + 128 && !TileSheet.restoring);
        assertFalse(GameScreen2.isOverlayOpen());

        openMenu();
        Emulator.choose(1019);
        assertEquals("Sound: on", ((Object[]) Emulator.menu().dataOf(Emulator.menu().findIdByType(1019)))[0]);
        Emulator.choose(1034);
        Emulator.waitForPlay();
        assertEquals("the level starts over", 3 * 256 + 128, agentX());
        assertFalse(TileSheet.isTutorialActive());

        openMenu();
        Emulator.choose(1036);
        Emulator.waitScreen(0);
        assertTrue("quitting saved the game", Emulator.host().hasSaveData() && Emulator.menu().findIdByType(1000) != -1);
    }
}
