/*
 * Opens the inventory from the map with -6, uses a herb on the wounded leader, equips a long
 * sword, then backs out to the map. The herb brings health to 230 and is used up. The sword lifts
 * attack from 6 to 18 without changing health and leaves its bag slot empty.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InventoryTest {
    @Test
    public void equipAndHealFromTheInventoryOpenedOnTheMap() {
        GameState game = TestHost.newGame();
        GameCharacter hero = game.members[0];
        game.buyItem("长剑", (byte) 1);
        game.buyItem("草药", (byte) 1);
        hero.takeDamage(100);

        game.keyPressed(-6);
        TestHost.frames(game, 1);
        assertEquals(GameState.INVENTORY, game.mode);
        for (int i = 0; i < 5; ++i) {
            TestHost.press(game, Canvas.DOWN);
        }
        TestHost.press(game, Canvas.FIRE);
        TestHost.press(game, Canvas.FIRE);
        TestHost.press(game, Canvas.DOWN);
        TestHost.press(game, Canvas.FIRE);
        assertEquals(230, hero.stats[5]);
        assertEquals(-1, game.inventory.indexOfItem("草药"));
        assertTrue(game.showMessage);

        game.keyPressed(-7);
        game.keyPressed(-7);
        TestHost.frames(game, 1);
        TestHost.press(game, Canvas.DOWN);
        TestHost.press(game, Canvas.DOWN);
        TestHost.press(game, Canvas.FIRE);
        TestHost.press(game, Canvas.FIRE);
        TestHost.press(game, Canvas.FIRE);
        assertEquals("长剑", hero.itemNames[0]);
        assertEquals(18, hero.getAttack());
        assertEquals(230, hero.stats[5]);
        assertNull(game.inventory.itemNames[0]);

        // Two back presses, each followed by a frame, leave the inventory for the map.
        game.keyPressed(-7);
        TestHost.frames(game, 1);
        game.keyPressed(-7);
        TestHost.frames(game, 1);
        assertEquals(GameState.MAP, game.mode);
    }
}
