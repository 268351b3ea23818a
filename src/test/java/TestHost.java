import javax.microedition.lcdui.Image;

/**
 * Starts MicroEmulator's headless device once per test JVM and drives a GameState the way its
 * frame loop and key events do.
 */
final class TestHost {
    private static boolean started;

    static synchronized GameState newGame() {
        if (!started) {
            org.microemu.app.Headless.main(new String[] { "--usesystemclassloader" });
            started = true;
        }
        // no random encounter while a test walks, unless the test asks for one
        GameState.repelActive = true;
        return new GameState();
    }

    static Image frames(GameState game, int count) {
        Image image = Image.createImage(GameState.screenWidth, GameState.screenHeight);
        for (int i = 0; i < count; ++i) {
            ++GameState.animTick;
            game.paint(image.getGraphics());
        }
        return image;
    }

    /** Presses and releases a game action key, with one frame between. */
    static void press(GameState game, int gameAction) {
        game.keyPressed(game.getKeyCode(gameAction));
        frames(game, 1);
        game.keyReleased(game.getKeyCode(gameAction));
    }

    /** Holds a game action key for a number of frames. */
    static void hold(GameState game, int gameAction, int count) {
        game.keyPressed(game.getKeyCode(gameAction));
        frames(game, count);
        game.keyReleased(game.getKeyCode(gameAction));
    }
}
