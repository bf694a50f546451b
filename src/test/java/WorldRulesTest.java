/*
 * Plays level 6 once for all tests and checks rules directly on the shared static world. These
 * cover walls and units stopping a move, a mine hurting the agent, scripted moves and freezing,
 * queued script entries, the score, unlocking by recordScore, and a save and restore. place puts a
 * unit at its tile's centre, tile * 256 + 128. Because the world is shared, tests that change
 * gameMode set it back to 2, the mode the snapshot test expects to read back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Movement, mines, scripted moves, the score and the snapshot (the sewers). */
public class WorldRulesTest {

    private static final int AGENT = 0, MINE = 1, DRONE = 4;

    @BeforeClass
    public static void sewers() {
        Emulator.start();
        Emulator.toMainMenu(false);
        Emulator.playLevel(6);
    }

    /**
     * Each test starts with the world stopped by Emulator.freeze, unless the overlay is already
     * open. Choosing 1000, the resume item, lets the world run.
     */
    @Before
    public void frozen() {
        if (!GameScreen2.isOverlayOpen()) {
            Emulator.freeze();
        }
    }

    /**
     * Calls tryStep 100 times toward the centre of the given tile and ignores the results; the
     * tests take 100 calls as enough to arrive or be held at an obstacle.
     */
    private static void stepUntilStopped(int unit, int tileX, int tileY) {
        for (int n = 0; n < 100; n++) {
            Emulator.game().tryStep(unit, (tileX << 8) + 128, (tileY << 8) + 128, 0, 0);
        }
    }

    @Test
    public void wallsAndUnitsStopAMoveAndArrivalIsReported() {
        Emulator.place(AGENT, 1, 1);
        stepUntilStopped(AGENT, 1, 0);
        // 80 is taken as half the unit's box, so top is the box's upper edge, which must lie in
        // the first 40 units of row 1; e.g. posY 340 gives 260.
        int top = BattleScreen.posY[AGENT] - 80;
        assertTrue("the top wall stops the agent within a step", top >= 256 && top < 256 + 40);
        Emulator.place(DRONE, 4, 1);
        stepUntilStopped(AGENT, 6, 1);
        // Space between the drone's left edge and the agent's right edge; the drone at tile 4's
        // centre has its left edge at 4 * 256 + 48 = 1072.
        int gap = BattleScreen.posX[DRONE] - 80 - (BattleScreen.posX[AGENT] + 80);
        assertTrue("the drone's box stops the agent within a step", gap >= 0 && gap < 40);
        // With the drone moved away, the agent is still short of tile 6, so tryStep reports false
        // until it gets there.
        Emulator.place(DRONE, 5, 8);
        assertFalse(Emulator.game().tryStep(AGENT, 6 * 256 + 128, 1 * 256 + 128, 0, 0));
        stepUntilStopped(AGENT, 6, 1);
        assertTrue("arrived", Emulator.game().tryStep(AGENT, 6 * 256 + 128, 1 * 256 + 128, 0, 0));
    }

    @Test
    public void aMineTouchedBlowsUpAndHurtsTheAgent() {
        int health = BattleScreen.frameCounts[AGENT];
        Emulator.place(AGENT, 8, 4);
        // Agent and mine share tile (8, 4); once play resumes, the mine's type turns to -1 when it
        // blows.
        Emulator.place(MINE, 8, 4);
        Emulator.choose(1000);
        Emulator.waitUntil("the mine is gone", () -> BattleScreen.unitTypes[MINE] == -1);
        assertEquals(health - 100, BattleScreen.frameCounts[AGENT]);
    }

    @Test
    public void scriptedMovesFinishInSkipModeAndFrozenUnitsWait() {
        Emulator.place(DRONE, 5, 7);
        Emulator.game().moveUnitTo(DRONE, 12 * 256 + 128, 7 * 256 + 128);
        // moveUnitTo puts the drone into state 18, and one processAction then completes the whole
        // move, leaving action state 43.
        assertEquals(18, BattleScreen.states[DRONE]);
        Emulator.game().processAction(DRONE);
        assertEquals(12 * 256 + 128, BattleScreen.posX[DRONE]);
        assertEquals(43, BattleScreen.actionStates[DRONE]);

        Emulator.place(AGENT, 1, 1);
        Emulator.game().setFrozen(DRONE, true);
        Emulator.choose(1000);
        Emulator.sleep(600);
        assertEquals("a frozen drone stays", 12 * 256 + 128, BattleScreen.posX[DRONE]);
        Emulator.game().setFrozen(DRONE, false);
        Emulator.waitUntil("the drone patrols again", () -> BattleScreen.posX[DRONE] != 12 * 256 + 128);
    }

