/*
 * Turns the scene resource for GameState.currentIndex into fields: header values, table
 * rectangles, auto tiles, the map grid, scene elements with their images, NPCs, stage-specific
 * custom NPCs and events, and NPC dialogue text. load clears every field and reads the text with
 * line breaks removed. It then cuts out sections between marker pairs with
 * SpellEffects.substringBetween and treats a null result as an absent key. Repeated records in a
 * section are walked by an offset that moves past each ';'. The map must be parsed before the
 * auto-tile passes, whose results are added after the table entries.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public final class SceneData {
    String sceneText;
    String sceneName;
    byte level = 1;
    short[] startPos;
    short[][] roleStart;
    private String tableText;
    int tableCount = 0;
    int[][] tableEntries;
    String[] tableNames;
    int[] nameRefX;
    int[] nameRefY;
    int[] nameIconX;
    int[] nameIconY;
    private String npcText;
    String[] npcNames;
    String[] npcPaths;
    short npcCount = 0;
    short[][] npcGrid;
    short[] npcFrame;
    short[] npcWalk;
    private String[] npcIcons;
    short mapWidth;
    short mapHeight;
    String musicName;
    private String smText;
    short[][] mapTiles;
    byte customCount;
    String[] customNames;
    String[] customPaths;
    short[][] customGrid;
    short[] customFrame;
    short[] customWalk;
    private String[] customIcons;
    int eventCount;
    String[] eventNames;
    int elementCount;
    private byte elementTypeCount;
    private String elementText;
    Image[] elementImages;
    int[] elementWidths;
    int[] elementHeights;
    private byte[] elementTypes;
    private String elementUse;
    int[] elementTypeIndex;
    int[] elementX;
    int[] elementY;
    int[] elementFlag;
    boolean[] noShelter;
    private String autoText;
    private byte autoCount;
    private short[] autoTiles;
    private byte[][] autoPositions;
    int autoTotal;
    private String ndText;
    String[][] ndTexts;
    String spareText;
    String musicPath;
    private boolean utf8Mode = false;

    /**
     * utf8Mode is set to true here, so load reads "/scene/scene_<index>.txt" and decodes it as
     * UTF-8.
     */
    public SceneData(boolean utf8) {
        this.utf8Mode = true;
        this.startPos = new short[2];
        this.roleStart = new short[GameState.maxRoles][2];
    }

    /**
     * Every field is reset first so nothing from the previous scene stays behind when a section or
     * optional key is missing from this one. Counts go back to 0 and arrays to null.
     */
    final void load() {
        this.sceneText = null;
        this.sceneName = null;
        this.level = 1;
        this.startPos = new short[2];
        this.roleStart = new short[GameState.maxRoles][2];
        this.tableText = null;
        this.tableCount = 0;
        this.tableEntries = null;
        this.npcText = null;
        this.npcNames = null;
        this.npcPaths = null;
        this.npcCount = 0;
        this.npcGrid = null;
        this.npcFrame = null;
        this.npcIcons = null;
        this.npcWalk = null;
        this.mapWidth = 0;
        this.mapHeight = 0;
        this.smText = null;
        this.mapTiles = null;
        this.customCount = 0;
        this.customNames = null;
        this.customPaths = null;
        this.customGrid = null;
        this.customFrame = null;
        this.customWalk = null;
        this.customIcons = null;
        this.eventCount = 0;
        this.eventNames = null;
        this.elementCount = 0;
        this.elementTypeCount = 0;
        this.elementText = null;
        this.elementImages = null;
        this.elementWidths = null;
        this.elementHeights = null;
        this.elementTypes = null;
        this.elementUse = null;
        this.elementTypeIndex = null;
        this.elementX = null;
        this.elementY = null;
        this.elementFlag = null;
        this.noShelter = null;
        this.autoText = null;
        this.autoCount = 0;
        this.autoTiles = null;
        this.autoPositions = null;
        this.autoTotal = 0;
        this.ndText = null;
        this.ndTexts = null;
        this.tableNames = null;
        this.nameRefX = null;
        this.nameRefY = null;
        this.nameIconX = null;
        this.nameIconY = null;
        GameState.resetFlag = false;
        if (this.utf8Mode) {
            // For example, index 3 gives "/scene/scene_3.txt".
            this.sceneText = this.readResource(new StringBuffer("/scene/scene_").append(GameState.currentIndex).append(".txt").toString());
        } else {
            this.sceneText = this.readResource(new StringBuffer("/scene/").append(GameState.currentIndex).toString());
        }

        // All later keys are searched only inside the SCEH to SCEE block.
        this.sceneText = SpellEffects.substringBetween(this.sceneText, "SCEH", "SCEE", 0);
        this.sceneName = SpellEffects.substringBetween(this.sceneText, "SN=", ",", 0);
        this.level = Byte.parseByte(SpellEffects.substringBetween(this.sceneText, "LEV=", ";", 0));
        // For example, a MUSIC value of town gives "/sound/town.mid".
        this.musicPath = new StringBuffer("/sound/").append(SpellEffects.substringBetween(this.sceneText, "MUSIC=", ";", 0)).append(".mid").toString();
        this.startPos[0] = Short.parseShort(SpellEffects.substringBetween(this.sceneText, "SMIX=", ";", 0));
        this.startPos[1] = Short.parseShort(SpellEffects.substringBetween(this.sceneText, "SMIY=", ";", 0));
        // Role 1 and 2 values end at ',' and role 3 values at ';', so the terminators must match
        // the layout of the file.
        this.roleStart[0][0] = Short.parseShort(SpellEffects.substringBetween(this.sceneText, "roleX1=", ",", 0));
        this.roleStart[0][1] = Short.parseShort(SpellEffects.substringBetween(this.sceneText, "roleY1=", ",", 0));
        this.roleStart[1][0] = Short.parseShort(SpellEffects.substringBetween(this.sceneText, "roleX2=", ",", 0));
        this.roleStart[1][1] = Short.parseShort(SpellEffects.substringBetween(this.sceneText, "roleY2=", ",", 0));
        this.roleStart[2][0] = Short.parseShort(SpellEffects.substringBetween(this.sceneText, "roleX3=", ";", 0));
        this.roleStart[2][1] = Short.parseShort(SpellEffects.substringBetween(this.sceneText, "roleY3=", ";", 0));
        this.tableText = SpellEffects.substringBetween(this.sceneText, "TDH", "TDE", 0);
        this.tableCount = Integer.parseInt(SpellEffects.substringBetween(this.sceneText, "TDA=", ";", 0));
        String temp;
        // EA is optional. Without it, elementCount stays 0 and the whole element setup below is
        // skipped.
        if (SpellEffects.substringBetween(this.sceneText, "EA=", ";", 0) != null) {
            this.elementCount = Integer.parseInt(SpellEffects.substringBetween(this.sceneText, "EA=", ";", 0));
        }

        if (this.elementCount != 0) {
            this.elementText = SpellEffects.substringBetween(this.sceneText, "EH", "EE", 0);
            this.elementTypeCount = Byte.parseByte(SpellEffects.substringBetween(this.sceneText, "ETA=", ";", 0));
            this.elementUse = SpellEffects.substringBetween(this.sceneText, "EUH", "EUE", 0);
            this.elementTypes = new byte[this.elementTypeCount];
            this.elementImages = new Image[this.elementTypeCount];
            this.elementWidths = new int[this.elementTypeCount];
            this.elementHeights = new int[this.elementTypeCount];
            this.elementTypeIndex = new int[this.elementCount];
            this.elementX = new int[this.elementCount];
            this.elementY = new int[this.elementCount];
            this.elementFlag = new int[this.elementCount];
            this.noShelter = new boolean[this.elementCount];
            // The type list is read between successive commas, and each search starts one
            // character past the previous comma, so the list must begin with a separator. For
            // ",3,7," with two types, indexOf(",", 1) is 2, giving "3"; then indexOf(",", 3) is 4,
            // giving "7". The auto-tile list and the map data use the same scheme.
            int useEnd = 0;

            for(int i2 = 0; i2 < this.elementTypeCount; ++i2) {
                int useStart = useEnd;
                useEnd = this.elementUse.indexOf(",", useStart + 1);
                this.elementTypes[i2] = Byte.parseByte(this.elementUse.substring(useStart + 1, useEnd));

                try {
                    // Each element type loads its own image, so type 3 uses
                    // "/scene_element/3.png".
                    this.elementImages[i2] = Image.createImage(new StringBuffer("/scene_element/").append(this.elementTypes[i2]).append(".png").toString());
                } catch (IOException e) {
                    System.out.println("scene source load error");
                }

                // Widths and heights are cached per type, not per placed element.
                this.elementWidths[i2] = this.elementImages[i2].getWidth();
                this.elementHeights[i2] = this.elementImages[i2].getHeight();
            }
        }

        // TDAutoA is required, and autoTiles holds the tile ids that become extra table entries.
        this.autoCount = Byte.parseByte(SpellEffects.substringBetween(this.sceneText, "TDAutoA=", ";", 0));
        this.autoTiles = new short[this.autoCount];
        this.autoText = SpellEffects.substringBetween(this.sceneText, "TDAutoH", "TDAutoE", 0);
        int autoEnd = 0;

        for(int i = 0; i < this.autoCount; ++i) {
            int autoStart = autoEnd;
            autoEnd = this.autoText.indexOf(",", autoStart + 1);
            this.autoTiles[i] = Short.parseShort(this.autoText.substring(autoStart + 1, autoEnd));
        }

        this.mapWidth = Short.parseShort(SpellEffects.substringBetween(this.sceneText, "SMHA=", ";", 0));
        this.mapHeight = Short.parseShort(SpellEffects.substringBetween(this.sceneText, "SMVA=", ";", 0));
        // mapTiles is indexed [row][column], and the data is read row by row, mapWidth values per
        // row.
        this.mapTiles = new short[this.mapHeight][this.mapWidth];
        this.smText = SpellEffects.substringBetween(this.sceneText, "SMDH", "SMDE", 0);
        int smEnd = 0;

        for(int y = 0; y < this.mapHeight; ++y) {
            for(int x = 0; x < this.mapWidth; ++x) {
                int smStart = smEnd;
                smEnd = this.smText.indexOf(",", smStart + 1);
                this.mapTiles[y][x] = Short.parseShort(this.smText.substring(smStart + 1, smEnd));
            }
        }

        // The first pass counts matches so autoPositions can be sized exactly, and the second pass
        // fills it in the same scan order.
        this.autoTotal = this.countAutoTiles(this.mapWidth, this.mapHeight);
        this.autoPositions = new byte[this.autoTotal][2];
        this.collectAutoTiles(this.mapWidth, this.mapHeight);
        // Rows 0 to tableCount-1 come from TDH records, and the rows after them come from auto
        // tiles. Only columns 0 to 4 are written here.
        this.tableEntries = new int[this.tableCount + this.autoTotal][6];
        this.tableNames = new String[this.tableCount];
        this.nameIconX = new int[this.tableCount];
        this.nameIconY = new int[this.tableCount];
        this.nameRefX = new int[this.tableCount];
        this.nameRefY = new int[this.tableCount];
        int tableStart = 0;

        // Each table record gives a type (TBT) and an x, y, width and height. The name coordinates
        // are optional.
        for(int i = 0; i < this.tableCount; ++i) {
            this.tableEntries[i][0] = Integer.parseInt(SpellEffects.substringBetween(this.tableText, "TBT=", ",", tableStart));
            this.tableEntries[i][1] = Integer.parseInt(SpellEffects.substringBetween(this.tableText, "TBX=", ",", tableStart));
            this.tableEntries[i][2] = Integer.parseInt(SpellEffects.substringBetween(this.tableText, "TBY=", ",", tableStart));
            this.tableEntries[i][3] = Integer.parseInt(SpellEffects.substringBetween(this.tableText, "TBW=", ",", tableStart));
            this.tableEntries[i][4] = Integer.parseInt(SpellEffects.substringBetween(this.tableText, "TBH=", ",", tableStart));
            // tableNames[i] holds the NMIX text itself, so a non-null entry only marks that the
            // record carries the four name coordinates.
            this.tableNames[i] = SpellEffects.substringBetween(this.tableText, "NMIX=", ",", tableStart);
            if (this.tableNames[i] != null) {
                this.nameIconX[i] = Integer.parseInt(SpellEffects.substringBetween(this.tableText, "NMIX=", ",", tableStart));
                this.nameIconY[i] = Integer.parseInt(SpellEffects.substringBetween(this.tableText, "NMIY=", ",", tableStart));
                this.nameRefX[i] = Integer.parseInt(SpellEffects.substringBetween(this.tableText, "NMRX=", ",", tableStart));
                this.nameRefY[i] = Integer.parseInt(SpellEffects.substringBetween(this.tableText, "NMRY=", ";", tableStart));
            }

            // Moving past this record's ';' makes every key search in the next pass start inside
            // the next record.
            tableStart = this.tableText.indexOf(";", tableStart) + 1;
        }

        // tableStart is reused as the record offset into elementText.
        tableStart = 0;

        for(int i = 0; i < this.elementCount; ++i) {
            this.elementTypeIndex[i] = Integer.parseInt(SpellEffects.substringBetween(this.elementText, "ET=", ",", tableStart));
            this.elementX[i] = Integer.parseInt(SpellEffects.substringBetween(this.elementText, "EX=", ",", tableStart));
            this.elementY[i] = Integer.parseInt(SpellEffects.substringBetween(this.elementText, "EY=", ",", tableStart));
            // temp is the current element record from its "ET" to its ';'. An "ETI" marker in it
            // sets the flag to 2, and otherwise the flag is 0.
            if ((temp = SpellEffects.substringBetween(this.elementText, "ET", ";", tableStart)).indexOf("ETI") == -1) {
                this.elementFlag[i] = 0;
            } else {
                this.elementFlag[i] = 2;
            }

            // A "NoShelter" marker anywhere in the record sets noShelter for that element.
            if (temp.indexOf("NoShelter") == -1) {
                this.noShelter[i] = false;
            } else {
                this.noShelter[i] = true;
            }

            tableStart = this.elementText.indexOf(";", tableStart) + 1;
        }

        // Auto tiles get type -1, and their tile coordinates are shifted left by 4 (times 16) into
        // pixels with a fixed 16 by 16 size. For example, column 3 and row 5 give x 48 and y 80.
        for(int i = 0; i < this.autoTotal; ++i) {
            this.tableEntries[this.tableCount + i][0] = -1;
            this.tableEntries[this.tableCount + i][1] = this.autoPositions[i][0] << 4;
            this.tableEntries[this.tableCount + i][2] = this.autoPositions[i][1] << 4;
            this.tableEntries[this.tableCount + i][3] = 16;
            this.tableEntries[this.tableCount + i][4] = 16;
        }

        // NPC records use the same offset walk, with NIWV ending at ';' as the last field of each
        // record.
        this.npcText = SpellEffects.substringBetween(this.sceneText, "NCH", "NCE", 0);
        this.npcCount = Short.parseShort(SpellEffects.substringBetween(this.sceneText, "NA=", ";", 0));
        this.npcNames = new String[this.npcCount];
        this.npcPaths = new String[this.npcCount];
        this.npcGrid = new short[this.npcCount][4];
        this.npcFrame = new short[this.npcCount];
        this.npcWalk = new short[this.npcCount];
        this.npcIcons = new String[this.npcCount];
        tableStart = 0;

        for(int i = 0; i < this.npcCount; ++i) {
            this.npcNames[i] = SpellEffects.substringBetween(this.npcText, "NN=", ",", tableStart);
            this.npcPaths[i] = SpellEffects.substringBetween(this.npcText, "NPU=", ",", tableStart);
            // npcGrid columns hold IPX, IPY, SFW and SFH in that order, whatever order the keys
            // are read in.
            this.npcGrid[i][2] = Short.parseShort(SpellEffects.substringBetween(this.npcText, "SFW=", ",", tableStart));
            this.npcGrid[i][3] = Short.parseShort(SpellEffects.substringBetween(this.npcText, "SFH=", ",", tableStart));
            this.npcGrid[i][0] = Short.parseShort(SpellEffects.substringBetween(this.npcText, "IPX=", ",", tableStart));
            this.npcGrid[i][1] = Short.parseShort(SpellEffects.substringBetween(this.npcText, "IPY=", ",", tableStart));
            this.npcFrame[i] = Short.parseShort(SpellEffects.substringBetween(this.npcText, "PF=", ",", tableStart));
            this.npcIcons[i] = SpellEffects.substringBetween(this.npcText, "NIS=", ",", tableStart);
            this.npcWalk[i] = Short.parseShort(SpellEffects.substringBetween(this.npcText, "NIWV=", ";", tableStart));
            tableStart = this.npcText.indexOf(";", tableStart) + 1;
        }

        this.musicName = SpellEffects.substringBetween(this.sceneText, "SMU=", ";", 0);

        // The stage from stageTable picks the section "S<n>H" to "S<n>E", so stage 2 searches
        // between "S2H" and "S2E".
        byte stage = GameState.stageTable[GameState.currentIndex];
        temp = SpellEffects.substringBetween(this.sceneText, "S" + stage + "H", "S" + stage + "E", 0);
        // stageFlag becomes true only for stages 1 to 9, and 0, negative values and values of 10
        // or more set it to false.
        if (stage < 0) {
            GameState.stageFlag = false;
        } else if (stage >= 10) {
            GameState.stageFlag = false;
        } else if (stage != 0) {
            GameState.stageFlag = true;
        } else if (stage == 0) {
            GameState.stageFlag = false;
        }

        // When this stage has no section, temp is null, and customCount and eventCount keep the 0
        // set by the reset.
        if (temp != null) {
            if (temp.indexOf("CS") != -1) {
                // The custom count ends at ':', not ';'. The custom records then follow the NPC
                // record layout, walked from the start of the stage section.
                this.customCount = Byte.parseByte(SpellEffects.substringBetween(temp, "CS=", ":", 0));
                this.customNames = new String[this.customCount];
                this.customPaths = new String[this.customCount];
                this.customGrid = new short[this.customCount][4];
                this.customFrame = new short[this.customCount];
                this.customWalk = new short[this.customCount];
                this.customIcons = new String[this.customCount];
                tableStart = 0;

                for(int i = 0; i < this.customCount; ++i) {
                    this.customNames[i] = SpellEffects.substringBetween(temp, "NN=", ",", tableStart);
                    this.customPaths[i] = SpellEffects.substringBetween(temp, "NPU=", ",", tableStart);
                    this.customGrid[i][2] = Short.parseShort(SpellEffects.substringBetween(temp, "SFW=", ",", tableStart));
                    this.customGrid[i][3] = Short.parseShort(SpellEffects.substringBetween(temp, "SFH=", ",", tableStart));
                    this.customGrid[i][0] = Short.parseShort(SpellEffects.substringBetween(temp, "IPX=", ",", tableStart));
                    this.customGrid[i][1] = Short.parseShort(SpellEffects.substringBetween(temp, "IPY=", ",", tableStart));
                    this.customFrame[i] = Short.parseShort(SpellEffects.substringBetween(temp, "PF=", ",", tableStart));
                    this.customWalk[i] = Short.parseShort(SpellEffects.substringBetween(temp, "NIWV=", ";", tableStart));
                    this.customIcons[i] = SpellEffects.substringBetween(temp, "NIS=", ",", tableStart);
                    tableStart = temp.indexOf(";", tableStart) + 1;
                }
            }

            if (temp.indexOf("CE") != -1) {
                // Event names are the bracketed texts after "CE=<count>:". For example,
                // "CE=2:[a][b]" gives the names "a" and "b", each search resuming after the
                // previous ']'.
                this.eventCount = Integer.parseInt(SpellEffects.substringBetween(temp, "CE=", ":", 0));
                this.eventNames = new String[this.eventCount];
                tableStart = 0;

                for(int i = 0; i < this.eventCount; ++i) {
                    this.eventNames[i] = SpellEffects.substringBetween(temp, "[", "]", tableStart);
                    tableStart = temp.indexOf("]", tableStart) + 1;
                }
            }
        }

        this.ndText = SpellEffects.substringBetween(this.sceneText, "NDH", "NDE", 0);
        // Each NPC has ten dialogue slots, keyed "<npc>_<slot>=" and ending at ';'. For example,
        // NPC 2, slot 0 uses "2_0=".
        this.ndTexts = new String[this.npcCount][10];

        for(int i = 0; i < this.npcCount; ++i) {
            for(int i2 = 0; i2 < 10; ++i2) {
                this.ndTexts[i][i2] = SpellEffects.substringBetween(this.ndText, String.valueOf(i) + "_" + i2 + "=", ";", 0);
            }
        }

    }

    /**
     * Map values are compared minus 1 against autoTiles ids, so a map value of 5 matches id 4. A
     * cell counts once for each matching list entry, so a duplicate id counts it twice.
     * collectAutoTiles uses the same loops, so the two results always agree.
     */
    private int countAutoTiles(int width, int height) {
        int count = 0;

        for(int y = 0; y < height; ++y) {
            for(int x = 0; x < width; ++x) {
                for(int i = 0; i < this.autoCount; ++i) {
                    if (this.mapTiles[y][x] - 1 == this.autoTiles[i]) {
                        ++count;
                    }
                }
            }
        }

        return count;
    }

    /**
     * This fills autoPositions in row-major order with column and row stored as bytes. The array
     * must already be sized by countAutoTiles.
     */
    private void collectAutoTiles(int width, int height) {
        int index = 0;

        for(int y = 0; y < height; ++y) {
            for(int x = 0; x < width; ++x) {
                for(int i = 0; i < this.autoCount; ++i) {
                    if (this.mapTiles[y][x] - 1 == this.autoTiles[i]) {
                        this.autoPositions[index][0] = (byte)x;
                        this.autoPositions[index][1] = (byte)y;
                        ++index;
                    }
                }
            }
        }

    }

    /**
     * Returns the empty string when the resource is missing or reading fails.
     */
    private String readResource(String path) {
        String content = "";
        InputStream is;
        if ((is = this.getClass().getResourceAsStream(path)) != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            try {
                int c;
                // line breaks are dropped while reading
                while ((c = is.read()) != -1) {
                    // CR (13) and LF (10) bytes are dropped, so markers and records that are split
                    // across lines still match as one run of text.
                    if (c != 13 && c != 10) {
                        baos.write(c);
                    }
                }

                byte[] b = baos.toByteArray();
                // The same mode flag picks both the file name in load and the charset here: UTF-8
                // when set, otherwise GBK.
                if (this.utf8Mode) {
                    content = new String(b, "UTF-8");
                } else {
                    content = new String(b, "GBK");
                }
                is.close();
                baos.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return content;
    }
}
