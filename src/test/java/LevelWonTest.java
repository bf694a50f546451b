import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J7: the exit pad opens the results; the story goes on; credits after the last story level. */
public class LevelWonTest {

    @Test
    public void resultsThenNextStoryLevelAndCreditsAfterTheLast() throws Exception {
        Emulator.winFirstStoryLevel();
        assertTrue("the level counts as done", Emulator.host().isCompleted(0) && Emulator.host().isUnlocked(0));
        assertTrue("its best score is kept", Emulator.host().getMaxScore(0) > 0);
        assertEquals(Emulator.host().getMaxScore(0), Emulator.game().getTotal());

        Emulator.press(Emulator.BACK);
        Emulator.waitForPlay();
        assertEquals("the story goes on", 1, Emulator.game().levelIndex);
        assertEquals("with the docks' own units", 8, BattleScreen.unitTypes[1]);
        assertEquals(1, Emulator.game().gameMode);
        assertTrue("Continue story now offers it", Emulator.host().hasProgress() && Emulator.host().continueLevel == 1);

        // the last story level: its exit leads to the credits, with the total of bests and bonuses
        ((int[]) Emulator.field(GameScreen2.class, "levelScores").get(Emulator.host()))[10] = 250;
        Emulator.game().levelIndex = 9;
        Emulator.game().queueEndLevel();
        Emulator.waitScreen(22);
        Emulator.press(Emulator.BACK);
        Emulator.waitScreen(13);
        int total = 250;
        for (int i = 0; i < 10; i++) {
            total += Emulator.host().getMaxScore(i);
        }
        assertEquals(total, Emulator.field(GameScreen2.class, "pendingArg").get(null));
    }
}
