/*
 * Drives the embassy level's rules directly, with the game frozen behind its in-game menu so the
 * tests' calls don't race the game's ticks. Units 0, 1 and 2 are moved tile by tile with
 * Emulator.place, and findTarget is checked for facing, reach and a civilian in the line of fire.
 * Hits are checked for lost health, view shake and vibration when effects are on, and for a
 * takedown recorded only once. Damage that takes the agent down must put up the prompt panel.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Damage, takedowns, targeting, the civilian in the line of fire and the agent going down (the embassy). */
public class CombatRulesTest {

    /**
     * Unit indices in the embassy level, as used by place, facing and the state arrays.
     */
    private static final int AGENT = 0, CIVILIAN = 1, GUARD = 2;

    @BeforeClass
    public static void embassy() {
        Emulator.start();
        Emulator.toMainMenu(false);
        Emulator.playLevel(5);
        Emulator.freeze();
    }

    /**
     * lastVibrate is private in GameScreen2, so it is read through reflection on the running
     * instance.
     */
    private static long lastVibrate() throws Exception {
        return Emulator.field(GameScreen2.class, "lastVibrate").getLong(Emulator.host());
    }

    @Test
    public void targetingAndDamage() throws Exception {
        Emulator.place(AGENT, 12, 8);
        Emulator.place(CIVILIAN, 9, 3);
        Emulator.place(GUARD, 14, 8);
        BattleScreen.facing[AGENT] = 0;
        assertEquals(GUARD, TileSheet.findTarget());
        BattleScreen.facing[AGENT] = 128;
        assertEquals("nothing behind the agent", -1, TileSheet.findTarget());
        BattleScreen.facing[AGENT] = 0;
        // Standing on the tile between the agent and the guard, the civilian leaves no target.
        Emulator.place(CIVILIAN, 13, 8);
        assertEquals(-1, TileSheet.findTarget());
        assertTrue("the civilian blocks the shot", Emulator.game().hasDebugMode());
        Emulator.place(CIVILIAN, 9, 3);
        Emulator.place(AGENT, 10, 8);
        // Seven tiles away, the guard is beyond the pistol's range.
        Emulator.place(GUARD, 17, 8);
        assertEquals("out of reach", -1, TileSheet.findTarget());
        assertFalse(Emulator.game().hasDebugMode());

        // hits take health; a guard at none is down, scored and no target any more
        Emulator.place(AGENT, 12, 8);
        Emulator.place(GUARD, 14, 8);
        // Here frameCounts holds the guard's health, which fireWeapon lowers by 20.
        int health = BattleScreen.frameCounts[GUARD];
        Emulator.game().fireWeapon(AGENT, GUARD);
        assertEquals("the pistol's damage", health - 20, BattleScreen.frameCounts[GUARD]);
        long vibrated = lastVibrate();
        Emulator.game().damage(AGENT, 20);
        assertTrue("a hit shakes the view", TileSheet.shakeY != 0);
        // Effects start switched off, so the hit leaves lastVibrate as it was.
        assertEquals("effects are off: no vibration", vibrated, lastVibrate());
        Emulator.menu().effectsEnabled = true;
        Emulator.sleep(600);
        Emulator.game().damage(AGENT, 20);
        assertTrue("effects on: the phone vibrates", lastVibrate() > vibrated);

        // Damage equal to the remaining health leaves the guard at zero.
        Emulator.game().damage(GUARD, BattleScreen.frameCounts[GUARD]);
        assertEquals(14, BattleScreen.states[GUARD]);
        assertEquals(1, BattleScreen.getRouteLength());
        assertEquals(100, Emulator.game().sumWeights());
        assertEquals(0, BattleScreen.countFree());
        assertEquals("a downed guard is no target", -1, TileSheet.findTarget());
        // Further damage to a guard already down adds no second entry.
        Emulator.game().damage(GUARD, 50);
        assertEquals("no takedown twice", 1, BattleScreen.getRouteLength());
    }

    @Test
    public void theAgentGoingDownOpensThePrompt() {
        Emulator.game().damage(AGENT, 1000);
        assertEquals(14, BattleScreen.states[AGENT]);
        assertEquals(1, BattleScreen.phase);
        assertEquals(116, BattleScreen.pendingCommand);
        assertTrue("the prompt panel counts as running", Emulator.game().isRunning() && Emulator.game().hasAlert());
        // Resumes the game and clears the cutscene flag so the shared game is left playable.
        Emulator.game().resume();
        TileSheet.cutsceneActive = false;
    }
}
