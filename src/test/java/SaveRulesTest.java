import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveRulesTest {
    @Test
    public void loadingAnEmptySlotDoesNothing() throws Exception {
        GameState game = TestHost.newGame();
        RecordStore store = game.saveSlots.stores[2];
        for (RecordEnumeration records = store.enumerateRecords(null, null, false); records.hasNextElement();) {
            store.deleteRecord(records.nextRecordId());
        }
        game.canvas.gold = 77;
        game.loadGame(2);
        assertFalse(game.saveSlots.hasRecords(2));
        assertEquals(77, game.canvas.gold);
        assertFalse(game.showMessage);
    }

    @Test
    public void anOpenedBoxStaysOpenInTheRestartedGame() {
        GameState game = TestHost.newGame();
        int[] box = game.box.boxRegions[2];
        game.members[0].animator.setPosition(box[0], box[1]);
        TestHost.press(game, Canvas.FIRE);
        game.keyPressed(-7); // closes the box's message
        game.saveGame(1);

        GameState restarted = TestHost.newGame();
        restarted.loadGame(1);
        assertEquals(2, restarted.box.boxRegions[2][4]);
        restarted.keyPressed(-7);
        restarted.members[0].animator.setPosition(box[0], box[1]);
        TestHost.press(restarted, Canvas.FIRE);
        assertEquals(1, restarted.canvas.itemStats[restarted.canvas.indexOfItem("精钢剑")][19]);
    }

    @Test
    public void savingTwiceReplacesTheRecord() throws Exception {
        GameState game = TestHost.newGame();
        game.canvas.gold = 10;
        game.saveGame(1);
        game.canvas.gold = 20;
        game.saveGame(1);
        assertEquals(1, game.saveSlots.stores[1].getNumRecords());
        game.canvas.gold = 30;
        game.loadGame(1);
        assertEquals(20, game.canvas.gold);
    }
}
