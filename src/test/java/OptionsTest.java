/*
 * Switches sound and effects off in the options and checks the version text on the next screen. It
 * then quits and starts the MIDlet again twice to see that effects stay off and that the sound
 * question focuses the saved choice. label reads the text of the item of a given type, and
 * versionText joins the lines of the type 16 widget with spaces.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J3: sound and effects toggles kept after a restart; the version text from the JAD. */
public class OptionsTest {

    private static String label(int id) {
        return (String) ((Object[]) Emulator.menu().dataOf(Emulator.menu().findIdByType(id)))[0];
    }

    private static String versionText() {
        return String.join(" ", (String[]) Emulator.menu().dataOf(Emulator.widgetOfType(16)));
    }

    @Test
    public void togglesAreKeptAfterRestartAndAboutShowsTheVersion() {
        Emulator.start();
        Emulator.toMainMenu(true);
        Emulator.choose(4);
        Emulator.waitScreen(6);
        assertEquals("Sound: on", label(1019));
        Emulator.choose(1019);
        Emulator.choose(1020);
        assertEquals("Sound: off", label(1019));
        assertEquals("Effects: off", label(1020));
        Emulator.choose(25);
        Emulator.waitScreen(3);
        // The text itself is the failure message, so a wrong version shows what was drawn.
        assertTrue(versionText(), versionText().contains("Version 1.0.0 Build 1"));
        Emulator.press(Emulator.BACK, Emulator.BACK, Emulator.BACK);
        Emulator.waitScreen(5);
        Emulator.choose(1);
        Emulator.waitUntil("the MIDlet is destroyed", () -> MIB.getInstance() == null);

        Emulator.restart();
        // FIRE is pressed on each poll while state 9 shows, until the sound question, state 7, is
        // up.
        Emulator.waitUntil("the sound question", () -> {
            if (Emulator.menu().screenState == 9) {
                Emulator.press(Emulator.FIRE);
            }
            return Emulator.menu().screenState == 7;
        });
        assertEquals("sound off is offered again", Emulator.menu().findIdByType(2), Emulator.menu().focusIndex);
        assertFalse(Emulator.menu().effectsEnabled);

        // leaving from the sound question ends the MIDlet too, and the options stay
        Emulator.press(Emulator.BACK);
        Emulator.waitUntil("the MIDlet is destroyed", () -> MIB.getInstance() == null);
        Emulator.restart();
        Emulator.waitUntil("the options are read", () -> Emulator.menu().screenState == 9);
        assertFalse(Emulator.menu().effectsEnabled);
    }
}
