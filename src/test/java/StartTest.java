import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Runs in a test JVM of its own (surefire does not reuse forks), as the game's frames keep running. */
public class StartTest {
    @Test
    public void theHostStartsTheGameOnSceneTwoAndItsFramesRun() throws InterruptedException {
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "GameMIDlet" });
        // the display shows what startApp set once its event is dispatched
        Displayable shown = null;
        for (int i = 0; i < 50 && shown == null; ++i) {
            Thread.sleep(100);
            shown = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
        }
        assertTrue(shown instanceof GameState);
        assertEquals(2, GameState.currentIndex);
        int tick = GameState.animTick;
        Thread.sleep(500);
        assertTrue(GameState.animTick > tick);
    }
}
