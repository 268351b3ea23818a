import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: holds the party, the bag, the screens and the scene, runs the frame loop and
 * turns keys into the flags the screens read. One mode at a time; the state changes inside paint.
 */
public final class GameState extends Canvas implements Runnable {
    /**
     * The layout assumes a 240 by 320 screen: every box, row and camera clamp below is measured
     * from these two values.
     */
    static final int screenWidth = 240;
    static final int screenHeight = 320;
    static int fontHeight;
    /**
     * Scenes indexed 0 to 13, one row each in BoxSprite and one byte each in stageTable.
     */
    static final int boxCount = 14;
    /**
     * The scene now loaded, 0 to 13: it picks the scene image and the row of BoxSprite.boxRegions.
     */
    static int currentIndex;
    static int cameraX;
    static int cameraY;
    static final int maxRoles = 3;
    static boolean resetFlag;
    static byte[] stageTable = new byte[boxCount];
    static boolean stageFlag;
    static int animTick;
    static final int memberCount = 3;
    static boolean repelActive;

    static final byte MAP = 0;
    static final byte TALK = 1;
    static final byte INVENTORY = 2;
    static final byte SHOP = 3;
    static final byte BATTLE = 4;
    static final byte SLOTS = 5;

    GameCharacter[] members;
    InventoryScreen inventory;
    ItemTable itemTable;
    ShopScreen shop;
    SpellEffects effects;
    NpcTable npcTable;
    SaveSlots saveSlots;
    SceneData sceneData;
    BoxSprite box;
    MidiPlayer midi;
    ColorTextBuffer text;
    Random random;
    TileLayer tiles;
    AnimatedSprite[] npcs;
    byte mode;
    Unit[] enemies;
    SpellSprite[] enemySprites;
    SpellSprite[] memberSprites;
    /**
     * In battle: the member whose turn it is, the highlighted command (0 attack, k skill k - 1),
     * the highlighted target, and whether the target is being chosen.
     */
    int actor;
    int command;
    int target;
    boolean targeting;
    /**
     * 0 while the actor chooses, 1 after a member acted, 2 after the enemies acted; battleWait
     * counts the frames the action is shown before the battle goes on.
     */
    byte battleStep;
    int battleWait;
    /**
     * On the slot screen: the highlighted slot, and whether Fire loads rather than saves.
     */
    int slotCursor;
    boolean slotLoading;
    /**
     * The leader's direction: 0 down, 1 left, 2 right, 3 up.
     */
    byte facing;
    /**
     * Steps the leader has taken while the repel incense works; it wears off at 200.
     */
    int repelSteps;
    boolean upPressed;
    boolean downPressed;
    boolean confirmPressed;
    boolean backPressed;
    boolean nextPressed;
    boolean prevPressed;
    boolean leaving;
    int resultCode;
    String message;
    boolean showMessage;

    public GameState() {
        setFullScreenMode(true);
        fontHeight = Font.getDefaultFont().getHeight();
        this.random = new Random();
        this.members = new GameCharacter[memberCount];
        for (int i = 0; i < memberCount; ++i) {
            this.members[i] = new GameCharacter(null, i, 20, 42, (byte) 0, true, (byte) 0);
            this.members[i].inParty = true;
        }
        this.inventory = new InventoryScreen(this);
        this.inventory.gold = 1000;
        this.shop = new ShopScreen(this);
        this.effects = new SpellEffects(this);
        this.itemTable = new ItemTable();
        // The item table has to be filled before buyItem or openBox looks a name up in it.
        this.effects.loadTable("/file/item.txt", this.itemTable.texts, this.itemTable.stats);
        this.npcTable = new NpcTable();
        this.saveSlots = new SaveSlots(this);
        this.sceneData = new SceneData(true);
        this.box = new BoxSprite();
        this.midi = new MidiPlayer();
        this.text = new ColorTextBuffer();
        // loadScene comes last because it uses sceneData, box, midi and the leader built above.
        currentIndex = 2;
        loadScene();
    }

    public final void run() {
        while (true) {
            // animTick counts frames; the shop also reads it, set to 1 on entry and back to 0 when
            // it is left.
            ++animTick;
            repaint();
            // serviceRepaints waits until paint has run, so each frame's update and drawing finish
            // before the sleep; 66 ms gives about 15 frames a second.
            serviceRepaints();
            try {
                Thread.sleep(66);
            } catch (InterruptedException e) {
                // An interrupt ends the frame loop for good.
                return;
            }
        }
    }

    /**
     * Loads scene currentIndex: its data, tiles, NPCs and music, with the leader at its first
     * role start.
     */
    final void loadScene() {
        // This comes first: the tile layer, the NPCs and the role start below all read fields it
        // fills.
        this.sceneData.load();
        try {
            this.tiles = new TileLayer(this.sceneData.mapWidth, this.sceneData.mapHeight,
                    Image.createImage("/scene/scene_" + currentIndex + ".png"), this.sceneData.mapTiles);
        } catch (IOException e) {
            e.printStackTrace();
        }
        this.npcs = new AnimatedSprite[this.sceneData.npcCount];
        for (int i = 0; i < this.npcs.length; ++i) {
            this.npcs[i] = new AnimatedSprite(this, this.sceneData.npcPaths[i], this.sceneData.npcNames[i],
                    this.sceneData.npcGrid[i][2], this.sceneData.npcGrid[i][3], this.random,
                    this.sceneData.npcGrid[i][0], this.sceneData.npcGrid[i][1], false, this.sceneData.npcWalk[i]);
        }
        // Only the leader is placed and moved on the map; drawMap renders no other member.
        Mover mover = this.members[0].animator;
        mover.setPosition(this.sceneData.roleStart[0][0], this.sceneData.roleStart[0][1]);
        mover.setActive(true);
        this.facing = 0;
        mover.setData(this.members[0].standDown);
        // The camera is set after the leader is placed, because it centres on the leader.
        updateCamera();
        this.midi.loadMidi(this.sceneData.musicPath);
        this.midi.startPlayback();
    }

