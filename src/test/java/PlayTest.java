/*
 * Queues event 111 from the main menu, skips the briefing's camera pan with FIRE and checks the
 * agent's frame id and defaultValue once play starts. It then walks the agent right until the
 * guard, unit 1, hits it, and fires until the guard goes down. After that defaultValue must be 9
 * or less and getRouteLength must give 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J6: the briefing cutscene is skipped and paged, the agent walks, the guard notices and shoots, the agent shoots back. */
public class PlayTest {

    @Test
    public void walkSkipCutsceneAndWinAGunfight() {
        Emulator.start();
        Emulator.toMainMenu(false);
        Emulator.host().enqueueEvent(111, 1, null);
        Emulator.waitUntil("the camera pan", () -> TileSheet.cutsceneActive && TileSheet.cameraTarget == 1);
        Emulator.sleep(1100);
        Emulator.press(Emulator.FIRE);
        Emulator.waitUntil("the skip reaches HQ's dialog", () -> TileSheet.dialogOpen);
        assertEquals("the camera is back on the agent", BattleScreen.focusIndex, TileSheet.cameraTarget);
        Emulator.waitForPlay();
        assertEquals("the pistol is given", 77, BattleScreen.frameIds[BattleScreen.focusIndex]);
        assertEquals(12, BattleScreen.defaultValue);

        Emulator.walk(Emulator.DOWN, () -> BattleScreen.posY[BattleScreen.focusIndex] >= 5 * 256 + 120);
        int cameraX = TileSheet.getCameraX();
        Emulator.walk(Emulator.RIGHT, () -> Emulator.agentTile(true) >= 10);
        assertTrue("the camera follows", TileSheet.getCameraX() > cameraX);
        // frameCounts is the value WorldRulesTest sees drop by 100 when a mine hurts the agent, so
        // below 500 means the agent was hit.
        Emulator.waitUntil("the guard notices and shoots", () -> BattleScreen.frameCounts[BattleScreen.focusIndex] < 500);
        assertEquals(3, BattleScreen.states[1]);
        // Walks on until unit 1 is less than 700 ahead, under three tiles of 256.
        Emulator.walk(Emulator.RIGHT, () -> BattleScreen.posX[1] - BattleScreen.posX[0] < 700);
        // FIRE is pressed on every poll until unit 1 reaches state 14.
        Emulator.waitUntil("the guard goes down", () -> {
            Emulator.press(Emulator.FIRE);
            return BattleScreen.states[1] == 14;
        });
        assertTrue("shots spend ammunition", BattleScreen.defaultValue <= 9);
        assertEquals(1, BattleScreen.getRouteLength());
    }
}
