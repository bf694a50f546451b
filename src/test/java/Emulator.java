import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts MIB in MicroEmulator's headless host the way the README starts it (record stores in
 * files under a fresh home folder), presses its keys and waits for what the game shows.
 */
public final class Emulator {

    public static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, BACK = -21;

    public interface Condition {
        boolean holds();
    }

    private Emulator() {
    }

    /** A first start, with empty record stores. */
    public static void start() {
        File home = new File(System.getProperty("java.io.tmpdir"), "mib-" + System.nanoTime());
        home.mkdirs();
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.awt.headless", "true");
        restart();
    }

    /** Starts the MIDlet again in a new emulator that keeps the record stores. */
    public static void restart() {
        final GameScreen2 before = GameScreen2.instance;
        new Thread(new Runnable() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "file",
                    "-d", "org/microemu/device/default/mib-device.xml", "MIB", "--propertiesjad", "emulator/MIB.jad"});
            }
        }).start();
        waitUntil("the game canvas is shown", new Condition() {
            public boolean holds() {
                return GameScreen2.instance != before && host().isShown() && host().menuView != null;
            }
        });
    }

    public static GameScreen2 host() {
        return GameScreen2.instance;
    }

    public static GameScreen menu() {
        return host().menuView;
    }

    public static BattleScreen game() {
        return host().gameLogic;
    }

    public static void waitUntil(String what, Condition c) {
        long end = System.currentTimeMillis() + 40000;
        while (System.currentTimeMillis() < end) {
            try {
                if (c.holds()) {
                    return;
                }
            } catch (RuntimeException e) {
                // not there yet
            }
            sleep(20);
        }
        assertTrue(what, c.holds());
    }

    public static void waitScreen(final int screen) {
        waitUntil("screen " + screen, new Condition() {
            public boolean holds() {
                return menu().screenState == screen;
            }
        });
        // The state is set before the screen's widgets are built, in the same pass of the game loop.
        final int frame = frame();
        waitUntil("the widgets of screen " + screen, () -> frame() > frame + 1);
    }

    private static int frame() {
        try {
            return field(GameScreen2.class, "frameCount").getInt(host());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Presses and releases each key in turn. */
    public static void press(int... keyCodes) {
        for (int i = 0; i < keyCodes.length; i++) {
            hold(keyCodes[i], 60);
            sleep(150);
        }
    }

    /** The release goes to the display that had the press, which a key that quits has ended by then. */
    public static void hold(int keyCode, long ms) {
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        display.keyPressed(keyCode);
        sleep(ms);
        display.keyReleased(keyCode);
    }

    /** Holds the key down until the condition holds. */
    public static void walk(int keyCode, Condition until) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        try {
            waitUntil("walked far enough", until);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        }
    }

    /** The tile the agent stands on, x or y. */
    public static int agentTile(boolean x) {
        int i = BattleScreen.focusIndex;
        return (x ? BattleScreen.posX[i] : BattleScreen.posY[i]) >> 8;
    }

    /** Walks the agent through the first level to its exit pad, until the results show. */
    public static void winBootCamp() {
        walk(RIGHT, () -> BattleScreen.posX[BattleScreen.focusIndex] >= 14 * 256 + 128);
        walk(DOWN, () -> BattleScreen.posY[BattleScreen.focusIndex] >= 10 * 256 + 128);
        walk(RIGHT, () -> GameScreen2.isOverlayOpen());
        waitScreen(22);
    }

    /** A first start, a new story from the main menu, and its first level won. */
    public static void winFirstStoryLevel() {
        start();
        toMainMenu(false);
        choose(3);
        choose(9);
        waitForPlay();
        winBootCamp();
    }

    /** From the main menu straight into a level, as the level list starts one. */
    public static void playLevel(int level) {
        host().enqueueEvent(111, level, null);
        waitForPlay();
    }

    /** Opens the in-game menu, which stops the game's ticks, so a test can call into it alone. */
    public static void freeze() {
        press(BACK);
        waitScreen(20);
    }

    /** Puts a unit on the centre of a tile the way the game moves units. */
    public static void place(int unit, int tileX, int tileY) {
        BattleScreen.lastX = (tileX << 8) + 128;
        BattleScreen.edgeY = (tileY << 8) + 128;
        BattleScreen.edgeHeight = 0;
        TileSheet.relocateUnit(unit);
    }

    /** From the start through the logos, the sound question and the intro to the main menu. */
    public static void toMainMenu(boolean sound) {
        waitUntil("the sound question", new Condition() {
            public boolean holds() {
                if (menu().screenState == 9) {
                    press(FIRE);
                }
                return menu().screenState == 7;
            }
        });
        if (!sound) {
            press(DOWN);
        }
        press(FIRE);
        waitUntil("the main menu", new Condition() {
            public boolean holds() {
                if (menu().screenState == 9) {
                    press(FIRE);
                }
                return menu().screenState == 0;
            }
        });
    }

    /** The first widget of the current screen with this type (GameScreen's widget types). */
    public static int widgetOfType(int type) {
        int id = 0;
        while (menu().typeOf(id) != type) {
            id++;
        }
        return id;
    }

    /** Focuses the menu button that carries this id (label ids + 1000) and fires it. */
    public static void choose(final int id) {
        waitUntil("button " + id, new Condition() {
            public boolean holds() {
                return menu().findIdByType(id) != -1;
            }
        });
        for (int n = 0; menu().focusIndex != menu().findIdByType(id); n++) {
            assertTrue("focus reaches button " + id + " on screen " + menu().screenState + " focus " + menu().focusIndex + " at " + menu().findIdByType(id), n < 20);
            press(DOWN);
        }
        press(FIRE);
    }

    /**
     * Waits until a level's briefing opens and is paged through (the briefing saves the game), and
     * the level is in play. A retried level has its old save until then.
     */
    public static void waitForPlay() {
        waitUntil("the level's briefing", () -> TileSheet.dialogOpen);
        waitUntil("a level in play", new Condition() {
            public boolean holds() {
                if (TileSheet.dialogOpen && TileSheet.isPanelSettled()) {
                    press(FIRE);
                    sleep(300);
                }
                return BattleScreen.isTutorial() && host().hasSaveData() && !GameScreen2.isOverlayOpen()
                        && !TileSheet.cutsceneActive && TileSheet.isPanelSettled();
            }
        });
    }

    /** A private field of the game's code. */
    public static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