    @Test
    public void aMovedScriptEntryKeepsItsWaitAndAFreezeOnAGoneUnitFreezesNoOther() throws Exception {
        // The private hud and scriptStarts are read by reflection; each enqueue below starts from
        // an offset past one of these starts.
        TileSheet hud = (TileSheet) Emulator.field(BattleScreen.class, "hud").get(Emulator.game());
        int[] starts = (int[]) Emulator.field(TileSheet.class, "scriptStarts").get(null);
        // the third level's start script from its dialog on, then the second's from its 3 s wait
        TileSheet.enqueue(3, starts[3] + 10);
        TileSheet.enqueue(1, starts[1] + 6);
        hud.runScript(false, false);
        TileSheet.dialogOpen = false;
        hud.runScript(false, false);
        assertFalse("the first ended; the second still waits", TileSheet.dialogOpen);

        // the eighth level's start script from its freeze of unit 3, here a mine that is gone
        Emulator.place(AGENT, 1, 1);
        // Damage equal to unit 3's whole frameCounts removes it before the freeze entry runs.
        Emulator.game().damage(3, BattleScreen.frameCounts[3]);
        TileSheet.enqueue(8, starts[8] + 6);
        hud.runScript(false, false);
        assertFalse("no other mine is frozen", ((boolean[]) Emulator.field(BattleScreen.class, "frozen").get(null))[2]);
        hud.loadQueue(new DataInputStream(new ByteArrayInputStream(new byte[1])));
    }

    @Test
    public void theScoreIsTakedownsPlusFivePointsPerSecondUnderPar() {
        BattleScreen game = Emulator.game();
        // Example: sumWeights 30 and getPathLength 120 give 30 + 30 * 5 = 180; at 150 or more the
        // bonus is 0.
        int total = game.sumWeights() + Math.max(0, 150 - BattleScreen.getPathLength()) * 5;
        assertEquals(total, game.computeTotal());
        game.gameMode = 3;
        assertEquals("bonus levels count takedowns only", game.sumWeights(), game.computeTotal());
        game.gameMode = 2;
    }

    @Test
    public void onlyStoryLevelsUnlockAndTheSewersOpenTheSecondBonusLevel() {
        GameScreen2 host = Emulator.host();
        Emulator.game().gameMode = 2;
        host.recordScore();
        // Mode 2 still records a best score, checked next, but unlocks neither level 6 nor mode 1.
        assertFalse("a level-list game unlocks nothing", host.isUnlocked(6) || host.isModeUnlocked(1));
        assertTrue(host.getMaxScore(6) >= Emulator.game().computeTotal());
        Emulator.game().gameMode = 1;
        host.recordScore();
        assertTrue(host.isUnlocked(6) && host.isCompleted(6));
        assertTrue("the second bonus level opens", host.isModeUnlocked(1));
        Emulator.game().gameMode = 2;
    }

    @Test
    public void aSnapshotReadBackGivesTheSameGame() throws Exception {
        Emulator.place(AGENT, 3, 4);
        BattleScreen.frameCounts[AGENT] = 321;
        BattleScreen.defaultValue = 7;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Emulator.game().saveState(new DataOutputStream(bytes), 0);
        Emulator.place(AGENT, 10, 8);
        BattleScreen.frameCounts[AGENT] = 500;
        BattleScreen.defaultValue = 12;
        // Setting mode 1 before the restore shows that the mode is read from the snapshot, which
        // was taken in mode 2.
        Emulator.game().gameMode = 1;
        Emulator.game().restoreState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        assertEquals(3 * 256 + 128, BattleScreen.posX[AGENT]);
        assertEquals(4 * 256 + 128, BattleScreen.posY[AGENT]);
        assertEquals(321, BattleScreen.frameCounts[AGENT]);
        assertEquals(7, BattleScreen.defaultValue);
        assertEquals(2, Emulator.game().gameMode);
        // Equal bytes from a second save mean that no saved value differs after the restore.
        ByteArrayOutputStream again = new ByteArrayOutputStream();
        Emulator.game().saveState(new DataOutputStream(again), 0);
        assertTrue("the same snapshot", java.util.Arrays.equals(bytes.toByteArray(), again.toByteArray()));
    }
}
