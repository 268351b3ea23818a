/*
 * Checks that a save keeps an opened box opened in a fresh GameState, and that saving twice to one
 * slot leaves a single record. Each test drives the game through keys and the save and load calls,
 * then reads the loaded state back.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveRulesTest {
    @Test
    public void anOpenedBoxStaysOpenInTheRestartedGame() {
        GameState game = TestHost.newGame();
        int[] box = game.box.boxRegions[2];
        // The lead member is placed on the box's first two coordinates so that FIRE acts on that
        // box.
        game.members[0].animator.setPosition(box[0], box[1]);
        TestHost.press(game, Canvas.FIRE);
        game.keyPressed(-7); // closes the box's message
        game.saveGame(1);

        GameState restarted = TestHost.newGame();
        restarted.loadGame(1);
        // After loading, field 4 of that box region reads 2. A second FIRE on the same spot must
        // then add nothing, so the sword count stays at the 1 from the first opening.
        assertEquals(2, restarted.box.boxRegions[2][4]);
        restarted.keyPressed(-7);
        restarted.members[0].animator.setPosition(box[0], box[1]);
        TestHost.press(restarted, Canvas.FIRE);
        assertEquals(1, restarted.inventory.itemStats[restarted.inventory.indexOfItem("精钢剑")][19]);
    }

    @Test
    public void savingTwiceReplacesTheRecord() throws Exception {
        GameState game = TestHost.newGame();
        game.inventory.gold = 10;
        game.saveGame(1);
        game.inventory.gold = 20;
        game.saveGame(1);
        // The second save replaces the first record rather than adding another one.
        assertEquals(1, game.saveSlots.stores[1].getNumRecords());
        // Gold is set to 30 before loading so the check shows that the load overwrote the live
        // value with the later save's 20.
        game.inventory.gold = 30;
        game.loadGame(1);
        assertEquals(20, game.inventory.gold);
    }
}