    /**
     * Changes mode and drops every key flag, so a key held in one mode does not act in the next.
     */
    private void enter(byte newMode) {
        this.mode = newMode;
        this.upPressed = false;
        this.downPressed = false;
        this.prevPressed = false;
        this.nextPressed = false;
        this.confirmPressed = false;
        this.backPressed = false;
    }

    protected final void keyPressed(int keyCode) {
        // Any key while a message shows only closes it and does nothing else.
        if (this.showMessage) {
            this.showMessage = false;
        } else if (keyCode == -7) {
            this.backPressed = true;
        } else if (keyCode == -6) {
            if (this.mode == MAP) {
                enter(INVENTORY);
                this.inventory.loadEquipImages();
            } else if (this.mode == INVENTORY) {
                // Cycles the shown member 0, 1, 2, 0.
                this.inventory.playerIndex = (byte) ((this.inventory.playerIndex + 1) % memberCount);
                this.inventory.loadEquipImages();
            }
        } else if (keyCode == KEY_STAR && this.mode == MAP) {
            // the shop resets animTick to 0 exactly when it is left
            animTick = 1;
            enter(SHOP);
        } else if (keyCode == KEY_POUND && this.mode == MAP) {
            enter(SLOTS);
        } else {
            setKey(keyCode, true);
        }
    }

    /**
     * MicroEmulator reports the release of a '*' or '#' typed with Shift under the digit key, so
     * it takes the next press of the same key for a repeat: take that as a press.
     */
    protected final void keyRepeated(int keyCode) {
        if (keyCode == KEY_STAR || keyCode == KEY_POUND) {
            keyPressed(keyCode);
        }
    }

    /**
     * On the map the direction keys walk while held; the screens clear the flags they use.
     */
    protected final void keyReleased(int keyCode) {
        // Outside the map a flag stays set after release until the screen clears it, so a tap
        // shorter than a frame still counts once.
        if (this.mode == MAP && keyCode != -6 && keyCode != -7) {
            setKey(keyCode, false);
        }
    }

    private void setKey(int keyCode, boolean down) {
        // A key with no game action matches no case and is ignored.
        switch (getGameAction(keyCode)) {
        case UP:
            this.upPressed = down;
            break;
        case DOWN:
            this.downPressed = down;
            break;
        case LEFT:
            this.prevPressed = down;
            break;
        case RIGHT:
            this.nextPressed = down;
            break;
        case FIRE:
            // Fire is ORed in: a release never clears a pending confirm, only the code that reads
            // it does.
            this.confirmPressed |= down;
            break;
        }
    }

    protected final void paint(Graphics g) {
        switch (this.mode) {
        case MAP:
            // The map is updated before it is drawn, so each frame shows the new position.
            updateMap();
            drawMap(g);
            break;
        case TALK:
            drawMap(g);
            paintTalk(g);
            break;
        case INVENTORY:
            paintInventory(g);
            break;
        case BATTLE:
            paintBattle(g);
            break;
        case SLOTS:
            paintSlots(g);
            break;
        case SHOP:
            this.shop.paint(g);
            // The shop's leaving flag returns to the map with a message; animTick back at 0
            // returns without one.
            if (this.leaving) {
                this.leaving = false;
                enter(MAP);
                this.message = "金币不足";
                this.showMessage = true;
            } else if (animTick == 0) {
                enter(MAP);
            }
            break;
        }
        // The message box is drawn last, over whatever the mode painted.
        if (this.showMessage) {
            // The box is the text width plus an 8-pixel margin each side, two lines high, centred:
            // a 64-pixel text gives an 80-pixel box at x 80.
            int width = g.getFont().stringWidth(this.message) + 16;
            g.setColor(0);
            g.fillRect((screenWidth - width) / 2, screenHeight / 2 - fontHeight, width, fontHeight * 2);
            g.setColor(0xFFFFFF);
            g.drawRect((screenWidth - width) / 2, screenHeight / 2 - fontHeight, width - 1, fontHeight * 2 - 1);
            // Anchor 17 is HCENTER | TOP; the text top sits half a line above the centre, so the
            // line is in the middle of the box.
            g.drawString(this.message, screenWidth / 2, screenHeight / 2 - fontHeight / 2, 17);
        }
    }

