/*
 * Checks the shop's limits through key presses. The quantity stays between 1 and 99 when buying
 * and is capped at the held stack when selling. Paging stops at the first and last page, and a
 * purchase costing more than the gold leaves for the map with a message. The purchase list skips
 * rows whose column 13 is 0, and the sale list shows only held items. The helpers open the
 * purchase list from the star key and push a chosen quantity through to a finished deal.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ShopRulesTest {
    /** Opens the shop's purchase list. */
    private static GameState openPurchases() {
        GameState game = TestHost.newGame();
        // The star key switches to the shop, but only after a frame. FIRE then takes the first
        // menu choice, which is the purchase list.
        game.keyPressed(Canvas.KEY_STAR);
        TestHost.frames(game, 1);
        TestHost.press(game, Canvas.FIRE);
        return game;
    }

    /** Presses a key a number of times. */
    private static void repeat(GameState game, int gameAction, int times) {
        for (int i = 0; i < times; ++i) {
            TestHost.press(game, gameAction);
        }
    }

    /** Confirms the quantity and the deal, and dismisses the result. */
    private static void confirm(GameState game) {
        // The first FIRE accepts the quantity. DOWN then moves to the second choice before the
        // next FIRE, and the last FIRE dismisses the result.
        TestHost.press(game, Canvas.FIRE);
        TestHost.press(game, Canvas.DOWN);
        TestHost.press(game, Canvas.FIRE);
        TestHost.press(game, Canvas.FIRE);
    }

    @Test
    public void quantitiesStayWithinOneAndNinetyNineAndTheStackWhenSelling() {
        GameState game = openPurchases();
        game.inventory.gold = 99999;
        // DOWN selects the second row, the two-handed sword costing 400.
        TestHost.press(game, Canvas.DOWN);
        TestHost.press(game, Canvas.FIRE);
        // From the starting quantity of 1, two LEFT presses stay at 1, and 100 RIGHT presses stop
        // at 99.
        repeat(game, Canvas.LEFT, 2);
        repeat(game, Canvas.RIGHT, 100);
        confirm(game);
        assertEquals(99, game.inventory.itemStats[game.inventory.indexOfItem("双手大剑")][19]);

        // The expected gold below charges nothing for this direct buy.
        game.buyItem("木盾", (byte) 2);
        // Backing out of the purchase list leads to the shop menu, where DOWN and FIRE open the
        // sale list. The second DOWN then reaches the shield, held after the sword.
        game.keyPressed(-7);
        TestHost.frames(game, 1);
        TestHost.press(game, Canvas.DOWN);
        TestHost.press(game, Canvas.FIRE);
        TestHost.press(game, Canvas.DOWN);
        TestHost.press(game, Canvas.FIRE);
        // Five RIGHT presses would make the quantity 6, but it stops at the held 2, so the whole
        // stack is sold. Gold works out to 99999 − 39600 + 2 × 14 = 60427.
        repeat(game, Canvas.RIGHT, 5);
        confirm(game);
        assertEquals(-1, game.inventory.indexOfItem("木盾"));
        assertEquals(99999 - 99 * 400 + 2 * (70 / 5), game.inventory.gold);
    }

    @Test
    public void pagingClampsAtTheFirstAndLastPage() {
        GameState game = openPurchases();
        // The rows per page come from 166 pixels of list height. For example, a font height of 16
        // gives 166 / 22 = 7 rows, so the last page begins at row 12 / 7 × 7 = 7.
        int perPage = 166 / (GameState.fontHeight + 6);
        // thirteen rows are listed; the first one of the last page is bought
        repeat(game, Canvas.RIGHT, 5);
        TestHost.press(game, Canvas.FIRE);
        confirm(game);
        assertEquals(game.itemTable.texts[12 / perPage * perPage][0], game.inventory.itemNames[0]);
        // Five LEFT presses clamp at the first page, and its first row is the long sword. It lands
        // in bag slot 1 because slot 0 already holds the first purchase.
        repeat(game, Canvas.LEFT, 5);
        TestHost.press(game, Canvas.FIRE);
        confirm(game);
        assertEquals("长剑", game.inventory.itemNames[1]);
    }

    @Test
    public void aPurchaseAboveTheGoldLeavesForTheMapAndSaysSo() {
        GameState game = openPurchases();
        game.inventory.gold = 100;
        TestHost.press(game, Canvas.DOWN);
        TestHost.press(game, Canvas.FIRE);
        // The refusal comes when the quantity of 1 is accepted, before the deal is confirmed. The
        // 400 price exceeds 100, so the mode, message, gold and bag all show that nothing was
        // bought.
        TestHost.press(game, Canvas.FIRE);
        assertEquals(GameState.MAP, game.mode);
        assertTrue(game.showMessage);
        assertEquals("金币不足", game.message);
        assertEquals(100, game.inventory.gold);
        assertEquals(-1, game.inventory.indexOfItem("双手大剑"));
    }

    @Test
    public void thePurchaseListSkipsUnlistedRows() {
        GameState game = openPurchases();
        // Setting column 13 of row 1 to 0 hides that row. DOWN then lands on the next listed row,
        // the short blade costing 80, and the starting gold is 1000.
        game.itemTable.stats[1][13] = 0;
        TestHost.press(game, Canvas.DOWN);
        TestHost.press(game, Canvas.FIRE);
        confirm(game);
        assertEquals("短刀", game.inventory.itemNames[0]);
        assertEquals(1000 - 80, game.inventory.gold);
    }

    @Test
    public void theSaleListRowsAreTheHeldItemsAndFireOnAnEmptyListLetsBackOut() {
        GameState game = TestHost.newGame();
        game.keyPressed(Canvas.KEY_STAR);
        TestHost.frames(game, 1);
        TestHost.press(game, Canvas.DOWN);
        TestHost.press(game, Canvas.FIRE);
        // With nothing held, FIRE on the empty sale list opens nothing. The two back presses then
        // return to the shop menu and then to the map.
        TestHost.press(game, Canvas.FIRE);
        game.keyPressed(-7);
        TestHost.frames(game, 1);
        game.keyPressed(-7);
        TestHost.frames(game, 1);
        assertEquals(GameState.MAP, game.mode);

        // an empty slot between two held items takes no row
        GameState other = TestHost.newGame();
        other.buyItem("长剑", (byte) 1);
        other.buyItem("短刀", (byte) 1);
        other.buyItem("木盾", (byte) 1);
        // Zeroing the count of bag slot 1 empties it, so the sale rows are the long sword and then
        // the shield. DOWN therefore sells the shield for 70 / 5 = 14.
        other.inventory.itemStats[1][19] = 0;
        other.keyPressed(Canvas.KEY_STAR);
        TestHost.frames(other, 1);
        TestHost.press(other, Canvas.DOWN);
        TestHost.press(other, Canvas.FIRE);
        TestHost.press(other, Canvas.DOWN);
        TestHost.press(other, Canvas.FIRE);
        confirm(other);
        assertEquals("长剑", other.inventory.itemNames[0]);
        assertEquals(-1, other.inventory.indexOfItem("木盾"));
        assertEquals(1000 + 70 / 5, other.inventory.gold);
    }
}
