/*
 * Checks inventory rules: stacking and the 78-slot limit, two-handed swords against shields, items
 * refused on the wrong target, back and fire on dialogs, refining with gems, and health that
 * survives recalcStats. Apart from direct addItem and consumeItem calls, each test buys items with
 * buyItem and drives the screen by key presses through TestHost. Field 19 of itemStats is the
 * stack count, and stats[5] is a character's current health.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class InventoryRulesTest {
    /** Opens the inventory on the map and moves the pointer to a tab. */
    private static void openTab(GameState game, int tab) {
        game.keyPressed(-6);
        TestHost.frames(game, 1);
        for (int i = 0; i < tab; ++i) {
            TestHost.press(game, Canvas.DOWN);
        }
    }

    @Test
    public void addItemMergesByNameUpToNinetyNineDropsANewNameInAFullBagAndConsumeItemCompacts() {
        InventoryScreen bag = TestHost.newGame().inventory;
        short[] stats = new short[22];
        // 95 plus 10 herbs stop at 99, and 120 shields are clamped to 99.
        bag.addItem("草药", "", stats, (short) 95);
        bag.addItem("长剑", "", stats, (short) 1);
        bag.addItem("木盾", "", stats, (short) 120);
        bag.addItem("草药", "", stats, (short) 10);
        assertEquals(99, bag.itemStats[0][19]);
        assertEquals(99, bag.itemStats[2][19]);

        // Using up the single long sword in slot 1 shifts the shield up into it and empties slot
        // 2.
        bag.consumeItem(2);
        assertEquals(98, bag.itemStats[2][19]);
        bag.consumeItem(1);
        assertEquals("木盾", bag.itemNames[1]);
        assertEquals(98, bag.itemStats[1][19]);
        assertNull(bag.itemNames[2]);
        assertEquals(1, bag.indexOfItem("木盾"));

        // Slots 2 to 77 fill the 78-slot bag. A new name after that is dropped, and the existing
        // slots keep their order.
        for (int i = 2; i < 78; ++i) {
            bag.addItem("物品" + i, "", stats, (short) 1);
        }
        bag.addItem("帐篷", "", stats, (short) 1);
        assertEquals(-1, bag.indexOfItem("帐篷"));
        assertEquals("物品77", bag.itemNames[77]);
        assertEquals("草药", bag.itemNames[0]);
    }

    @Test
    public void aTwoHandedSwordAndAShieldRefuseEachOther() {
        GameState game = TestHost.newGame();
        game.buyItem("双手大剑", (byte) 1);
        openTab(game, 0);
        // Three FIREs equip the two-handed sword, recorded as 2 in modifiers[0][15].
        TestHost.press(game, Canvas.FIRE);
        TestHost.press(game, Canvas.FIRE);
        TestHost.press(game, Canvas.FIRE);
        assertEquals(2, game.members[0].modifiers[0][15]);
        game.keyPressed(-7);
        TestHost.frames(game, 1);
        // While the two-handed sword is worn, the next tab's list refuses to open.
        TestHost.press(game, Canvas.DOWN);
        TestHost.press(game, Canvas.FIRE);
        assertFalse(game.inventory.listOpen);

        GameState other = TestHost.newGame();
        // With a shield already worn, the two-handed sword cannot be equipped: no action menu, no
        // list, and the weapon slot stays empty.
        other.members[0].itemNames[1] = "木盾";
        other.buyItem("双手大剑", (byte) 1);
        openTab(other, 0);
        TestHost.press(other, Canvas.FIRE);
        TestHost.press(other, Canvas.FIRE);
        assertFalse(other.inventory.inActionMenu);
        assertFalse(other.inventory.listOpen);
        assertNull(other.members[0].itemNames[0]);
    }

    /** Fire on the list's row once the list is drawn, then back, which also closes the list. */
    private static void fireOnRow(GameState game, int row) {
        TestHost.press(game, Canvas.FIRE);
        TestHost.frames(game, 1);
        for (int i = 0; i < row; ++i) {
            TestHost.press(game, Canvas.DOWN);
        }
        TestHost.press(game, Canvas.FIRE);
        // Each refused use leaves no item waiting for a target.
        assertEquals(0, game.inventory.pendingAction);
        game.keyPressed(-7);
        TestHost.frames(game, 1);
    }

    @Test
    public void itemsAreRefusedAtFullHealthOnTheFallenAndAsCraftingMaterial() {
        GameState game = TestHost.newGame();
        game.buyItem("草药", (byte) 1);
        game.buyItem("灵魂宝石", (byte) 1);
        game.buyItem("复活十字", (byte) 1);
        // The rows are 0 herb, 1 soul gem and 2 revival cross. The herb is refused at full health
        // and the gem because it is crafting material.
        openTab(game, 5);
        fireOnRow(game, 0);
        fireOnRow(game, 1);
        GameCharacter hero = game.members[0];
        hero.takeDamage(300);
        hero.alive = false;
        // Once the hero has fallen, the herb is refused again and the list closes.
        fireOnRow(game, 0);
        assertFalse(game.inventory.listOpen);

        TestHost.press(game, Canvas.FIRE);
        TestHost.press(game, Canvas.DOWN);
        TestHost.press(game, Canvas.DOWN);
        // The cross waits for a target (pendingAction 1). Choosing the hero revives it at 50
        // health and uses up the cross.
        TestHost.press(game, Canvas.FIRE);
        assertEquals(1, game.inventory.pendingAction);
        TestHost.press(game, Canvas.DOWN);
        TestHost.press(game, Canvas.FIRE);
        assertTrue(hero.alive);
        assertEquals(50, hero.stats[5]);
        assertEquals(-1, game.inventory.indexOfItem("复活十字"));
    }

    @Test
    public void backClosesTheUnequipDialogAndFireOnAnEmptiedRowDoesNothing() {
        GameState game = TestHost.newGame();
        game.buyItem("长剑", (byte) 1);
        openTab(game, 0);
        for (int i = 0; i < 4; ++i) {
            // Four FIREs on the long sword end at the unequip dialog, and back closes it without
            // unequipping.
            TestHost.press(game, Canvas.FIRE);
        }
        assertTrue(game.inventory.showingUnequipDialog);
        game.keyPressed(-7);
        TestHost.frames(game, 1);
        assertFalse(game.inventory.showingUnequipDialog);
        assertEquals("长剑", game.members[0].itemNames[0]);
        game.keyPressed(-7);
        TestHost.frames(game, 1);
        // Firing on the row the equipped sword left empty does nothing.
        for (int i = 0; i < 4; ++i) {
            TestHost.press(game, Canvas.DOWN);
        }
        TestHost.press(game, Canvas.FIRE);
        assertEquals("长剑", game.members[0].itemNames[0]);

        GameState other = TestHost.newGame();
        other.buyItem("草药", (byte) 1);
        other.buyItem("驱魔香", (byte) 1);
        other.buyItem("长剑", (byte) 1);
        openTab(other, 5);
        TestHost.press(other, Canvas.FIRE);
        TestHost.frames(other, 1);
        TestHost.press(other, Canvas.DOWN);
        TestHost.press(other, Canvas.FIRE);
        TestHost.press(other, Canvas.DOWN);
        TestHost.press(other, Canvas.FIRE);
        // After the incense in row 1 is used up, firing again on the shorter list leaves both the
        // sword and the herb counts at 1.
        assertEquals(-1, other.inventory.indexOfItem("驱魔香"));
        TestHost.press(other, Canvas.FIRE);
        TestHost.press(other, Canvas.DOWN);
        TestHost.press(other, Canvas.FIRE);
        assertEquals(1, other.inventory.itemStats[other.inventory.indexOfItem("长剑")][19]);
        assertEquals(1, other.inventory.itemStats[other.inventory.indexOfItem("草药")][19]);
    }

    @Test
    public void refiningNamesThePieceUsesTheGemAndNeedsTheRightOne() {
        GameState game = TestHost.newGame();
        game.buyItem("长剑", (byte) 2);
        game.buyItem("灵魂宝石", (byte) 1);
        openTab(game, 6);
        for (int i = 0; i < 4; ++i) {
            TestHost.press(game, Canvas.FIRE);
        }
        InventoryScreen bag = game.inventory;
        // Four FIREs refine one of the two long swords with the soul gem and stop at stage 4; UP
        // returns to stage 0.
        assertEquals(4, bag.craftStage);
        TestHost.press(game, Canvas.UP);
        assertEquals(0, bag.craftStage);
        assertEquals(1, bag.itemStats[bag.indexOfItem("长剑")][19]);
        assertEquals(-1, bag.indexOfItem("灵魂宝石"));
        short[] refined = bag.itemStats[bag.indexOfItem("长剑+1")];
        // The refined piece is named with +1, holds level 1 in field 21 and 14 in field 3. A
        // second refine with a blessing gem gives +2 with 16.
        assertEquals(1, refined[21]);
        assertEquals(14, refined[3]);
        assertEquals(0, refined[4]);

        game.buyItem("祝福宝石", (byte) 1);
        game.refine(bag.indexOfItem("长剑+1"));
        assertEquals(16, bag.itemStats[bag.indexOfItem("长剑+2")][3]);

        // a refined piece needs a blessing gem: without one the stage says so, any key goes back
        TestHost.press(game, Canvas.FIRE);
        TestHost.press(game, Canvas.DOWN);
        TestHost.press(game, Canvas.FIRE);
        assertEquals(3, bag.craftStage);
        TestHost.press(game, Canvas.LEFT);
        assertEquals(0, bag.craftStage);
    }

    @Test
    public void healingAndTheTentSurviveRecalcStats() {
        GameState game = TestHost.newGame();
        GameCharacter hero = game.members[0];
        hero.modifiers[2][6] = 40;
        hero.recalcStats();
        hero.takeDamage(200);
        // heal(500) stops at the raised full health of 290, and recalcStats keeps that value.
        hero.heal(500);
        assertEquals(290, hero.stats[5]);
        hero.recalcStats();
        assertEquals(290, hero.stats[5]);

        GameCharacter healer = game.members[2];
        healer.takeDamage(100);
        healer.ap = 1;
        game.buyItem("帐篷", (byte) 1);
        openTab(game, 5);
        // The tent, used from tab 5, restores the healer to 150 health and 5 AP, and the later
        // recalcStats keeps both.
        TestHost.press(game, Canvas.FIRE);
        TestHost.press(game, Canvas.FIRE);
        TestHost.press(game, Canvas.DOWN);
        TestHost.press(game, Canvas.FIRE);
        healer.recalcStats();
        assertEquals(150, healer.stats[5]);
        assertEquals(5, healer.ap);
        assertTrue(game.showMessage);
    }
}