    /**
     * Walks the leader 4 pixels for a held arrow unless the step leaves the map or enters a table
     * rectangle; Fire talks to a touching NPC, else opens a touching closed box.
     */
    private void updateMap() {
        GameCharacter leader = this.members[0];
        Mover mover = leader.animator;
        int dx = 0;
        int dy = 0;
        // One direction a frame; with several held, up wins over down, then left, then right.
        if (this.upPressed) {
            dy = -4;
            this.facing = 3;
        } else if (this.downPressed) {
            dy = 4;
            this.facing = 0;
        } else if (this.prevPressed) {
            dx = -4;
            this.facing = 1;
        } else if (this.nextPressed) {
            dx = 4;
            this.facing = 2;
        }
        boolean walking = dx != 0 || dy != 0;
        // The order matches the facing codes, and walking adds 4: walking left, facing 1, picks
        // entry 5, walkLeft.
        byte[][] sequences = { leader.standDown, leader.standLeft, leader.standRight, leader.standUp,
                leader.walkDown, leader.walkLeft, leader.walkRight, leader.walkUp };
        byte[] sequence = sequences[this.facing + (walking ? 4 : 0)];
        // Sequences are compared by reference: a new one restarts its frames, the same one
        // advances a frame.
        if (mover.data != sequence) {
            mover.setData(sequence);
        } else {
            mover.point.advance();
        }
        if (walking) {
            // The step is taken, tested and undone if blocked, so the leader never ends a frame
            // off the map or inside a table rectangle.
            mover.translate(dx, dy);
            if (blocked(leader)) {
                mover.translate(-dx, -dy);
            } else if (repelActive) {
                if (++this.repelSteps >= 200) {
                    repelActive = false;
                    this.repelSteps = 0;
                }
            } else if (Math.abs(this.random.nextInt() % 100) == 0) {
                startBattle();
            }
            updateCamera();
        }
        if (this.confirmPressed) {
            this.confirmPressed = false;
            // NPCs take precedence over the box, and the first touching NPC talks.
            for (int i = 0; i < this.npcs.length; ++i) {
                AnimatedSprite npc = this.npcs[i];
                if (npc.visible && TileLayer.touches(mover.getX(), mover.getY(), leader.frameWidth, leader.frameHeight,
                        npc.posX, npc.posY, npc.frameWidth, npc.frameHeight)) {
                    startTalk(i);
                    return;
                }
            }
            // One box per scene: column 4 is 1 while closed, and the box is taken as 19 by 23
            // pixels.
            int[] region = this.box.boxRegions[currentIndex];
            if (region[4] == 1 && TileLayer.touches(mover.getX(), mover.getY(), leader.frameWidth, leader.frameHeight,
                    region[0], region[1], 19, 23)) {
                openBox(region);
            }
        }
    }

