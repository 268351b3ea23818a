/*
 * Checks battle rules and sprite drawing on games built by TestHost.newGame. The tests cover the
 * repel countdown, buff timing, AP costs, healing and revival, recovery after defeat, sprite
 * images that depend on the weapon, sprite file parsing, mirrored drawing and damage numbers. Most
 * tests drive the game only through key presses and TestHost frame steps, then read public fields
 * of GameState, GameCharacter and SpellSprite. Pixel checks draw into a mutable image and read the
 * colours back through colourAt.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BattleRulesTest {
    /** A battle against enemies that cannot hurt. */
    private static GameState harmlessBattle() {
        GameState game = TestHost.newGame();
        game.startBattle();
        for (int i = 0; i < game.enemies.length; ++i) {
            // With zero attack, enemy turns pass during frame steps without changing the health
            // and AP values the tests assert.
            game.enemies[i].attack = 0;
        }
        return game;
    }

    private static int colourAt(Image image, int x, int y) {
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        // Masking off the alpha byte lets results compare against plain 0xRRGGBB values.
        return pixel[0] & 0xFFFFFF;
    }

    /** Walks one step down from the same place. */
    private static void step(GameState game) {
        // Resetting to the same point before each step keeps the walk inside the same open
        // stretch, however many steps a test takes.
        game.members[0].animator.setPosition(200, 180);
        TestHost.hold(game, Canvas.DOWN, 1);
    }

    @Test
    public void theRepelIncenseKeepsBattlesAwayForTwoHundredSteps() {
        GameState game = TestHost.newGame();
        // The flag is static, so it is cleared in case another test left it set; the seeded Random
        // makes the later encounter reproducible.
        GameState.repelActive = false;
        game.random = new Random(1);
        game.buyItem("驱魔香", (byte) 1);
        // The -6 key opens the inventory. Five DOWN presses reach tab 5, and FIRE, FIRE, DOWN,
        // FIRE uses the first item there, the same sequence InventoryTest uses for the herb.
        game.keyPressed(-6);
        for (int i = 0; i < 5; ++i) {
            TestHost.press(game, Canvas.DOWN);
        }
        TestHost.press(game, Canvas.FIRE);
        TestHost.press(game, Canvas.FIRE);
        TestHost.press(game, Canvas.DOWN);
        TestHost.press(game, Canvas.FIRE);
        game.keyPressed(-7);
        TestHost.frames(game, 1);
        game.keyPressed(-7);
        TestHost.frames(game, 1);
        assertTrue(GameState.repelActive);
        // The repel is still on after 199 steps and off after the 200th, so it lasts exactly 200
        // steps.
        for (int steps = 0; steps < 199; ++steps) {
            step(game);
        }
        assertTrue(GameState.repelActive);
        step(game);
        assertFalse(GameState.repelActive);
        assertEquals(GameState.MAP, game.mode);
        for (int steps = 0; steps < 500 && game.mode == GameState.MAP; ++steps) {
            step(game);
        }
        assertEquals(GameState.BATTLE, game.mode);
    }

    @Test
    public void aBuffEndsWithTheBattleItRanIn() {
        GameState game = harmlessBattle();
        GameCharacter hero = game.members[0];
        // UP then FIRE in the battle menu applies the buff, which raises attack from 6 to 66.
        TestHost.press(game, Canvas.UP);
        TestHost.press(game, Canvas.FIRE);
        assertEquals(66, hero.getAttack());
        for (int i = 0; i < game.enemies.length; ++i) {
            game.enemies[i].alive = false;
        }
        TestHost.frames(game, 20);
        assertEquals(GameState.MAP, game.mode);
        assertEquals(6, hero.getAttack());
        assertEquals(0, hero.buffTimer);
    }

    @Test
    public void aSkillWithoutEnoughApIsRefused() {
        GameState game = harmlessBattle();
        // With no AP, the skill picked by DOWN, FIRE is refused: the message is set, and neither
        // the battle step nor the acting member moves on.
        game.members[0].ap = 0;
        TestHost.press(game, Canvas.DOWN);
        TestHost.press(game, Canvas.FIRE);
        assertEquals("AP不足", game.message);
        assertEquals(0, game.battleStep);
        assertEquals(0, game.actor);
    }

    @Test
    public void theHealerHealsAnAllyAndRevivesTheFallenAtHalfHealth() {
        GameState game = harmlessBattle();
        for (int i = 0; i < 2; ++i) {
            game.members[i].takeDamage(400);
            game.members[i].alive = false;
        }
        GameCharacter healer = game.members[2];
        healer.takeDamage(100);
        game.actor = 2;
        TestHost.press(game, Canvas.DOWN);
        TestHost.press(game, Canvas.FIRE);
        TestHost.press(game, Canvas.FIRE);
        // The first heal lifts the healer from 50 to 80 health and spends 1 AP. The tent test in
        // InventoryRulesTest shows this member's full values as 150 health and 5 AP.
        assertEquals(80, healer.stats[5]);
        assertEquals(4, healer.ap);

        TestHost.frames(game, 40);
        assertEquals(2, game.actor);
        // Five DOWN presses pick the revive skill. It costs 3 AP (4 down to 1) and brings member 0
        // back at 125, half of 250.
        for (int i = 0; i < 5; ++i) {
            TestHost.press(game, Canvas.DOWN);
        }
        TestHost.press(game, Canvas.FIRE);
        assertTrue(game.members[0].alive);
        assertEquals(125, game.members[0].stats[5]);
        assertEquals(65, game.members[1].stats[5]);
        assertEquals(1, healer.ap);
    }

    @Test
    public void anEnemyTurnFellsTheLastMemberAndTheDefeatRestoresTheParty() {
        GameState game = TestHost.newGame();
        game.startBattle();
        game.members[0].alive = false;
        game.members[1].alive = false;
        game.enemies[0].attack = 200;
        game.enemies[0].alive = true;
        // Moving the leader off its start lets the last assertion show that defeat puts it back at
        // roleStart.
        game.members[0].animator.setPosition(0, 0);
        game.enemyTurn();
        assertFalse(game.members[2].alive);
        assertTrue(game.members[2].stats[5] <= 0);

        TestHost.frames(game, 20);
        assertEquals(GameState.MAP, game.mode);
        assertTrue(game.message.startsWith("全军覆没"));
        for (int i = 0; i < GameState.memberCount; ++i) {
            assertTrue(game.members[i].alive);
            assertEquals(game.members[i].stats[6], game.members[i].stats[5]);
        }
        assertEquals(game.sceneData.roleStart[0][0], game.members[0].animator.getX());
    }

    @Test
    public void aRunningBuffOnlyRestartsItsTimer() {
        GameCharacter hero = TestHost.newGame().members[0];
        // The buff ends on the third tick after the latest applyBuff. Without the restart it would
        // end on the third tick overall, where 66 is still asserted. The second apply does not
        // stack above 66 attack and 30 defence.
        hero.applyBuff();
        hero.updateBuff(null);
        hero.applyBuff();
        assertEquals(66, hero.getAttack());
        assertEquals(30, hero.getDefense());
        hero.updateBuff(null);
        hero.updateBuff(null);
        assertEquals(66, hero.getAttack());
        hero.updateBuff(null);
        assertEquals(6, hero.getAttack());
        assertEquals(0, hero.getDefense());
    }

    @Test
    public void buildSpriteTakesTheTwoHandedFormAndTheWeaponImages() {
        GameState game = TestHost.newGame();
        game.members[0].itemNames[0] = "长剑";
        SpellSprite sword = game.effects.buildSprite(0);
        assertEquals(8, sword.images[1].getHeight());
        assertEquals(0xC8C8D8, colourAt(sword.images[1], 0, 0));
        assertEquals(0xF0F0C0, colourAt(sword.images[2], 0, 0));

        // Setting modifiers[0][15] to 2, the value equipping the two-handed sword stores, makes
        // the weapon a 16-pixel image in module 2, and module 1 changes colour.
        game.members[1].itemNames[0] = "双手大剑";
        game.members[1].modifiers[0][15] = 2;
        SpellSprite twoHanded = game.effects.buildSprite(8);
        assertEquals(16, twoHanded.images[2].getHeight());
        assertEquals(0xB0B8C8, colourAt(twoHanded.images[2], 0, 0));
        assertEquals(0xF09090, colourAt(twoHanded.images[1], 0, 0));
    }

    @Test
    public void spriteFilesParseIntoModulesFramesAndActions() {
        // Frame entries read {module, x, y, transform} and action steps read {frame, ticks, dx,
        // dy}. So step 2 of action 1 lasts 3 ticks and is shifted 16 pixels left.
        SpellSprite hero = TestHost.newGame().effects.buildSprite(0);
        assertEquals(3, hero.images.length);
        assertEquals(40, hero.images[0].getHeight());
        assertEquals(3, hero.frames.length);
        assertEquals(3, hero.frames[1].length);
        assertEquals(-14, hero.frames[1][1][1]);
        assertEquals(10, hero.frames[1][1][2]);
        assertEquals(2, hero.actions.length);
        assertEquals(4, hero.actions[1].length);
        assertEquals(-16, hero.actions[1][2][2]);
        assertEquals(3, hero.actions[1][2][1]);
    }

    @Test
    public void mirroredSpritesFlipAboutTheirXAndActionsStartOver() {
        GameState game = TestHost.newGame();
        SpellSprite slime = game.effects.buildSprite(1);
        Image screen = Image.createImage(GameState.screenWidth, GameState.screenHeight);
        // Mirrored at x 100, the slime is drawn left of x (coloured at 68), while x itself stays
        // white, the blank fill of a new mutable image.
        slime.setAction(0);
        slime.draw(screen.getGraphics(), 100, 50, true);
        assertEquals(0x40C0A0, colourAt(screen, 68, 60));
        assertEquals(0xFFFFFF, colourAt(screen, 100, 60));
        slime.setAction(1);
        for (int i = 0; i < 8; ++i) {
            slime.draw(screen.getGraphics(), 100, 150, false);
        }
        assertTrue(slime.ended);
        // The MIDP Sprite constant 0 (TRANS_NONE) maps to 2 (TRANS_MIRROR), and 5 (TRANS_ROT90)
        // maps to 4 (TRANS_MIRROR_ROT270).
        assertEquals(2, SpriteTransform.lookupTransform(new byte[] { 0, 2 }));
        assertEquals(4, SpriteTransform.lookupTransform(new byte[] { 5, 2 }));
    }

    @Test
    public void damageNumbersStopAtNineHundredNinetyNineAndZeroShowsAMiss() {
        GameState game = TestHost.newGame();
        Image screen = Image.createImage(GameState.screenWidth, GameState.screenHeight);
        // 5000 damage shows as 999, so red digits appear near x 22 and near x 42; zero damage
        // shows a grey miss.
        game.effects.addEffect(20, 100, 5000, 0, true);
        game.effects.addEffect(120, 100, 0, 1, true);
        game.effects.draw(screen.getGraphics());
        assertEquals(0xE03030, colourAt(screen, 22, 90));
        assertEquals(0xE03030, colourAt(screen, 42, 90));
        assertEquals(0xC0C0C0, colourAt(screen, 122, 90));
    }
}
