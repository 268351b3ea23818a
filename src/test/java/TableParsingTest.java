/*
 * Checks what the scene, NPC and item tables load from scene two's resources. It also checks how
 * the string helper picks text between two markers from a given start index. Each value is read
 * from the loaded objects of a fresh GameState.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TableParsingTest {
    @Test
    public void sceneTwoLoadsItsTagsListsAndAutoTiles() {
        SceneData scene = TestHost.newGame().sceneData;
        assertEquals("晨曦村", scene.sceneName);
        assertEquals("/sound/village.mid", scene.musicPath);
        assertEquals(200, scene.roleStart[2][0]);
        assertEquals(30, scene.mapTiles.length);
        assertEquals(2, scene.mapTiles[15][0]);
        // two table rows, then one 16 x 16 entry per pond tile (4 x 3 tiles from tile 20, 5)
        assertEquals(12, scene.autoTotal);
        // The 14 entries are the 2 table rows plus the 12 pond entries, since 4 × 3 tiles give 12.
        assertEquals(14, scene.tableEntries.length);
        assertEquals(300, scene.tableEntries[1][1]);
        int[] firstAuto = scene.tableEntries[2];
        // The first pond entry sits at tile column 20 and row 5. That gives 20 × 16 = 320 and 5 ×
        // 16 = 80 pixels, with a size of 16.
        assertEquals(-1, firstAuto[0]);
        assertEquals(320, firstAuto[1]);
        assertEquals(80, firstAuto[2]);
        assertEquals(16, firstAuto[3]);
        assertEquals(64, scene.elementWidths[0]);
        assertEquals(96, scene.elementX[0]);
        assertEquals("少女", scene.npcNames[1]);
        assertEquals("/npc/npc_1.png", scene.npcPaths[1]);
        assertEquals(260, scene.npcGrid[0][1]);
        assertEquals(32, scene.npcGrid[0][3]);
        assertEquals("年轻人，欢迎来到b晨曦村a。", scene.ndTexts[0][0]);
        // Dialogue rows end in null once their lines run out, and the second NPC's row has only
        // one line.
        assertNull(scene.ndTexts[0][3]);
        assertNull(scene.ndTexts[1][1]);
    }

    @Test
    public void npcAndItemTablesParseEveryRecord() {
        GameState game = TestHost.newGame();
        assertEquals("骷髅兵", game.npcTable.npcNames[2]);
        assertEquals(3, game.npcTable.npcStats[2][0]);
        assertEquals(2, game.npcTable.npcStats[2][5]);
        // Row 3 being null shows that the NPC table holds three records.
        assertNull(game.npcTable.npcNames[3]);

        ItemTable items = game.itemTable;
        assertEquals("精钢剑", items.texts[13][0]);
        assertEquals("精钢打造的剑", items.texts[13][1]);
        assertEquals(13, items.stats[13][0]);
        assertEquals(20, items.stats[13][3]);
        assertEquals(-1, items.stats[12][15]);
        assertEquals(3, items.stats[12][7]);
        // A null name at row 14 shows that there are 14 item records. Row 13's first stat equals
        // its row index.
        assertNull(items.texts[14][0]);
    }

    @Test
    public void substringBetweenFindsTheFirstPairAfterTheStart() {
        String text = "A=1,B=2,A=3,";
        assertEquals("1", SpellEffects.substringBetween(text, "A=", ",", 0));
        // Starting at index 4 skips the first A= and returns the pair after it.
        assertEquals("3", SpellEffects.substringBetween(text, "A=", ",", 4));
        // With no end marker, the result is the rest of the text after the start marker.
        assertEquals("2,A=3,", SpellEffects.substringBetween(text, "B=", null, 0));
        // With no start marker, the result runs from the text's beginning to the first end marker.
        // Here that gives A=1, even though the search index is 5.
        assertEquals("A=1", SpellEffects.substringBetween(text, null, ",", 5));
        // A start or end marker that is not found, or empty text, gives null.
        assertNull(SpellEffects.substringBetween(text, "C=", ",", 0));
        assertNull(SpellEffects.substringBetween(text, "A=", ";", 0));
        assertNull(SpellEffects.substringBetween("", "A=", ",", 0));
    }
}
