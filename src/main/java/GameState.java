import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game canvas: holds the party, the bag, the screens and the scene, runs the frame loop and
 * turns keys into the flags the screens read. One mode at a time; the state changes inside paint.
 */
public final class GameState extends Canvas implements Runnable {
    static final int screenWidth = 240;
    static final int screenHeight = 320;
    static int fontHeight;
    /**
     * Scenes indexed 0 to 13, one row each in BoxSprite and one byte each in stageTable.
     */
    static final int boxCount = 14;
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

    GameCharacter[] members;
    InventoryScreen canvas;
    ItemTable smsPicker;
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
    /**
     * The leader's direction: 0 down, 1 left, 2 right, 3 up.
     */
    byte facing;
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
        this.canvas = new InventoryScreen(this);
        this.canvas.gold = 1000;
        this.shop = new ShopScreen(this);
        this.effects = new SpellEffects(this);
        this.smsPicker = new ItemTable();
        this.effects.loadTable("/file/item.txt", this.smsPicker.numbers, this.smsPicker.levelTable);
        this.npcTable = new NpcTable();
        this.saveSlots = new SaveSlots(this);
        this.sceneData = new SceneData(true);
        this.box = new BoxSprite();
        this.midi = new MidiPlayer();
        this.text = new ColorTextBuffer();
        currentIndex = 2;
        loadScene();
    }

    public final void run() {
        while (true) {
            ++animTick;
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(66);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /**
     * Loads scene currentIndex: its data, tiles, NPCs and music, with the leader at its first
     * role start.
     */
    final void loadScene() {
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
        Mover mover = this.members[0].animator;
        mover.setPosition(this.sceneData.roleStart[0][0], this.sceneData.roleStart[0][1]);
        mover.setFlag(true);
        this.facing = 0;
        mover.setData(this.members[0].buffer);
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
        if (this.showMessage) {
            this.showMessage = false;
        } else if (keyCode == -7) {
            this.backPressed = true;
        } else if (keyCode == -6) {
            if (this.mode == MAP) {
                enter(INVENTORY);
                this.canvas.loadEquipImages();
            } else if (this.mode == INVENTORY) {
                this.canvas.playerIndex = (byte) ((this.canvas.playerIndex + 1) % memberCount);
                this.canvas.loadEquipImages();
            }
        } else if (keyCode == KEY_STAR && this.mode == MAP) {
            // the shop resets animTick to 0 exactly when it is left
            animTick = 1;
            enter(SHOP);
        } else {
            setKey(keyCode, true);
        }
    }

    /**
     * On the map the direction keys walk while held; the screens clear the flags they use.
     */
    /**
     * MicroEmulator reports the release of a '*' or '#' typed with Shift under the digit key, so
     * it takes the next press of the same key for a repeat: take that as a press.
     */
    protected final void keyRepeated(int keyCode) {
        if (keyCode == KEY_STAR || keyCode == KEY_POUND) {
            keyPressed(keyCode);
        }
    }

    protected final void keyReleased(int keyCode) {
        if (this.mode == MAP && keyCode != -6 && keyCode != -7) {
            setKey(keyCode, false);
        }
    }

    private void setKey(int keyCode, boolean down) {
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
            this.confirmPressed |= down;
            break;
        }
    }

    protected final void paint(Graphics g) {
        switch (this.mode) {
        case MAP:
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
        case SHOP:
            this.shop.paint(g);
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
        if (this.showMessage) {
            int width = g.getFont().stringWidth(this.message) + 16;
            g.setColor(0);
            g.fillRect((screenWidth - width) / 2, screenHeight / 2 - fontHeight, width, fontHeight * 2);
            g.setColor(0xFFFFFF);
            g.drawRect((screenWidth - width) / 2, screenHeight / 2 - fontHeight, width - 1, fontHeight * 2 - 1);
            g.drawString(this.message, screenWidth / 2, screenHeight / 2 - fontHeight / 2, Graphics.TOP | Graphics.HCENTER);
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
        byte[][] sequences = { leader.buffer, leader.skillCosts, leader.critRates, leader.skillIds,
                leader.skillLevels, leader.hitRates, leader.skillRates, leader.skillBonuses };
        byte[] sequence = sequences[this.facing + (walking ? 4 : 0)];
        if (mover.data != sequence) {
            mover.setData(sequence);
        } else {
            mover.point.advance();
        }
        if (walking) {
            mover.translate(dx, dy);
            if (blocked(leader)) {
                mover.translate(-dx, -dy);
            }
            updateCamera();
        }
        if (this.confirmPressed) {
            this.confirmPressed = false;
            for (int i = 0; i < this.npcs.length; ++i) {
                AnimatedSprite npc = this.npcs[i];
                if (npc.visible && TileLayer.touches(mover.getX(), mover.getY(), leader.frameWidth, leader.frameHeight,
                        npc.posX, npc.posY, npc.frameWidth, npc.frameHeight)) {
                    startTalk(i);
                    return;
                }
            }
            int[] region = this.box.boxRegions[currentIndex];
            if (region[4] == 1 && TileLayer.touches(mover.getX(), mover.getY(), leader.frameWidth, leader.frameHeight,
                    region[0], region[1], 19, 23)) {
                openBox(region);
            }
        }
    }

    final boolean blocked(GameCharacter character) {
        int x = character.animator.getX();
        int y = character.animator.getY();
        if (x < 0 || y < 0 || x + character.frameWidth > this.tiles.pixelX || y + character.frameHeight > this.tiles.pixelY) {
            return true;
        }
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
        cameraX = Math.max(0, Math.min(leader.animator.getX() + leader.frameWidth / 2 - screenWidth / 2, this.tiles.pixelX - screenWidth));
        cameraY = Math.max(0, Math.min(leader.animator.getY() + leader.frameHeight / 2 - screenHeight / 2, this.tiles.pixelY - screenHeight));
    }

    private void drawMap(Graphics g) {
        this.tiles.offsetX = cameraX >> 4;
        this.tiles.offsetY = cameraY >> 4;
        g.translate(-(cameraX & 15), -(cameraY & 15));
        this.tiles.drawTiles(0, g);
        g.translate(cameraX & 15, cameraY & 15);
        drawElements(g, true);
        for (int i = 0; i < this.npcs.length; ++i) {
            this.npcs[i].updateState(0, 0, this.tiles.pixelX - this.npcs[i].frameWidth);
            this.npcs[i].advanceFrame();
            this.npcs[i].draw(g, cameraX, cameraY);
        }
        this.box.draw(g);
        g.translate(-cameraX, -cameraY);
        this.members[0].render(g);
        g.translate(cameraX, cameraY);
        drawElements(g, false);
    }

    /**
     * NoShelter elements are drawn under the characters, the others over them.
     */
    private void drawElements(Graphics g, boolean noShelter) {
        for (int i = 0; i < this.sceneData.elementCount; ++i) {
            if (this.sceneData.noShelter[i] == noShelter) {
                g.drawImage(this.sceneData.elementImages[this.sceneData.eventTileType[i]],
                        this.sceneData.eventX[i] - cameraX, this.sceneData.eventY[i] - cameraY, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Queues the NPC's dialogue lines; the talk box then types them out one by one.
     */
    private void startTalk(int npc) {
        int count = 0;
        for (int i = 0; i < this.text.pending.length; ++i) {
            this.text.pending[i] = null;
        }
        for (int i = 0; i < this.sceneData.ndTexts[npc].length; ++i) {
            if (this.sceneData.ndTexts[npc][i] != null) {
                this.text.pending[count++] = this.sceneData.ndTexts[npc][i];
            }
        }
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
        if (t.charIndex < t.charCount) {
            ++t.charIndex;
        }
        t.reset();
        t.applyColorCode('a', g);
        t.lineX = 8;
        t.lineY = top + 6;
        Font font = g.getFont();
        for (int i = 0; i < t.charIndex; ++i) {
            char c = t.chars[i];
            if (ColorTextBuffer.isColorCode(c)) {
                t.applyColorCode(c, g);
                continue;
            }
            if (t.lineX + font.charWidth(c) > screenWidth - 8) {
                t.lineX = 8;
                t.lineY += fontHeight;
            }
            g.drawChar(c, t.lineX, t.lineY, Graphics.TOP | Graphics.LEFT);
            t.lineX += font.charWidth(c);
        }
        if (this.confirmPressed) {
            this.confirmPressed = false;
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
        region[4] = 2;
        for (int i = 0; i < this.smsPicker.numbers.length; ++i) {
            if (this.smsPicker.numbers[i][0] != null && this.smsPicker.levelTable[i][0] == region[2]) {
                buyItem(this.smsPicker.numbers[i][0], (byte) region[3]);
                this.message = "获得" + region[3] + "个" + this.smsPicker.numbers[i][0];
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
        for (int i = 0; i < this.smsPicker.numbers.length; ++i) {
            if (name.equals(this.smsPicker.numbers[i][0])) {
                short[] stats = new short[22];
                for (int k = 1; k <= 17; ++k) {
                    stats[k] = this.smsPicker.levelTable[i][k];
                }
                this.canvas.addItem(name, this.smsPicker.numbers[i][1], stats, count);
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
        short[] item = this.canvas.itemStats[slot];
        if (!character.hasShield) {
            character.hasShield = true;
            character.baseStats[5] -= character.stats[5];
            character.stats[5] = 0;
        }
        if (item[5] != 0) {
            character.heal(item[5]);
        }
        if (item[7] != 0) {
            character.frameRows = (byte) Math.min(character.frameRows + item[7], character.frameCols);
        }
        if (!inBattle) {
            this.message = character.getName() + "使用了" + this.canvas.itemNames[slot];
            this.showMessage = true;
        }
    }

    /**
     * LEFT/RIGHT reach the screen as handleKey(2)/(1). Back closes the innermost open part: the
     * use confirmation, target mode, the open list, else the screen; it also drops a Fire a
     * refusal left standing. On the craft tab any key
     * leaves the result screens (stage 3 to 5), and leaving stage 4 refines the chosen piece.
     */
    private void paintInventory(Graphics g) {
        InventoryScreen screen = this.canvas;
        if (screen.tabIndex == 6 && screen.craftStage >= 3 && (this.upPressed || this.downPressed || this.prevPressed
                || this.nextPressed || this.confirmPressed || this.backPressed)) {
            if (screen.craftStage == 4) {
                refine(screen.selectedIndex);
            }
            screen.craftStage = 0;
            enter(INVENTORY);
        } else if (this.backPressed) {
            if (screen.pendingAction != 0) {
                screen.pendingAction = 0;
            } else if (screen.inTargetMode) {
                screen.inTargetMode = false;
            } else if (screen.inEquipMenu) {
                screen.inEquipMenu = false;
                screen.craftStage = 0;
            } else {
                this.mode = MAP;
            }
            enter(this.mode);
        }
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
        InventoryScreen screen = this.canvas;
        short[] stats = new short[22];
        System.arraycopy(screen.itemStats[slot], 0, stats, 0, 22);
        String name = screen.itemNames[slot];
        String gem = stats[21] == 0 ? "灵魂宝石" : "祝福宝石";
        name = stats[21] == 0 ? name + "+1" : name.substring(0, name.length() - 2) + "+" + (stats[21] + 1);
        ++stats[21];
        int[] raised = { 3, 4, 9 };
        for (int i = 0; i < raised.length; ++i) {
            if (stats[raised[i]] != 0) {
                stats[raised[i]] += Math.max(stats[raised[i]] / 5, 1);
            }
        }
        String desc = screen.itemDescs[slot];
        screen.consumeItem(slot);
        screen.addItem(name, desc, stats, (short) 1);
        screen.consumeItem(screen.indexOfItem(gem));
    }
}
