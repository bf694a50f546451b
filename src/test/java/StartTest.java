/*
 * Runs the start-up from launch. It checks that packs 7 and 11 are loaded on screen state 9, then
 * answers the sound question with its second item. It paints the intro at a fixed scene time into
 * an image and compares two pixels. Finally it skips to the main menu, where pack 11 must be
 * released.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** J1: loading bar, logos, sound question, intro, main menu. */
public class StartTest {

    @Test
    public void startRunsThroughLogosSoundQuestionAndIntroToTheMenu() throws Exception {
        Emulator.start();
        Emulator.waitScreen(9);
        assertTrue("the start-up packs are loaded", Emulator.host().isLoaded(7) && Emulator.host().isLoaded(11));
        Emulator.press(Emulator.FIRE, Emulator.FIRE, Emulator.FIRE);
        Emulator.waitScreen(7);
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        Emulator.waitScreen(9);
        Emulator.sleep(500);
        // near the end of the characters' 1500 ms, the second one, a frame ahead, is still drawn
        GameScreen menu = Emulator.menu();
        // Setting sceneTime by reflection and painting into an off-screen image makes the picture
        // independent of real timing.
        Emulator.field(GameScreen.class, "sceneTime").setInt(menu, 11450);
        Image shot = Image.createImage(Emulator.host().getWidth(), Emulator.host().getHeight());
        menu.paint(shot.getGraphics());
        int x = Emulator.field(GameScreen.class, "sceneX").getInt(menu) + 3;
        int y = Emulator.field(GameScreen.class, "sceneY").getInt(menu) + 4;
        int[] second = new int[1], third = new int[1];
        // Each getRGB call reads a single pixel at a point offset from the scene origin found
        // above.
        shot.getRGB(second, 0, 1, 104 + x, 69 + y, 1, 1);
        shot.getRGB(third, 0, 1, 86 + x, 80 + y, 1, 1);
        assertEquals(third[0], second[0]);
        Emulator.press(Emulator.FIRE);
        Emulator.waitScreen(0);
        assertTrue("the intro images are released", !Emulator.host().isLoaded(11));
        assertEquals("the menu lists Play, Options, Help and Quit", 3, Emulator.menu().findIdByType(6)
                - Emulator.menu().findIdByType(3));
    }
}
