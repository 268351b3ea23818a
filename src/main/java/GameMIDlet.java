/*
 * Starts the game once: the first startApp shows the game canvas and runs its frame loop on a new
 * thread, and destroyApp stops the music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {
    GameState game;

    protected final void startApp() {
        // startApp runs again after a pause, so this check keeps a second canvas and loop thread
        // from starting.
        if (this.game == null) {
            this.game = new GameState();
            Display.getDisplay(this).setCurrent(this.game);
            new Thread(this.game).start();
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(boolean unconditional) {
        this.game.midi.stopPlayback();
    }
}
