/*
 * MIDlet entry point that keeps one static instance, builds the game screen on first start and
 * passes pause, resume and exit events to it; shutdown runs destroyApp first so options are saved
 * before the platform is told to end.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MIB extends MIDlet{

    private static MIB instance;
    private GameScreen2 gameScreen;

    public MIB() {
    }

    public void destroyApp(boolean unconditional) {
        gameScreen.menuView.saveOptions();
    }

    public static MIB getInstance() {
        return instance;
    }
    public static void shutdown() {
        // close the whole app
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }
    public void pauseApp() {
        gameScreen.onHide();
    }

    public void startApp() {
        // instance is null only before the first start or after shutdown, which tells a fresh
        // launch apart from a return from pauseApp; the static unit objects are cleared so a fresh
        // launch begins without them.
        if (instance == null) {
            BattleScreen.unitObjects = null;
            instance = this;
            gameScreen = new GameScreen2();
            Display.getDisplay( this ).setCurrent( gameScreen );
        } else {
            // returning from a pause
            gameScreen.onShow();
        }
    }

}
