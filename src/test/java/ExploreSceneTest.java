/*
 * Walks through the opening scene using TestHost key presses. It checks the start position taken
 * from sceneData.roleStart, a step down, a step refused by the house's table, talking to an NPC
 * and opening a chest. Results are read from the mover, the text box, the box regions and the
 * inventory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ExploreSceneTest {
    @Test
    public void walkTalkAndOpenTheBox() {
        GameState game = TestHost.newGame();
        Mover leader = game.members[0].animator;
        assertEquals(game.sceneData.roleStart[0][0], leader.getX());
        assertEquals(game.sceneData.roleStart[0][1], leader.getY());
        assertEquals(2, game.npcs.length);

        // Holding DOWN for 2 moves the leader 8 pixels.
        TestHost.hold(game, Canvas.DOWN, 2);
        assertEquals(game.sceneData.roleStart[0][1] + 8, leader.getY());
        // feet just below the house's table rectangle (96, 64, 64, 48): the step up is refused
        leader.setPosition(110, 78);
        TestHost.hold(game, Canvas.UP, 3);
        assertEquals(78, leader.getY());

        leader.setPosition(game.npcs[0].posX, game.npcs[0].posY);
        TestHost.press(game, Canvas.FIRE);
        assertEquals(GameState.TALK, game.mode);
        assertEquals(game.sceneData.ndTexts[0][0], new String(game.text.chars));

        game.mode = GameState.MAP;
        int[] box = game.box.boxRegions[2];
        leader.setPosition(box[0], box[1]);
        TestHost.press(game, Canvas.FIRE);
        // The box's fifth field becomes 2, and a single fine steel sword lands in the bag, with
        // its count in field 19.
        assertEquals(2, box[4]);
        int slot = game.inventory.indexOfItem("精钢剑");
        assertTrue(slot >= 0);
        assertEquals(1, game.inventory.itemStats[slot][19]);
        assertTrue(game.showMessage);
    }
}
