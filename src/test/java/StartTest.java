import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

    @Test
    public void midletShowsTheGameCanvas() {
        Emulator.start();
        assertTrue(Emulator.current() instanceof GameScreen2);
    }
}
