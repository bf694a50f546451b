import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1: loading bar, logos, sound question, intro, main menu. */
public class StartTest {

    @Test
    public void startRunsThroughLogosSoundQuestionAndIntroToTheMenu() {
        Emulator.start();
        Emulator.waitScreen(9);
        assertTrue("the start-up packs are loaded", Emulator.host().isLoaded(7) && Emulator.host().isLoaded(11));
        Emulator.press(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        Emulator.waitScreen(7);
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitScreen(9);
        Emulator.sleep(500);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(0);
        assertTrue("the intro images are released", !Emulator.host().isLoaded(11));
        assertEquals("the menu lists Play, Options, Help and Quit", 3, Emulator.menu().findIdByType(6)
                - Emulator.menu().findIdByType(3));
    }
}
