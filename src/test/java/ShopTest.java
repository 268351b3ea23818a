/*
 * Buys two long swords and sells one back, then leaves the shop, all through key presses. Gold is
 * read before the shop opens, so each check is relative to that starting amount.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ShopTest {
    @Test
    public void buyTwoSellOneAndLeave() {
        GameState game = TestHost.newGame();
        InventoryScreen bag = game.inventory;
        int gold = bag.gold;
        game.keyPressed(Canvas.KEY_STAR);
        TestHost.frames(game, 1);
        assertEquals(GameState.SHOP, game.mode);

        // The first FIRE opens the purchase list and the second picks its first row, the long
        // sword. RIGHT raises the quantity to 2 before the deal is confirmed, so the cost is 2 ×
        // 150 = 300.
        TestHost.press(game, Canvas.FIRE);
        TestHost.press(game, Canvas.FIRE);
        TestHost.press(game, Canvas.RIGHT);
        TestHost.press(game, Canvas.FIRE);
        TestHost.press(game, Canvas.DOWN);
        TestHost.press(game, Canvas.FIRE);
        TestHost.press(game, Canvas.FIRE);
        assertEquals(2, bag.itemStats[bag.indexOfItem("长剑")][19]);
        assertEquals(gold - 2 * 150, bag.gold);

        // Backing out of the purchase list leads to the shop menu. There DOWN and FIRE open the
        // sale list, the next FIRE picks the sword, and the following FIRE accepts a quantity of
        // 1.
        game.keyPressed(-7);
        TestHost.frames(game, 1);
        TestHost.press(game, Canvas.DOWN);
        TestHost.press(game, Canvas.FIRE);
        TestHost.press(game, Canvas.FIRE);
        TestHost.press(game, Canvas.FIRE);
        TestHost.press(game, Canvas.DOWN);
        TestHost.press(game, Canvas.FIRE);
        TestHost.press(game, Canvas.FIRE);
        assertEquals(1, bag.itemStats[bag.indexOfItem("长剑")][19]);
        // The sale brings in 100 / 5 = 20, not a share of the 150 purchase price.
        assertEquals(gold - 2 * 150 + 100 / 5, bag.gold);

        // Each back press needs a frame to take effect. Two of them leave the sale list and then
        // the shop menu.
        game.keyPressed(-7);
        TestHost.frames(game, 1);
        game.keyPressed(-7);
        TestHost.frames(game, 1);
        assertEquals(GameState.MAP, game.mode);
    }
}
