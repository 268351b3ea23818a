/*
 * Plays one battle end to end: it walks down from a fixed point until a seeded encounter starts,
 * then holds confirm every frame until the party wins. It then checks that the gold rose by the
 * sum of the enemies' rewards and that the leader's base stat 15 equals that same sum.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleTest {
    @Test
    public void aWalkMeetsEnemiesThatFallToAttacksAndPayTheirReward() {
        GameState game = TestHost.newGame();
        game.random = new Random(1);
        GameState.repelActive = false;
        for (int steps = 0; game.mode == GameState.MAP && steps < 1000; ++steps) {
            game.members[0].animator.setPosition(200, 180);
            TestHost.hold(game, Canvas.DOWN, 1);
        }
        assertEquals(GameState.BATTLE, game.mode);
        int reward = 0;
        for (int i = 0; i < game.enemies.length; ++i) {
            reward += game.enemies[i].reward;
        }
        int gold = game.inventory.gold;
        // Raising base stat 3 to 60 and recalculating lets the party win within the 20000-frame
        // cap.
        for (int i = 0; i < GameState.memberCount; ++i) {
            game.members[i].baseStats[3] = 60;
            game.members[i].recalcStats();
        }
        for (int frame = 0; frame < 20000 && game.mode == GameState.BATTLE; ++frame) {
            game.confirmPressed = true;
            TestHost.frames(game, 1);
        }
        assertEquals(GameState.MAP, game.mode);
        assertTrue(game.message.startsWith("获得经验"));
        assertEquals(gold + reward, game.inventory.gold);
        assertEquals(reward, game.members[0].baseStats[15]);
    }
}
