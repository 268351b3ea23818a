/*
 * Checks map rules: walking animation, clamping at the map edge with the camera, the foot-box
 * collision test, and the talk box that types each line and moves on with FIRE. Tests press keys
 * through the game or TestHost and read the leader's animator, the camera statics and the text box
 * fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class MapRulesTest {
    @Test
    public void walkingPlaysTheDirectionsFramesAndStopsAtTheMapEdge() {
        GameState game = TestHost.newGame();
        GameCharacter leader = game.members[0];
        // After three frames of holding LEFT the walk-left animation is at frame 4; releasing the
        // key switches to standing left.
        game.keyPressed(game.getKeyCode(Canvas.LEFT));
        TestHost.frames(game, 3);
        assertSame(leader.walkLeft, leader.animator.data);
        assertEquals(4, leader.animator.point.getFrame());
        game.keyReleased(game.getKeyCode(Canvas.LEFT));
        TestHost.frames(game, 1);
        assertSame(leader.standLeft, leader.animator.data);

        // At either map edge the leader stays put, and the camera stops at 0 or at pixelWidth
        // minus screenWidth.
        leader.animator.setPosition(0, 300);
        TestHost.hold(game, Canvas.LEFT, 2);
        assertEquals(0, leader.animator.getX());
        assertEquals(0, GameState.cameraX);
        leader.animator.setPosition(game.tiles.pixelWidth - leader.frameWidth, 300);
        TestHost.hold(game, Canvas.RIGHT, 2);
        assertEquals(game.tiles.pixelWidth - leader.frameWidth, leader.animator.getX());
        assertEquals(game.tiles.pixelWidth - GameState.screenWidth, GameState.cameraX);
    }

    @Test
    public void theFootBoxCollidesEvenWhenOnlyTouching() {
        GameCharacter character = TestHost.newGame().members[1];
        character.animator.setPosition(0, 0);
        // the foot box is 8 x 4 at (6, 38)
        assertTrue(character.collidesWith(14, 42, 5, 5));
        assertFalse(character.collidesWith(15, 42, 5, 5));
        assertFalse(character.collidesWith(0, 0, 20, 37));
    }

    @Test
    public void talkTypesEachLineInItsColoursAndReturnsToTheMap() {
        GameState game = TestHost.newGame();
        AnimatedSprite chief = game.npcs[0];
        game.members[0].animator.setPosition(chief.posX, chief.posY);
        TestHost.press(game, Canvas.FIRE);
        TestHost.frames(game, 3);
        // One character is typed per frame.
        assertEquals(3, game.text.charIndex);
        // line 0 holds b...a: the words between are drawn green, the two letters not at all
        Image shown = TestHost.frames(game, game.text.charCount);
        int[] pixels = new int[GameState.screenWidth * 60];
        shown.getRGB(pixels, 0, GameState.screenWidth, 0, GameState.screenHeight - 60, GameState.screenWidth, 60);
        int green = 0;
        for (int i = 0; i < pixels.length; ++i) {
            green += (pixels[i] & 0xFFFFFF) == 0x00FF00 ? 1 : 0;
        }
        assertTrue(green > 0);

        for (int line = 1; line < 3; ++line) {
            // FIRE on a finished line starts the next one at character 0, and FIRE while typing
            // shows the whole line. After the third line, FIRE returns to the map.
            TestHost.press(game, Canvas.FIRE);
            assertEquals(game.sceneData.ndTexts[0][line], new String(game.text.chars));
            assertEquals(0, game.text.charIndex);
            TestHost.press(game, Canvas.FIRE);
            assertEquals(game.text.charCount, game.text.charIndex);
        }
        TestHost.press(game, Canvas.FIRE);
        assertEquals(GameState.MAP, game.mode);
    }
}