    private boolean blocked(GameCharacter character) {
        int x = character.animator.getX();
        int y = character.animator.getY();
        // The whole frame has to stay inside the map: x plus the frame width may not pass
        // pixelWidth.
        if (x < 0 || y < 0 || x + character.frameWidth > this.tiles.pixelWidth || y + character.frameHeight > this.tiles.pixelHeight) {
            return true;
        }
        // Columns 1 to 4 of each entry are the blocking rectangle.
        for (int i = 0; i < this.sceneData.tableEntries.length; ++i) {
            int[] entry = this.sceneData.tableEntries[i];
            if (character.collidesWith(entry[1], entry[2], entry[3], entry[4])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Centres the camera on the leader, kept inside the map.
     */
    private void updateCamera() {
        GameCharacter leader = this.members[0];
        int x = leader.animator.getX() + leader.frameWidth / 2 - screenWidth / 2;
        int y = leader.animator.getY() + leader.frameHeight / 2 - screenHeight / 2;
        // The upper clamp comes before the lower one, so on a map narrower than the screen the
        // camera stays at 0.
        x = x > this.tiles.pixelWidth - screenWidth ? this.tiles.pixelWidth - screenWidth : x;
        y = y > this.tiles.pixelHeight - screenHeight ? this.tiles.pixelHeight - screenHeight : y;
        cameraX = x < 0 ? 0 : x;
        cameraY = y < 0 ? 0 : y;
    }

    private void drawMap(Graphics g) {
        // Tiles are 16 pixels: the layer starts at whole tiles and the graphics shift by the rest;
        // cameraX 37 gives tile 2 and a 5-pixel shift.
        this.tiles.offsetX = cameraX >> 4;
        this.tiles.offsetY = cameraY >> 4;
        g.translate(-(cameraX & 15), -(cameraY & 15));
        this.tiles.drawTiles(0, g);
        // The shift is undone here because drawElements, NPCs and the box subtract the camera
        // themselves.
        g.translate(cameraX & 15, cameraY & 15);
        drawElements(g, true);
        for (int i = 0; i < this.npcs.length; ++i) {
            this.npcs[i].updateState(0, 0, this.tiles.pixelWidth - this.npcs[i].frameWidth);
            this.npcs[i].advanceFrame();
            this.npcs[i].draw(g, cameraX, cameraY);
        }
        this.box.draw(g);
        // The leader renders in map coordinates, so the camera is applied around that call only.
        g.translate(-cameraX, -cameraY);
        this.members[0].render(g);
        g.translate(cameraX, cameraY);
        // Drawing order: tiles, elements under the characters, NPCs, box, leader, elements over
        // them.
        drawElements(g, false);
    }

    /**
     * NoShelter elements are drawn under the characters, the others over them.
     */
    private void drawElements(Graphics g, boolean noShelter) {
        for (int i = 0; i < this.sceneData.elementCount; ++i) {
            if (this.sceneData.noShelter[i] == noShelter) {
                // Anchor 20 is TOP | LEFT.
                g.drawImage(this.sceneData.elementImages[this.sceneData.elementTypeIndex[i]],
                        this.sceneData.elementX[i] - cameraX, this.sceneData.elementY[i] - cameraY, 20);
            }
        }
    }

    /**
     * Queues the NPC's dialogue lines; the talk box then types them out one by one.
     */
    private void startTalk(int npc) {
        int count = 0;
        // The whole queue is cleared, so a shorter dialogue keeps no lines of the one before.
        for (int i = 0; i < this.text.pending.length; ++i) {
            this.text.pending[i] = null;
        }
        // Null lines are skipped, packing the queue from 0; paintTalk stops at the first null.
        for (int i = 0; i < this.sceneData.ndTexts[npc].length; ++i) {
            if (this.sceneData.ndTexts[npc][i] != null) {
                this.text.pending[count++] = this.sceneData.ndTexts[npc][i];
            }
        }
        // An NPC with no lines leaves the mode at MAP.
        if (count > 0) {
            this.text.queueIndex = 0;
            this.text.loadNextString();
            enter(TALK);
        }
    }

    /**
     * Types the current line a character a frame, wrapped to the box; colour codes switch the
     * colour and are not drawn. Fire shows the whole line, then the next; after the last, the map.
     */
    private void paintTalk(Graphics g) {
        ColorTextBuffer t = this.text;
        int top = screenHeight - fontHeight * 3 - 12;
        g.setColor(0);
        g.fillRect(0, top, screenWidth, screenHeight - top);
        g.setColor(0xFFFFFF);
        g.drawRect(2, top + 2, screenWidth - 5, screenHeight - top - 5);
        // One more character is revealed each frame.
        if (t.charIndex < t.charCount) {
            ++t.charIndex;
        }
        // The line is redrawn from its start each frame, so the colour state is reset and 'a'
        // applied as the starting colour.
        t.reset();
        t.applyColorCode('a', g);
        t.lineX = 8;
        t.lineY = top + 6;
        Font font = g.getFont();
        // Colour codes count in charIndex: revealing one takes a frame and draws nothing.
        for (int i = 0; i < t.charIndex; ++i) {
            char c = t.chars[i];
            if (ColorTextBuffer.isColorCode(c)) {
                t.applyColorCode(c, g);
                continue;
            }
            // The line wraps before a character that would pass the 8-pixel right margin, with no
            // regard to words.
            if (t.lineX + font.charWidth(c) > screenWidth - 8) {
                t.lineX = 8;
                t.lineY += fontHeight;
            }
            g.drawChar(c, t.lineX, t.lineY, 20);
            t.lineX += font.charWidth(c);
        }
        if (this.confirmPressed) {
            this.confirmPressed = false;
            // The first Fire completes the line, the next moves to the following line.
            if (t.charIndex < t.charCount) {
                t.charIndex = t.charCount;
            } else if (++t.queueIndex < t.pending.length && t.pending[t.queueIndex] != null) {
                t.loadNextString();
            } else {
                enter(MAP);
            }
        }
    }

    /**
     * Opens the box: state 2, and its reward (item id in column 2, count in column 3) goes into
     * the bag.
     */
    private void openBox(int[] region) {
        // The state changes before the lookup, so a box whose item id matches no row still opens,
        // giving nothing.
        region[4] = 2;
        for (int i = 0; i < this.itemTable.texts.length; ++i) {
            // The first row whose column 0 equals the box's item id gives the reward.
            if (this.itemTable.texts[i][0] != null && this.itemTable.stats[i][0] == region[2]) {
                buyItem(this.itemTable.texts[i][0], (byte) region[3]);
                this.message = "获得" + region[3] + "个" + this.itemTable.texts[i][0];
                this.showMessage = true;
                return;
            }
        }
    }

    /**
     * Adds count of the named item-table row to the bag: its columns 1 to 17 become the same
     * stats of the new item.
     */
    final void buyItem(String name, byte count) {
        // A name not in the table adds nothing.
        for (int i = 0; i < this.itemTable.texts.length; ++i) {
            if (name.equals(this.itemTable.texts[i][0])) {
                // Columns 0 and 18 to 21 stay 0; refine reads 21 as the level, so a bought piece
                // starts at level 0.
                short[] stats = new short[22];
                for (int k = 1; k <= 17; ++k) {
                    stats[k] = this.itemTable.stats[i][k];
                }
                this.inventory.addItem(name, this.itemTable.texts[i][1], stats, count);
                return;
            }
        }
    }

    /**
     * Applies bag slot's item to a member: [5] restores HP and [7] AP, up to the maximum; a fallen
     * member is revived from 0 HP first. The caller uses up the item.
     */
    final void useItem(int member, int slot, boolean inBattle) {
        GameCharacter character = this.members[member];
        short[] item = this.inventory.itemStats[slot];
        // A fallen member is revived first, so the heal counts up from 0 HP.
        if (!character.alive) {
            revive(character);
        }
        if (item[5] != 0) {
            character.heal(item[5]);
        }
        if (item[7] != 0) {
            // AP is capped at maxAp: 8 AP plus 5 with a maximum of 10 gives 10.
            character.ap = (byte) (character.ap + item[7] > character.maxAp ? character.maxAp : character.ap + item[7]);
        }
        if (!inBattle) {
            this.message = character.getName() + "使用了" + this.inventory.itemNames[slot];
            this.showMessage = true;
        }
    }

    /**
     * LEFT/RIGHT reach the screen as handleKey(2)/(1). Back closes the innermost open part: the
     * use confirmation, the unequip dialog, the action menu, the open list, else the screen; it also
     * drops a Fire a refusal left standing. On the craft tab any key leaves the result screens
     * (stage 3 to 5), and leaving stage 4 refines the chosen piece.
     */
    private void paintInventory(Graphics g) {
        InventoryScreen screen = this.inventory;
        // Tab 6 is the craft tab; any flag set leaves its result screens.
        if (screen.tabIndex == 6 && screen.craftStage >= 3 && (this.upPressed || this.downPressed || this.prevPressed
                || this.nextPressed || this.confirmPressed || this.backPressed)) {
            if (screen.craftStage == 4) {
                refine(screen.selectedIndex);
            }
            screen.craftStage = 0;
            // Re-entering clears every flag, so the key that left the result does nothing else.
            enter(INVENTORY);
        } else if (this.backPressed) {
            if (screen.pendingAction != 0) {
                screen.pendingAction = 0;
            } else if (screen.showingUnequipDialog) {
                screen.showingUnequipDialog = false;
                screen.yesSelected = true;
            } else if (screen.inActionMenu) {
                screen.inActionMenu = false;
            } else if (screen.listOpen) {
                screen.listOpen = false;
                screen.craftStage = 0;
            } else {
                this.mode = MAP;
            }
            // Whichever branch ran, all flags are cleared so Back acts once.
            enter(this.mode);
        }
        // RIGHT reaches the screen as 1, LEFT as 2; the flag is cleared, so one press moves once.
        if (this.nextPressed) {
            this.nextPressed = false;
            screen.handleKey(1);
        } else if (this.prevPressed) {
            this.prevPressed = false;
            screen.handleKey(2);
        }
        screen.paint(g);
    }

    /**
     * One unit of the bag slot's piece takes the refined name and level, with attack, defence and
     * agility a fifth higher (at least 1) where not 0; one gem of the kind its level needs is used.
     */
    final void refine(int slot) {
        InventoryScreen screen = this.inventory;
        short[] stats = new short[22];
        // A copy, so the original row stays as it is until the piece is used up.
        System.arraycopy(screen.itemStats[slot], 0, stats, 0, 22);
        String name = screen.itemNames[slot];
        // A level 0 piece needs the first gem, every higher level the second.
        String gem = stats[21] == 0 ? "灵魂宝石" : "祝福宝石";
        // Sword becomes Sword+1; Sword+1 loses its last two characters and becomes Sword+2.
        name = stats[21] == 0 ? name + "+1" : name.substring(0, name.length() - 2) + "+" + (stats[21] + 1);
        ++stats[21];
        int[] raised = { 3, 4, 9 };
        for (int i = 0; i < raised.length; ++i) {
            if (stats[raised[i]] != 0) {
                // A fifth, at least 1: 12 becomes 14, 7 becomes 8, 4 becomes 5.
                stats[raised[i]] += stats[raised[i]] / 5 > 1 ? stats[raised[i]] / 5 : 1;
            }
        }
        // The description is read before the piece is used up.
        String desc = screen.itemDescs[slot];
        screen.consumeItem(slot);
        screen.addItem(name, desc, stats, (short) 1);
        screen.consumeItem(screen.indexOfItem(gem));
    }

    /**
     * A fallen member stands again at 0 HP in both layers.
     */
    private void revive(GameCharacter character) {
        character.alive = true;
        // Base HP moves by the same amount, so the two layers keep their difference while the
        // shown HP becomes 0.
        character.baseStats[5] -= character.stats[5];
        character.stats[5] = 0;
    }

    /**
     * One to three enemies from random NpcTable records, and the sprites of all who fight.
     */
    final void startBattle() {
        this.effects.reset();
        int records = 0;
        // Records are counted up to the first null; NpcTable needs at least one, or the % below
        // divides by 0.
        while (records < this.npcTable.npcNames.length && this.npcTable.npcNames[records] != null) {
            ++records;
        }
        // nextInt() % 3 lies between -2 and 2, so there are 1 to 3 enemies.
        this.enemies = new Unit[1 + Math.abs(this.random.nextInt() % 3)];
        this.enemySprites = new SpellSprite[this.enemies.length];
        for (int i = 0; i < this.enemies.length; ++i) {
            // The same record can be drawn more than once.
            int r = Math.abs(this.random.nextInt() % records);
            short[] stats = this.npcTable.npcStats[r];
            this.enemies[i] = new Unit();
            this.enemies[i].setup(this.npcTable.npcNames[r], stats[1], stats[2], stats[3], stats[4], stats[5], stats[0]);
            this.enemySprites[i] = this.effects.buildSprite(stats[0]);
            this.enemySprites[i].setAction(0);
        }
        int[] spriteIds = { 0, 8, 20 };
        this.memberSprites = new SpellSprite[memberCount];
        for (int i = 0; i < memberCount; ++i) {
            this.memberSprites[i] = this.effects.buildSprite(spriteIds[i]);
            this.memberSprites[i].setAction(0);
        }
        // The first living member acts first; command 0 is attack.
        this.actor = nextLiving(0);
        this.command = 0;
        this.targeting = false;
        this.battleStep = 0;
        this.battleWait = 0;
        enter(BATTLE);
    }

    /**
     * The first living member from index on, or memberCount when there is none.
     */
    private int nextLiving(int index) {
        while (index < memberCount && !this.members[index].alive) {
            ++index;
        }
        return index;
    }

    /**
     * Commands: attack, then each skill the actor has.
     */
    private int commandCount() {
        int count = 1;
        // Counts skills up to the first null or the end of the array, plus one for attack.
        while (count <= this.members[this.actor].skillNames.length && this.members[this.actor].skillNames[count - 1] != null) {
            ++count;
        }
        return count;
    }

    /**
     * Attack and single-enemy skills aim at a living enemy, healing at a living member; the other
     * skills need no target.
     */
    private boolean isTarget(int index) {
        if (isTargetAlly()) {
            return this.members[index].alive;
        }
        // Cursor positions past the last enemy are never targets, as the cursor range is the
        // larger of the two sides.
        return index < this.enemies.length && this.enemies[index].alive;
    }

    private boolean isTargetAlly() {
        return this.command > 0 && this.members[this.actor].skillDescs[this.command - 1].startsWith("治疗");
    }

    private boolean needsTarget() {
        return this.command == 0 || isTargetAlly() || this.members[this.actor].skillDescs[this.command - 1].startsWith("打击单体");
    }

    private int rowY(int i) {
        return 8 + i * 56;
    }

    private void paintBattle(Graphics g) {
        drawBattle(g);
        // While an action is shown input waits; keys pressed meanwhile stay set and are read after
        // the wait.
        if (this.battleWait > 0) {
            if (--this.battleWait == 0) {
                afterAction();
            }
            return;
        }
        // The target cursor runs over the larger side, so every enemy and every member can be
        // reached.
        int count = this.targeting ? (this.enemies.length > memberCount ? this.enemies.length : memberCount) : commandCount();
        if (this.upPressed || this.downPressed) {
            // Adding count - 1 moves one up without a negative remainder.
            int step = this.upPressed ? count - 1 : 1;
            this.upPressed = false;
            this.downPressed = false;
            if (!this.targeting) {
                this.command = (this.command + step) % count;
            } else {
                // This ends because the actor is alive and, until victory, some enemy is.
                do {
                    this.target = (this.target + step) % count;
                } while (!isTarget(this.target));
            }
        } else if (this.backPressed) {
            this.backPressed = false;
            this.targeting = false;
        } else if (this.confirmPressed) {
            this.confirmPressed = false;
            GameCharacter member = this.members[this.actor];
            // AP is checked when the command is chosen, before any target is.
            if (!this.targeting && this.command > 0 && member.ap < member.skillPower[this.command - 1]) {
                this.message = "AP不足";
                this.showMessage = true;
            } else if (!this.targeting && needsTarget()) {
                this.targeting = true;
                this.target = 0;
                // The cursor starts on the first valid target.
                while (!isTarget(this.target)) {
                    ++this.target;
                }
            } else {
                act();
            }
        }
    }

    /**
     * The actor's command: attack or a skill by its description. Damage is attack minus the
     * enemy's defence, 0 shown as a miss; skills add 10 a point of AP spent.
     */
    private void act() {
        GameCharacter member = this.members[this.actor];
        this.memberSprites[this.actor].setAction(1);
        if (this.command == 0) {
            hitEnemy(this.target, member.getAttack());
        } else {
            int cost = member.skillPower[this.command - 1];
            String desc = member.skillDescs[this.command - 1];
            // AP is spent before the effect is applied.
            member.ap -= cost;
            if (desc.startsWith("打击单体")) {
                // Attack 20 with a skill of cost 3 gives 50 before defence.
                hitEnemy(this.target, member.getAttack() + 10 * cost);
            } else if (desc.startsWith("打击全体")) {
                for (int i = 0; i < this.enemies.length; ++i) {
                    if (this.enemies[i].alive) {
                        hitEnemy(i, member.getAttack() + 10 * cost);
                    }
                }
            } else if (desc.startsWith("加强")) {
                member.applyBuff();
            } else if (desc.startsWith("治疗")) {
                this.members[this.target].heal(30 * cost);
                this.effects.addEffect(150, rowY(this.target) + 40, 30 * cost, 2, true);
            } else {
                for (int i = 0; i < memberCount; ++i) {
                    if (!this.members[i].alive) {
                        revive(this.members[i]);
                        this.members[i].heal(this.members[i].stats[6] / 2);
                    }
                }
            }
        }
        this.targeting = false;
        this.battleStep = 1;
        // 16 frames, about a second at 66 ms a frame.
        this.battleWait = 16;
    }

    private void hitEnemy(int i, int attack) {
        // Defence at or above the attack gives 0 damage.
        int damage = attack > this.enemies[i].getDefense() ? attack - this.enemies[i].getDefense() : 0;
        this.enemies[i].damage(damage);
        if (this.enemies[i].health <= 0) {
            this.enemies[i].alive = false;
        }
        this.effects.addEffect(44, rowY(i) + 32, damage, 0, true);
    }

    /**
     * Every living enemy hits a random living member for its attack minus the member's defence; a
     * member at 0 HP or below falls.
     */
    final void enemyTurn() {
        for (int i = 0; i < this.enemies.length; ++i) {
            // Living members are recounted for each enemy, as an earlier hit this turn can fell
            // one.
            int living = 0;
            for (int m = 0; m < memberCount; ++m) {
                living += this.members[m].alive ? 1 : 0;
            }
            if (!this.enemies[i].alive || living == 0) {
                continue;
            }
            int m = nextLiving(0);
            // Picks the pick-th living member after the first, so only living members are hit.
            for (int pick = Math.abs(this.random.nextInt() % living); pick > 0; --pick) {
                m = nextLiving(m + 1);
            }
            GameCharacter member = this.members[m];
            int damage = this.enemies[i].getAttack() > member.getDefense() ? this.enemies[i].getAttack() - member.getDefense() : 0;
            member.takeDamage(damage);
            if (member.stats[5] <= 0) {
                member.alive = false;
            }
            this.enemySprites[i].setAction(1);
            this.effects.addEffect(150, rowY(m) + 40, damage, 1, true);
        }
        this.battleStep = 2;
        this.battleWait = 16;
    }

    /**
     * After an action has been shown its numbers go, then: victory, defeat, the next member, the
     * enemies' turn, or a new round after every member's buff has counted down.
     */
    private void afterAction() {
        // Clears the shown numbers of the action just finished.
        this.effects.reset();
        int reward = 0;
        boolean won = true;
        for (int i = 0; i < this.enemies.length; ++i) {
            won &= !this.enemies[i].alive;
            // The reward is summed over all enemies, who are all fallen whenever it is paid.
            reward += this.enemies[i].reward;
        }
        if (won) {
            for (int i = 0; i < memberCount; ++i) {
                if (this.members[i].alive) {
                    // Each living member gets the reward in base column 15, and the same amount
                    // goes to gold.
                    this.members[i].baseStats[15] += reward;
                    this.members[i].recalcStats();
                }
            }
            this.inventory.gold += reward;
            leaveBattle("获得经验" + reward + "点，金币" + reward);
        } else if (nextLiving(0) == memberCount) {
            for (int i = 0; i < memberCount; ++i) {
                GameCharacter member = this.members[i];
                member.alive = true;
                // Healing by maximum minus current HP ends at the maximum, even from below 0.
                member.heal(member.stats[6] - member.stats[5]);
                member.ap = member.maxAp;
            }
            this.members[0].animator.setPosition(this.sceneData.roleStart[0][0], this.sceneData.roleStart[0][1]);
            updateCamera();
            leaveBattle("全军覆没，回到了起点");
        } else if (this.battleStep == 1 && nextLiving(this.actor + 1) < memberCount) {
            this.actor = nextLiving(this.actor + 1);
            this.command = 0;
            this.battleStep = 0;
        } else if (this.battleStep == 1) {
            // The last living member has acted, so the enemies go.
            enemyTurn();
        } else {
            // Step 2 ends the round: each buff counts down once, and the first living member
            // starts again.
            for (int i = 0; i < memberCount; ++i) {
                this.members[i].updateBuff(null);
            }
            this.actor = nextLiving(0);
            this.command = 0;
            this.battleStep = 0;
        }
    }

    /**
     * A running buff ends with the battle, through updateBuff as at the end of its last round.
     */
    private void leaveBattle(String result) {
        for (int i = 0; i < memberCount; ++i) {
            if (this.members[i].buffTimer > 0) {
                // Setting the timer to 1 lets this one updateBuff call end the buff.
                this.members[i].buffTimer = 1;
                this.members[i].updateBuff(null);
            }
        }
        this.effects.releaseImages();
        enter(MAP);
        this.message = result;
        this.showMessage = true;
    }

    /**
     * Enemies on the left, drawn mirrored, the party on the right; below, the actor's commands.
     */
    private void drawBattle(Graphics g) {
        g.setColor(0x203040);
        g.fillRect(0, 0, screenWidth, screenHeight);
        for (int i = 0; i < this.enemies.length; ++i) {
            if (this.enemies[i].alive) {
                drawSprite(g, this.enemySprites[i], 72, rowY(i), true);
                g.setColor(0xFFFFFF);
                g.drawString(this.enemies[i].name + " " + this.enemies[i].health, 4, rowY(i) + 36, 20);
            }
        }
        for (int i = 0; i < memberCount; ++i) {
            GameCharacter member = this.members[i];
            if (member.alive) {
                drawSprite(g, this.memberSprites[i], 150, rowY(i), false);
            }
            g.setColor(member.alive ? 0xFFFFFF : 0x808080);
            // HP is shown no lower than 0; anchor 24 is TOP | RIGHT.
            g.drawString(member.getName() + " " + (member.stats[5] > 0 ? member.stats[5] : 0) + "/" + member.stats[6] + " AP" + member.ap,
                    screenWidth - 2, rowY(i) + 40, 24);
        }
        this.effects.draw(g);
        if (this.targeting) {
            g.setColor(0xFFFF00);
            // The marker sits at x 136 beside the party or x 80 beside the enemies.
            g.fillRect(isTargetAlly() ? 136 : 80, rowY(this.target) + 14, 8, 8);
        }
        int top = 178;
        g.setColor(0x102030);
        g.fillRect(0, top, screenWidth, screenHeight - top);
        g.setColor(0xFFFFFF);
        g.drawRect(1, top + 1, screenWidth - 3, screenHeight - top - 3);
        // The command list shows only while a member is choosing.
        if (this.battleStep != 0) {
            return;
        }
        GameCharacter member = this.members[this.actor];
        g.drawString(member.getName(), 8, top + 4, 20);
        for (int i = 0; i < commandCount(); ++i) {
            // Row 0 holds the name, the commands start at row 1.
            int y = top + 6 + (i + 1) * (fontHeight + 1);
            g.setColor(i == this.command ? 0xFFFF00 : 0xFFFFFF);
            g.drawString(i == 0 ? "攻击" : member.skillNames[i - 1] + " AP" + member.skillPower[i - 1], 20, y, 20);
        }
        if (this.command > 0) {
            g.setColor(0xC0C0C0);
            g.drawString(member.skillDescs[this.command - 1], 120, top + 4, 20);
        }
    }

    /**
     * An action 1 plays once, then the sprite goes back to action 0.
     */
    private void drawSprite(Graphics g, SpellSprite sprite, int x, int y, boolean mirrored) {
        sprite.draw(g, x, y, mirrored);
        if (sprite.action == 1 && sprite.ended) {
            sprite.setAction(0);
        }
    }

    /**
     * Three rows, each saying whether its store holds a save; LEFT/RIGHT switch between saving
     * and loading, Fire saves or loads the highlighted slot, back returns to the map.
     */
    private void paintSlots(Graphics g) {
        g.setColor(0x203040);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString(this.slotLoading ? "< 读取记录 >" : "< 保存记录 >", screenWidth / 2, 30, 17);
        for (int i = 0; i < this.saveSlots.stores.length; ++i) {
            int y = 80 + i * 60;
            g.setColor(i == this.slotCursor ? 0xFFFF00 : 0x808080);
            g.drawRect(30, y, screenWidth - 60, 40);
            g.drawString("记录" + (i + 1) + "  " + (this.saveSlots.hasRecords(i) ? "有记录" : "空"), screenWidth / 2, y + 12, 17);
        }
        if (this.prevPressed || this.nextPressed) {
            this.slotLoading = !this.slotLoading;
        } else if (this.upPressed) {
            // Adding 2 moves up one among 3 slots; the 3 here has to match stores.length.
            this.slotCursor = (this.slotCursor + 2) % 3;
        } else if (this.downPressed) {
            this.slotCursor = (this.slotCursor + 1) % 3;
        } else if (this.confirmPressed && this.slotLoading) {
            loadGame(this.slotCursor);
        } else if (this.confirmPressed) {
            saveGame(this.slotCursor);
        } else if (this.backPressed) {
            this.mode = MAP;
        }
        // Every flag is cleared each frame, so each key acts once.
        enter(this.mode);
    }

    /**
     * Writes the scene, the leader's place, the gold, the bag, the party and every scene's box
     * state into the slot's one record, replacing the record there is.
     */
    final void saveGame(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // loadGame reads in exactly this order; any field added here has to be read there too.
            out.writeInt(currentIndex);
            out.writeInt(this.members[0].animator.getX());
            out.writeInt(this.members[0].animator.getY());
            out.writeInt(this.inventory.gold);
            for (int i = 0; i < this.inventory.itemNames.length; ++i) {
                writeItem(out, this.inventory.itemNames[i], this.inventory.itemDescs[i], this.inventory.itemStats[i]);
            }
            for (int i = 0; i < memberCount; ++i) {
                GameCharacter member = this.members[i];
                // Base stats go with two absent texts, which loadGame reads and drops.
                writeItem(out, null, null, member.baseStats);
                for (int k = 0; k < member.modifiers.length; ++k) {
                    writeItem(out, member.itemNames[k], member.itemDescs[k], member.modifiers[k]);
                }
                out.writeByte(member.ap);
                out.writeBoolean(member.inParty);
                out.writeBoolean(member.alive);
            }
            for (int i = 0; i < boxCount; ++i) {
                out.writeByte(this.box.boxRegions[i][4]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = this.saveSlots.stores[slot];
            // One record per store: an existing save is overwritten through the first id
            // enumerated.
            if (this.saveSlots.hasRecords(slot)) {
                store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            this.message = "保存成功";
            this.showMessage = true;
        } catch (Exception e) {
            // On any failure no message is shown.
            e.printStackTrace();
        }
    }

    /**
     * Restores what saveGame wrote and reloads its scene; a slot without a save does nothing.
     */
    final void loadGame(int slot) {
        if (!this.saveSlots.hasRecords(slot)) {
            return;
        }
        try {
            RecordStore store = this.saveSlots.stores[slot];
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                    store.getRecord(store.enumerateRecords(null, null, false).nextRecordId())));
            // currentIndex is set first because loadScene below reads it.
            currentIndex = in.readInt();
            int x = in.readInt();
            int y = in.readInt();
            this.inventory.gold = in.readInt();
            for (int i = 0; i < this.inventory.itemNames.length; ++i) {
                this.inventory.itemNames[i] = readString(in);
                this.inventory.itemDescs[i] = readString(in);
                readStats(in, this.inventory.itemStats[i]);
            }
            for (int i = 0; i < memberCount; ++i) {
                GameCharacter member = this.members[i];
                readString(in);
                readString(in);
                // The arrays are filled in place, so their lengths have to equal those written.
                readStats(in, member.baseStats);
                for (int k = 0; k < member.modifiers.length; ++k) {
                    member.itemNames[k] = readString(in);
                    member.itemDescs[k] = readString(in);
                    readStats(in, member.modifiers[k]);
                }
                member.ap = in.readByte();
                member.inParty = in.readBoolean();
                member.alive = in.readBoolean();
                // Recalculated after base and modifiers are both restored.
                member.recalcStats();
            }
            for (int i = 0; i < boxCount; ++i) {
                this.box.boxRegions[i][4] = in.readByte();
            }
            loadScene();
            // loadScene puts the leader at the role start; the saved position replaces it
            // afterwards.
            this.members[0].animator.setPosition(x, y);
            updateCamera();
            enter(MAP);
            this.message = "读取成功";
            this.showMessage = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeItem(DataOutputStream out, String name, String desc, short[] stats) throws IOException {
        String[] texts = { name, desc };
        for (int i = 0; i < texts.length; ++i) {
            // Each text carries a present flag, and a null text writes only that flag.
            out.writeBoolean(texts[i] != null);
            if (texts[i] != null) {
                out.writeUTF(texts[i]);
            }
        }
        // The array length is not written; the reader has to know it.
        for (int i = 0; i < stats.length; ++i) {
            out.writeShort(stats[i]);
        }
    }

    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    private static void readStats(DataInputStream in, short[] stats) throws IOException {
        for (int i = 0; i < stats.length; ++i) {
            stats[i] = in.readShort();
        }
    }
}
