/*
 * Saves and restores a full party and bag through the slot screen's keys. The pound key and one
 * frame open SLOTS mode, and FIRE saves to slot 0. The test then scrambles the bag, the healer's
 * gear and vitals, and the leader's position. RIGHT followed by FIRE loads the record again and
 * returns to MAP, after which every scrambled value must read as it did at save time.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class SaveTest {
    @Test
    public void saveToASlotThenLoadItBack() {
        GameState game = TestHost.newGame();
        GameCharacter healer = game.members[2];
        // Column 19 of itemStats is read back as this stack's size, 3.
        game.buyItem("草药", (byte) 3);
        game.inventory.gold = 345;
        healer.itemNames[2] = "皮甲";
        healer.modifiers[2][4] = 8;
        healer.recalcStats();
        // The damage leaves stats[5] at 110. The heal below would raise it, so 110 after the load
        // proves the saved value came back.
        healer.takeDamage(40);
        healer.ap = 2;
        game.members[0].animator.setPosition(120, 236);

        // The mode is checked only after one painted frame has run.
        game.keyPressed(Canvas.KEY_POUND);
        TestHost.frames(game, 1);
        assertEquals(GameState.SLOTS, game.mode);
        TestHost.press(game, Canvas.FIRE);
        assertTrue(game.saveSlots.hasRecords(0));

        game.inventory.clearAll();
        game.inventory.gold = 1;
        healer.itemNames[2] = null;
        healer.modifiers[2][4] = 0;
        healer.heal(100);
        healer.recalcStats();
        healer.alive = false;
        game.members[0].animator.setPosition(0, 0);

        game.keyPressed(-7); // closes the saved message
        TestHost.press(game, Canvas.RIGHT);
        TestHost.press(game, Canvas.FIRE);
        assertEquals(GameState.MAP, game.mode);
        assertEquals(345, game.inventory.gold);
        assertEquals(3, game.inventory.itemStats[game.inventory.indexOfItem("草药")][19]);
        assertEquals("恢复80点HP", game.inventory.itemDescs[0]);
        // The saved bag held just the herb stack, so slot 1 stays empty once the load refills the
        // cleared bag.
        assertNull(game.inventory.itemNames[1]);
        assertEquals("皮甲", healer.itemNames[2]);
        // Defense was recalculated to match the zeroed modifier before the load. Reading 8 shows
        // the loaded modifier feeds the derived stat again.
        assertEquals(8, healer.getDefense());
        assertEquals(110, healer.stats[5]);
        assertEquals(2, healer.ap);
        assertTrue(healer.alive);
        assertEquals(120, game.members[0].animator.getX());
        assertEquals(236, game.members[0].animator.getY());
    }
}
