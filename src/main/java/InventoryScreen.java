/*
 * Runs a per-member bag and equipment screen on a MIDP canvas, with one paint call per frame.
 * paint applies GameState's up/down flags, then draws the member's stats, AP gems, equipment slots
 * and tab cursor, then the open list page and any dialog. Last, it acts on the fire flag through a
 * state machine over listOpen, inActionMenu, pendingAction, showingUnequipDialog and craftStage.
 * The bag is 78 parallel slots, each a name, a description and a 22-short stat row, packed toward
 * the front by compactItems. addItem, consumeItem, swapEquipped and unequipSlot move pieces
 * between the bag and the member's four equipment rows. handleKey takes keys 1 and 2 for paging,
 * menu choices and moving between tabs.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class InventoryScreen {
    /**
     * Supplies the party members, the input flags that paint clears once it acts on them, and the
     * static screen and font sizes used for layout.
     */
    GameState gameState;
    /**
     * Drawn beside the page counter. Within this class only the constructor writes it, setting it
     * to zero.
     */
    int gold;
    // Per slot: [15] item type, [19] stack count, [21] refine level
    short[][] itemStats;
    /**
     * Parallel to itemStats by slot index. A null name ends the packed run that indexOfItem and
     * unequipSlot scan.
     */
    String[] itemNames;
    String[] itemDescs;
    /**
     * Scratch copy used only by swapEquipped. It holds the incoming piece while the outgoing one
     * goes back to the bag, and it is overwritten on each call.
     */
    private short[] savedStats;
    private String savedName;
    private String savedDesc;
    /**
     * Set by addItem to the slot it filled plus one. addItem searches again from slot 0 on every
     * call, so the stored value is not read between calls.
     */
    private int nextFreeSlot;
    /**
     * Index into gameState.members of the member whose stats and equipment this screen shows and
     * changes.
     */
    byte playerIndex;
    /**
     * False shows the tab cursor over the equipment panel. True shows the item list for tabIndex
     * and sends up/down to cursorRow.
     */
    boolean listOpen;
    /**
     * True while the three-action menu for the selected row is open. Any action clears it, and so
     * does a fire press with yesSelected false.
     */
    boolean inActionMenu;
    /**
     * Blink counter for the notice image, cycling 0..30. The image shows while the counter is
     * below 16.
     */
    private int noticeTimer;
    Image leftArrow;
    Image rightArrow;
    Image propertyLabels;
    Image infoBarImg;
    Image listRimImg;
    Image funcIconImg;
    Image numberWordImg;
    Image splitImg;
    Image fingerImg;
    Image itemIconImg;
    Image gemImg;
    Image gemSlotImg;
    private Image noticeImg;
    Image weaponImg;
    Image shieldImg;
    Image armorImg;
    Image ringImg;
    /**
     * Menu choice from 0 to 2, without wrap. 0 equips the selected item, 1 unequips the tab's
     * slot, and 2 only closes the menu.
     */
    private byte actionIndex;
    /**
     * Yes/no choice shared by the unequip dialog, the use-item prompt and the craft prompt. Each
     * of these resets or sets it when it opens or closes.
     */
    boolean yesSelected;
    Image comArrImg;
    /**
     * Craft tab stage. 0 picks a target kind and 1 picks an item. 2 is the yes/no prompt when the
     * gem is in the bag, 3 means no gem, 4 is the success screen, and 5 means the item is already
     * at refine level 3 or more.
     */
    byte craftStage;
    /**
     * Kind of piece to refine: 0 for types 1-3, 1 for type 4, 2 for types 5-6. It also chooses
     * which preview image field is drawn and loaded.
     */
    byte craftTarget;
    Image selectImg;
    /**
     * Label drawn in the equipment panel. paint may put a warning string here, which stays until
     * updateTabTitle runs on the next tab change.
     */
    private String tabTitle;
    /**
     * Bag slot of the highlighted row, written by drawItemList. On tab 4 it holds a skill index
     * instead.
     */
    int selectedIndex;
    /**
     * Row on the current page, kept by paint between 0 and the previous frame's itemCount - 1.
     */
    int cursorRow;
    /**
     * Rows per page, recomputed on every drawItemList call from the font's character width.
     */
    private int itemsPerPage;
    /**
     * Rows drawn on the current page, not the total that matched the tab.
     */
    private int itemCount;
    /**
     * Zero-based page. The counter on screen shows pageIndex + 1.
     */
    int pageIndex;
    /**
     * At least 1, even when nothing is listed.
     */
    private int pageCount;
    /**
     * Blink counter for the craft prompts.
     */
    private int craftAnimTimer;
    /**
     * Tabs 0-3 match member equipment rows 0-3 (itemNames, itemDescs, modifiers). 4 lists skills,
     * 5 usable items, and 6 crafting.
     */
    byte tabIndex;
    Image cornerImg;
    /**
     * 1 while the use-item yes/no prompt on tab 5 is up. It stops paint from moving the cursor, so
     * drawItemList can take the up/down flags instead.
     */
    byte pendingAction;
    /**
     * Cycles 0..60. The item description under the use prompt shows while the value is below 30.
     */
    private int confirmTimer;
    /**
     * Opened by fire on an equipment tab that has no matching items while that slot is filled.
     */
    boolean showingUnequipDialog;
    Image numImg;
    
    /**
     * Every slot starts zeroed, so count [19] is 0 and type [15] is 0. No list filter matches type
     * 0, and addItem treats count 0 as free.
     */
    public InventoryScreen(GameState gameState) {
        this.tabTitle = "\u6b66\u5668";
        this.listOpen = false;
        this.inActionMenu = false;
        this.actionIndex = 0;
        this.yesSelected = true;
        this.craftStage = 0;
        this.craftTarget = 0;
        this.pageIndex = 0;
        this.tabIndex = 0;
        this.pendingAction = 0;
        this.showingUnequipDialog = false;
        this.gold = 0;
        this.gameState = gameState;
        this.itemStats = new short[78][22];
        this.itemNames = new String[78];
        this.itemDescs = new String[78];
        this.savedStats = new short[22];
        this.nextFreeSlot = 0;
        this.playerIndex = 0;
    }
    
    final void paint(final Graphics g) {
        final InventoryScreen screen = this;
        // With the list closed, up steps back through tabs 0..6 and wraps from 0 to 6. A flag is
        // cleared only when it is acted on here. While pendingAction is 1 it stays set for
        // drawItemList, which runs later this frame, to read for the yes/no choice.
        if (screen.gameState.upPressed) {
            if (!screen.listOpen) {
                if (screen.tabIndex <= 0) {
                    screen.tabIndex = 6;
                }
                else {
                    screen.tabIndex = (byte)(screen.tabIndex - 1);
                }
                screen.updateTabTitle();
                screen.gameState.upPressed = false;
            }
            else if (!screen.inActionMenu && screen.pendingAction != 1) {
                // cursorRow is bounded by itemCount from the previous frame's drawItemList,
                // because this frame's list has not been drawn yet.
                if (screen.cursorRow > 0) {
                    screen.cursorRow = screen.cursorRow - 1;
                }
                screen.gameState.upPressed = false;
            }
        }
        if (screen.gameState.downPressed) {
            if (!screen.listOpen) {
                if (screen.tabIndex >= 6) {
                    screen.tabIndex = 0;
                }
                else {
                    screen.tabIndex = (byte)(screen.tabIndex + 1);
                }
                screen.updateTabTitle();
                screen.gameState.downPressed = false;
            }
            else if (!screen.inActionMenu && screen.pendingAction != 1) {
                // With itemCount 0 the test 0 < -1 fails, so the row stays at 0.
                if (screen.cursorRow < screen.itemCount - 1) {
                    screen.cursorRow = screen.cursorRow + 1;
                }
                screen.gameState.downPressed = false;
            }
        }
        g.setColor(116, 160, 171);
        g.fillRect(0, 0, GameState.screenWidth, GameState.screenHeight);
        // Images load on first use and are kept. On an IOException the field stays null and the
        // load is tried again next frame.
        if (screen.infoBarImg == null) {
            try {
                screen.infoBarImg = Image.createImage("/sys/infoBar.png");
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // setPosition is given two coordinate pairs and leaves its result in savedX/savedY. It
        // must be called right before each draw that reads them, as throughout this method.
        SpellEffects.setPosition(74, 160, 1, 91);
        g.drawImage(screen.infoBarImg, SpellEffects.savedX, SpellEffects.savedY, 0);
        if (screen.noticeImg == null) {
            try {
                screen.noticeImg = Image.createImage("/sys/notice.png");
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        g.setColor(16777215);
        // The notice shows for 16 of every 31 frames, and only while tabTitle is at most two
        // characters long. That rules out the warning strings and the three-character tab title.
        screen.noticeTimer = ((screen.noticeTimer < 30) ? (screen.noticeTimer + 1) : 0);
        if (screen.noticeTimer < 16 && screen.tabTitle.length() <= 2) {
            SpellEffects.setPosition(90, 160, 56, 112);
            g.drawImage(screen.noticeImg, SpellEffects.savedX, SpellEffects.savedY, 36);
        }
        try {
            if (this.leftArrow == null) {
                this.leftArrow = Image.createImage("/sys/xiaBiao1.png");
            }
            if (this.rightArrow == null) {
                this.rightArrow = Image.createImage("/sys/xiaBiao2.png");
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
        // One left arrow and four right arrows, each placed by its own setPosition call.
        SpellEffects.setPosition(25, 20, 7, 16);
        g.drawImage(this.leftArrow, SpellEffects.savedX, SpellEffects.savedY, 0);
        SpellEffects.setPosition(159, 57, 129, 20);
        g.drawImage(this.rightArrow, SpellEffects.savedX, SpellEffects.savedY, 0);
        SpellEffects.setPosition(159, 80, 129, 42);
        g.drawImage(this.rightArrow, SpellEffects.savedX, SpellEffects.savedY, 0);
        SpellEffects.setPosition(159, 105, 129, 65);
        g.drawImage(this.rightArrow, SpellEffects.savedX, SpellEffects.savedY, 0);
        SpellEffects.setPosition(159, 126, 129, 86);
        g.drawImage(this.rightArrow, SpellEffects.savedX, SpellEffects.savedY, 0);
        try {
            if (this.gemImg == null) {
                this.gemImg = Image.createImage("/sys/sp.png");
            }
            if (this.gemSlotImg == null) {
                this.gemSlotImg = Image.createImage("/sys/spc.png");
            }
        }
        catch (IOException ex) {
            System.out.println("sp img error");
        }
        SpellEffects.setPosition(45, 97, 23, 79);
        // maxAp gems are drawn first and ap slot frames over them, five per row. For
        // example, index 7 lands in column 2 of the second row.
        for (int i = 0; i < screen.gameState.members[screen.playerIndex].maxAp; ++i) {
            if (i < 5) {
                g.drawImage(this.gemImg, SpellEffects.savedX + i * this.gemImg.getWidth(), SpellEffects.savedY, 0);
            }
            else {
                g.drawImage(this.gemImg, SpellEffects.savedX + (i - 5) * this.gemImg.getWidth(), SpellEffects.savedY + this.gemImg.getHeight(), 0);
            }
        }
        for (int i = 0; i < screen.gameState.members[screen.playerIndex].ap; ++i) {
            if (i < 5) {
                g.drawImage(this.gemSlotImg, SpellEffects.savedX + i * this.gemSlotImg.getWidth(), SpellEffects.savedY, 0);
            }
            else {
                g.drawImage(this.gemSlotImg, SpellEffects.savedX + (i - 5) * this.gemSlotImg.getWidth(), SpellEffects.savedY + this.gemSlotImg.getHeight(), 0);
            }
        }
        // Member name in white at the top-left position.
        SpellEffects.setPosition(30, 5, 20, 7);
        g.setColor(16777215);
        g.drawString(screen.gameState.members[screen.playerIndex].getName(), SpellEffects.savedX, SpellEffects.savedY, 0);
        if (screen.propertyLabels == null) {
            try {
                screen.propertyLabels = Image.createImage("/sys/word_property.png");
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Four 25x13 label cells cut from one strip at source y 0, 13, 26 and 39, one per stat row
        // on the right.
        SpellEffects.setPosition(133, 48, 103, 11);
        g.drawRegion(screen.propertyLabels, 0, 0, 25, 13, 0, SpellEffects.savedX, SpellEffects.savedY, 0);
        SpellEffects.setPosition(133, 70, 103, 31);
        g.drawRegion(screen.propertyLabels, 0, 13, 25, 13, 0, SpellEffects.savedX, SpellEffects.savedY, 0);
        SpellEffects.setPosition(133, 92, 103, 53);
        g.drawRegion(screen.propertyLabels, 0, 26, 25, 13, 0, SpellEffects.savedX, SpellEffects.savedY, 0);
        SpellEffects.setPosition(133, 116, 103, 77);
        g.drawRegion(screen.propertyLabels, 0, 39, 25, 13, 0, SpellEffects.savedX, SpellEffects.savedY, 0);
        // Panel box drawn in style 0 across the full screen width.
        SpellEffects.setPosition(182, 70, 111, 70);
        drawListBox(0, SpellEffects.savedX, GameState.screenWidth, SpellEffects.savedY, 0, g);
        if (screen.funcIconImg == null) {
            try {
                screen.funcIconImg = Image.createImage("/sys/func.png");
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Three 27x29 icons cut side by side from the func strip at source x 0, 27 and 54.
        SpellEffects.setPosition(35, 268, 32, 181);
        g.drawRegion(screen.funcIconImg, 0, 0, 27, 29, 0, SpellEffects.savedX, SpellEffects.savedY, 0);
        SpellEffects.setPosition(105, 268, 91, 181);
        g.drawRegion(screen.funcIconImg, 27, 0, 27, 29, 0, SpellEffects.savedX, SpellEffects.savedY, 0);
        SpellEffects.setPosition(175, 268, 149, 181);
        g.drawRegion(screen.funcIconImg, 54, 0, 27, 29, 0, SpellEffects.savedX, SpellEffects.savedY, 0);
        if (screen.numberWordImg == null) {
            try {
                screen.numberWordImg = Image.createImage("/sys/numword.png");
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Label cells from the numword strip are cut back to back. Widths 12, 15, 15 and 27 start
        // at x 0, 12, 27 and 42.
        SpellEffects.setPosition(25, 50, 3, 32);
        g.drawRegion(screen.numberWordImg, 0, 0, 12, 10, 0, SpellEffects.savedX, SpellEffects.savedY, 0);
        SpellEffects.setPosition(25, 70, 4, 52);
        g.drawRegion(screen.numberWordImg, 12, 0, 15, 10, 0, SpellEffects.savedX, SpellEffects.savedY, 0);
        SpellEffects.setPosition(25, 98, 4, 80);
        g.drawRegion(screen.numberWordImg, 27, 0, 15, 10, 0, SpellEffects.savedX, SpellEffects.savedY, 0);
        SpellEffects.setPosition(25, 120, 37, 32);
        g.drawRegion(screen.numberWordImg, 42, 0, 27, 10, 0, SpellEffects.savedX, SpellEffects.savedY, 0);
        if (screen.splitImg == null) {
            try {
                screen.splitImg = Image.createImage("/sys/split.png");
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        SpellEffects.setPosition(60, 72, 35, 54);
        g.drawImage(screen.splitImg, SpellEffects.savedX, SpellEffects.savedY, 0);
        SpellEffects.setPosition(40, 48, 17, 31);
        // Stat values come from the member's stats array. The last argument picks the digit row of
        // the number strip: row 1 for stats[6] and the gap below, row 0 otherwise.
        drawNumber(screen.gameState.members[screen.playerIndex].stats[14], SpellEffects.savedX, SpellEffects.savedY, g, 999, 0);
        SpellEffects.setPosition(45, 64, 36, 47);
        drawNumber(screen.gameState.members[screen.playerIndex].stats[5], SpellEffects.savedX, SpellEffects.savedY, g, 999, 0);
        SpellEffects.setPosition(70, 82, 49, 64);
        drawNumber(screen.gameState.members[screen.playerIndex].stats[6], SpellEffects.savedX, SpellEffects.savedY, g, 999, 1);
        // Difference of two base stats. drawNumber clamps a negative difference to 0.
        final int statGap = screen.gameState.members[screen.playerIndex].baseStats[16] - screen.gameState.members[screen.playerIndex].baseStats[15];
        SpellEffects.setPosition(54, 119, 68, 31);
        drawNumber(statGap, SpellEffects.savedX, SpellEffects.savedY, g, 999, 1);
        SpellEffects.setPosition(170, 46, 141, 10);
        drawNumber(screen.gameState.members[screen.playerIndex].stats[0], SpellEffects.savedX, SpellEffects.savedY, g, 999, 0);
        SpellEffects.setPosition(170, 70, 141, 35);
        drawNumber(screen.gameState.members[screen.playerIndex].stats[1], SpellEffects.savedX, SpellEffects.savedY, g, 999, 0);
        SpellEffects.setPosition(170, 94, 141, 57);
        drawNumber(screen.gameState.members[screen.playerIndex].stats[3], SpellEffects.savedX, SpellEffects.savedY, g, 999, 0);
        SpellEffects.setPosition(170, 114, 141, 79);
        drawNumber(screen.gameState.members[screen.playerIndex].stats[4], SpellEffects.savedX, SpellEffects.savedY, g, 999, 0);
        // 16x16 placeholder icons, one column per equipment slot. Slot n sits at source x 16 * n
        // and is drawn when the slot's name or image is missing.
        if (screen.itemIconImg == null) {
            try {
                screen.itemIconImg = Image.createImage("/sys/item_icon.png");
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Slot 1 shows its image (anchor 17, top with horizontal center) and its name. The four
        // black offset passes give the white name a one-pixel outline, the same pattern used for
        // every outlined string here.
        if (screen.gameState.members[screen.playerIndex].itemNames[1] != null && screen.shieldImg != null) {
            SpellEffects.setPosition(132, 188, 100, 116);
            g.drawImage(screen.shieldImg, SpellEffects.savedX, SpellEffects.savedY, 17);
            SpellEffects.setPosition(148, 194, 117, 122);
            g.setColor(0);
            g.drawString(screen.gameState.members[screen.playerIndex].itemNames[1], SpellEffects.savedX - 1, SpellEffects.savedY, 0);
            g.drawString(screen.gameState.members[screen.playerIndex].itemNames[1], SpellEffects.savedX + 1, SpellEffects.savedY, 0);
            g.drawString(screen.gameState.members[screen.playerIndex].itemNames[1], SpellEffects.savedX, SpellEffects.savedY - 1, 0);
            g.drawString(screen.gameState.members[screen.playerIndex].itemNames[1], SpellEffects.savedX, SpellEffects.savedY + 1, 0);
            g.setColor(16777215);
            g.drawString(screen.gameState.members[screen.playerIndex].itemNames[1], SpellEffects.savedX, SpellEffects.savedY, 0);
        }
        else {
            SpellEffects.setPosition(128, 192, 98, 121);
            g.drawRegion(screen.itemIconImg, 16, 0, 16, 16, 0, SpellEffects.savedX, SpellEffects.savedY, 0);
        }
        // Slot 0, drawn the same way as slot 1 with its own positions.
        if (screen.gameState.members[screen.playerIndex].itemNames[0] != null && screen.weaponImg != null) {
            SpellEffects.setPosition(20, 188, 20, 116);
            g.drawImage(screen.weaponImg, SpellEffects.savedX, SpellEffects.savedY, 17);
            g.setColor(0);
            SpellEffects.setPosition(36, 194, 35, 120);
            g.drawString(screen.gameState.members[screen.playerIndex].itemNames[0], SpellEffects.savedX, SpellEffects.savedY + 1, 0);
            g.drawString(screen.gameState.members[screen.playerIndex].itemNames[0], SpellEffects.savedX, SpellEffects.savedY - 1, 0);
            g.drawString(screen.gameState.members[screen.playerIndex].itemNames[0], SpellEffects.savedX - 1, SpellEffects.savedY, 0);
            g.drawString(screen.gameState.members[screen.playerIndex].itemNames[0], SpellEffects.savedX + 1, SpellEffects.savedY, 0);
            g.setColor(16777215);
            g.drawString(screen.gameState.members[screen.playerIndex].itemNames[0], SpellEffects.savedX, SpellEffects.savedY, 0);
        }
        else {
            SpellEffects.setPosition(16, 192, 23, 121);
            g.drawRegion(screen.itemIconImg, 0, 0, 16, 16, 0, SpellEffects.savedX, SpellEffects.savedY, 0);
        }
        // Slot 3. Its placeholder is the fourth icon column at x 48.
        if (screen.gameState.members[screen.playerIndex].itemNames[3] != null && screen.ringImg != null) {
            SpellEffects.setPosition(132, 222, 100, 150);
            g.drawImage(screen.ringImg, SpellEffects.savedX, SpellEffects.savedY, 17);
            SpellEffects.setPosition(148, 224, 116, 152);
            g.setColor(0);
            g.drawString(screen.gameState.members[screen.playerIndex].itemNames[3], SpellEffects.savedX - 1, SpellEffects.savedY, 0);
            g.drawString(screen.gameState.members[screen.playerIndex].itemNames[3], SpellEffects.savedX + 1, SpellEffects.savedY, 0);
            g.drawString(screen.gameState.members[screen.playerIndex].itemNames[3], SpellEffects.savedX, SpellEffects.savedY - 1, 0);
            g.drawString(screen.gameState.members[screen.playerIndex].itemNames[3], SpellEffects.savedX, SpellEffects.savedY + 1, 0);
            g.setColor(16777215);
            g.drawString(screen.gameState.members[screen.playerIndex].itemNames[3], SpellEffects.savedX, SpellEffects.savedY, 0);
        }
        else {
            SpellEffects.setPosition(128, 224, 98, 153);
            g.drawRegion(screen.itemIconImg, 48, 0, 16, 16, 0, SpellEffects.savedX, SpellEffects.savedY, 0);
        }
        // Slot 2. Its placeholder is the third icon column at x 32.
        if (screen.gameState.members[screen.playerIndex].itemNames[2] != null && screen.armorImg != null) {
            SpellEffects.setPosition(22, 218, 16, 145);
            g.drawImage(screen.armorImg, SpellEffects.savedX, SpellEffects.savedY, 17);
            SpellEffects.setPosition(36, 224, 35, 151);
            g.setColor(0);
            g.drawString(screen.gameState.members[screen.playerIndex].itemNames[2], SpellEffects.savedX - 1, SpellEffects.savedY, 0);
            g.drawString(screen.gameState.members[screen.playerIndex].itemNames[2], SpellEffects.savedX + 1, SpellEffects.savedY, 0);
            g.drawString(screen.gameState.members[screen.playerIndex].itemNames[2], SpellEffects.savedX, SpellEffects.savedY - 1, 0);
            g.drawString(screen.gameState.members[screen.playerIndex].itemNames[2], SpellEffects.savedX, SpellEffects.savedY + 1, 0);
            g.setColor(16777215);
            g.drawString(screen.gameState.members[screen.playerIndex].itemNames[2], SpellEffects.savedX, SpellEffects.savedY, 0);
        }
        else {
            SpellEffects.setPosition(13, 222, 20, 151);
            g.drawRegion(screen.itemIconImg, 32, 0, 16, 16, 0, SpellEffects.savedX, SpellEffects.savedY, 0);
        }
        if (screen.fingerImg == null) {
            try {
                screen.fingerImg = Image.createImage("/sys/finger.png");
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // Finger positions follow a 2-2-3 layout: tabs 0 and 1 on the first slot row, 2 and 3 on
        // the second, and 4 to 6 on the bottom icon row. handleKey's keys 1 and 2 move only within
        // these rows.
        if (screen.tabIndex == 0) {
            SpellEffects.setPosition(2, 190, 2, 119);
            g.drawImage(screen.fingerImg, SpellEffects.savedX, SpellEffects.savedY, 0);
        }
        else if (screen.tabIndex == 1) {
            SpellEffects.setPosition(108, 190, 79, 119);
            g.drawImage(screen.fingerImg, SpellEffects.savedX, SpellEffects.savedY, 0);
        }
        else if (screen.tabIndex == 2) {
            SpellEffects.setPosition(2, 222, 2, 150);
            g.drawImage(screen.fingerImg, SpellEffects.savedX, SpellEffects.savedY, 0);
        }
        else if (screen.tabIndex == 3) {
            SpellEffects.setPosition(108, 222, 78, 150);
            g.drawImage(screen.fingerImg, SpellEffects.savedX, SpellEffects.savedY, 0);
        }
        else if (screen.tabIndex == 4) {
            SpellEffects.setPosition(12, 277, 13, 186);
            g.drawImage(screen.fingerImg, SpellEffects.savedX, SpellEffects.savedY, 0);
        }
        else if (screen.tabIndex == 5) {
            SpellEffects.setPosition(84, 277, 72, 186);
            g.drawImage(screen.fingerImg, SpellEffects.savedX, SpellEffects.savedY, 0);
        }
        else if (screen.tabIndex == 6) {
            SpellEffects.setPosition(153, 277, 130, 186);
            g.drawImage(screen.fingerImg, SpellEffects.savedX, SpellEffects.savedY, 0);
        }
        SpellEffects.setPosition(95, 164, 9, 95);
        g.setColor(0);
        g.drawString(screen.tabTitle, SpellEffects.savedX - 1, SpellEffects.savedY, 0);
        g.drawString(screen.tabTitle, SpellEffects.savedX + 1, SpellEffects.savedY, 0);
        g.drawString(screen.tabTitle, SpellEffects.savedX, SpellEffects.savedY - 1, 0);
        g.drawString(screen.tabTitle, SpellEffects.savedX, SpellEffects.savedY + 1, 0);
        g.setColor(16777215);
        if (screen.tabTitle != null) {
            g.drawString(screen.tabTitle, SpellEffects.savedX, SpellEffects.savedY, 0);
        }
        // The list box covers most of the screen. Its header string is centered at y 16 (anchor
        // 17) and chosen by tabIndex.
        if (screen.listOpen) {
            SpellEffects.setPosition(56, 4, 0, 0);
            final int boxX = SpellEffects.savedX;
            final int boxY = SpellEffects.savedY;
            SpellEffects.setPosition(185, 308, 176, 208);
            final int boxWidth = SpellEffects.savedX;
            final int boxHeight = SpellEffects.savedY;
            drawListBox(boxX, boxY, boxWidth, boxHeight, 0, g);
            switch (screen.tabIndex) {
                case 0: {
                    g.setColor(124, 107, 89);
                    g.drawString("\u6b66\u5668\u680f", boxX + boxWidth / 2, 16, 17);
                    break;
                }
                case 1: {
                    g.setColor(124, 107, 89);
                    g.drawString("\u76fe\u724c\u680f", boxX + boxWidth / 2, 16, 17);
                    break;
                }
                case 2: {
                    g.setColor(124, 107, 89);
                    g.drawString("\u9632\u5177\u680f", boxX + boxWidth / 2, 16, 17);
                    break;
                }
                case 3: {
                    g.setColor(124, 107, 89);
                    g.drawString("\u88c5\u9970\u680f", boxX + boxWidth / 2, 16, 17);
                    break;
                }
                case 4: {
                    g.setColor(124, 107, 89);
                    g.drawString("\u6280\u80fd\u680f", boxX + boxWidth / 2, 16, 17);
                    break;
                }
                case 5: {
                    g.setColor(124, 107, 89);
                    g.drawString("\u7269\u54c1\u680f", boxX + boxWidth / 2, 16, 17);
                    break;
                }
                case 6: {
                    g.setColor(124, 107, 89);
                    g.drawString("\u5408\u6210\u680f", boxX + boxWidth / 2, 16, 17);
                    break;
                }
            }
            // drawItemList runs before the dialogs and before the fire handling below. It sets
            // selectedIndex, itemCount and pageCount, which both of those read.
            SpellEffects.setPosition(84, 43, 20, 43);
            screen.drawItemList(SpellEffects.savedX, SpellEffects.savedY, g);
            // Two lines of text and two one-character options. The finger sits left of the first
            // option while yesSelected is true, otherwise left of the second.
            if (screen.showingUnequipDialog) {
                screen.drawFrame(64, 100, 167, 90, g);
                g.setColor(66, 74, 63);
                g.drawString("\u65e0\u5bf9\u5e94\u88c5\u5907", 142, 110, 17);
                g.drawString("\u5378\u4e0b\u5f53\u524d\uff1f", 142, 110 + (GameState.fontHeight + 10), 17);
                g.drawChar('\u662f', 112, 110 + (GameState.fontHeight + 10) * 2, 0);
                g.drawChar('\u5426', 160, 110 + (GameState.fontHeight + 10) * 2, 0);
                if (screen.yesSelected) {
                    g.drawImage(screen.fingerImg, 94, 110 + (GameState.fontHeight + 10) * 2, 0);
                }
                else {
                    g.drawImage(screen.fingerImg, 140, 110 + (GameState.fontHeight + 10) * 2, 0);
                }
            }
            // The upper frame holds the description and the three stat labels. A 28-pixel frame
            // below holds the three actions. labelY is 10 pixels above the upper frame's bottom,
            // and the action row is 15 pixels below that.
            if (screen.inActionMenu) {
                SpellEffects.setPosition(64, 90, 4, 68);
                final int menuX = SpellEffects.savedX;
                final int menuY = SpellEffects.savedY;
                final int menuHeight = (GameState.fontHeight + 10) * 3 + 10;
                screen.drawFrame(menuX, menuY, 167, menuHeight, g);
                screen.drawFrame(menuX, menuY + menuHeight, 167, 28, g);
                final int labelY = menuY + menuHeight - 10;
                g.setColor(66, 74, 63);
                g.drawChar('\u653b', menuX + 16, labelY, 36);
                g.drawChar('\u9632', menuX + 64, labelY, 36);
                g.drawString("\u654f", menuX + 110, labelY, 36);
                g.drawString("\u88c5\u5907", menuX + 30, labelY + 15, 20);
                g.drawString("\u5378\u4e0b", menuX + 78, labelY + 15, 20);
                g.drawString("\u8fd4\u56de", menuX + 128, labelY + 15, 20);
                if (screen.actionIndex == 0) {
                    g.drawImage(screen.fingerImg, menuX + 15, labelY + 15, 0);
                }
                else if (screen.actionIndex == 1) {
                    g.drawImage(screen.fingerImg, menuX + 62, labelY + 15, 0);
                }
                else if (screen.actionIndex == 2) {
                    g.drawImage(screen.fingerImg, menuX + 114, labelY + 15, 0);
                }
                // This assumes selectedIndex points at an item with a description. On an empty
                // list inActionMenu is never entered.
                g.drawString(screen.itemDescs[screen.selectedIndex], menuX + 16, menuY + 10, 0);
                // Draws the gain or loss markers on the label row, using savedX as left by this
                // block's setPosition.
                screen.drawStatDiffs(labelY, g);
            }
        }
        // Fire is handled after drawing, so a banner painted here lies on top of the frame.
        // Branches that return without clearing confirmPressed keep it set, so their banner is
        // drawn again on each frame while it stays set.
        if (screen.gameState.confirmPressed) {
            if (screen.tabIndex == 5 && screen.listOpen) {
                // A press on a row past the end, including any row of an empty list, is swallowed.
                if (screen.cursorRow >= screen.itemCount) {
                    screen.gameState.confirmPressed = false;
                    return;
                }
                // pendingAction 1 means the prompt is up and this press answers it. yesSelected
                // false is the top row, which cancels.
                if (screen.pendingAction != 0) {
                    if (screen.pendingAction == 1) {
                        if (!screen.yesSelected) {
                            screen.pendingAction = 0;
                        }
                        else if (screen.itemNames[screen.selectedIndex].equals("\u9a71\u9b54\u9999")) {
                            screen.consumeItem(screen.selectedIndex);
                            GameState.repelActive = true;
                            screen.pendingAction = 0;
                        }
                        else if (screen.itemNames[screen.selectedIndex].equals("\u5e10\u7bf7")) {
                            screen.gameState.message = "\u7ecf\u8fc7\u4e00\u591c\u4f11\u606f\uff0c\u5168\u4f53\u6062\u590d\u6ee1\u72b6\u6001";
                            screen.gameState.showMessage = true;
                            for (int member = 0; member < GameState.memberCount; ++member) {
                                if (screen.gameState.members[member].inParty && screen.gameState.members[member].alive) {
                                    screen.gameState.members[member].heal(screen.gameState.members[member].stats[6]);
                                    screen.gameState.members[member].ap = screen.gameState.members[member].maxAp;
                                }
                            }
                            screen.consumeItem(screen.selectedIndex);
                            screen.pendingAction = 0;
                        }
                        else {
                            // Other items go through gameState.useItem for the shown member before
                            // one is taken. consumeItem may compact the bag and shift later slots
                            // down.
                            screen.gameState.useItem(screen.playerIndex, screen.selectedIndex, false);
                            screen.consumeItem(screen.selectedIndex);
                            screen.pendingAction = 0;
                        }
                        screen.gameState.confirmPressed = false;
                        return;
                    }
                    // Any other nonzero pendingAction returns and leaves the flag set.
                    return;
                }
                else if (screen.itemStats[screen.selectedIndex][15] == 8 || screen.itemStats[screen.selectedIndex][15] == 9) {
                    g.setColor(0);
                    g.fillRect(0, GameState.screenHeight / 2, GameState.screenWidth, GameState.fontHeight << 1);
                    g.setColor(16777215);
                    g.drawString("\u5408\u6210\u7269\u54c1\uff0c\u65e0\u6cd5\u4f7f\u7528", GameState.screenWidth / 2, GameState.screenHeight / 2 + 3, 17);
                    return;
                }
                else if (screen.itemNames[screen.selectedIndex].equals("\u590d\u6d3b\u5341\u5b57") || screen.gameState.members[screen.playerIndex].alive) {
                    // The item is refused when it has a nonzero [5] and stats[5] already equals
                    // stats[6], or a nonzero [7] and ap already equals maxAp. For example, an item
                    // with [5] 50 is refused for a member at stats[5] 120 of stats[6] 120.
                    if ((screen.itemStats[screen.selectedIndex][5] != 0 && screen.gameState.members[screen.playerIndex].stats[5] == screen.gameState.members[screen.playerIndex].stats[6]) || (screen.itemStats[screen.selectedIndex][7] != 0 && screen.gameState.members[screen.playerIndex].ap == screen.gameState.members[screen.playerIndex].maxAp)) {
                        g.setColor(0);
                        g.fillRect(0, GameState.screenHeight / 2, GameState.screenWidth, GameState.fontHeight << 1);
                        g.setColor(16777215);
                        g.drawString(new StringBuffer().append("\u76ee\u524d").append(screen.gameState.members[screen.playerIndex].getName()).append("\u65e0\u9700\u4f7f\u7528").toString(), GameState.screenWidth / 2, GameState.screenHeight / 2 + 3, 17);
                        return;
                    }
                    // Opens the prompt with the top, cancelling row selected. The flag is cleared
                    // at the end of the method.
                    screen.pendingAction = 1;
                    screen.yesSelected = false;
                }
                else {
                    g.setColor(0);
                    g.fillRect(0, GameState.screenHeight / 2, GameState.screenWidth, GameState.fontHeight << 1);
                    g.setColor(16777215);
                    g.drawString("\u590d\u6d3b\u540e\u624d\u80fd\u4f7f\u7528", GameState.screenWidth / 2, GameState.screenHeight / 2 + 3, 17);
                    return;
                }
            }
            else if (screen.showingUnequipDialog) {
                if (screen.yesSelected && screen.gameState.members[screen.playerIndex].itemNames[screen.tabIndex] != null) {
                    screen.unequipSlot(screen.tabIndex);
                }
                screen.showingUnequipDialog = false;
                screen.yesSelected = true;
            }
            else if (!screen.listOpen) {
                // A type-2 weapon in slot 0 blocks opening the shield tab. The reverse check, in
                // the equip branch below, blocks equipping a type-2 weapon while a shield is worn.
                if (screen.tabIndex == 1 && screen.gameState.members[screen.playerIndex].modifiers[0][15] == 2) {
                    screen.tabTitle = "\u6301\u53cc\u624b\u5251\u4e0d\u80fd\u88c5\u5907\u76fe\u724c\uff01";
                }
                else {
                    // Opening the list always starts at page 0, row 0.
                    screen.listOpen = true;
                    screen.pageIndex = 0;
                    screen.cursorRow = 0;
                }
                screen.gameState.confirmPressed = false;
                return;
            }
            else if (!screen.inActionMenu && screen.tabIndex < 4 && screen.itemCount > 0) {
                // A type-2 item while slot 1 is filled closes the list and shows a warning title
                // instead of the menu.
                if (screen.itemStats[screen.selectedIndex][15] == 2 && screen.gameState.members[screen.playerIndex].itemNames[1] != null) {
                    screen.tabTitle = "\u6301\u76fe\u724c\u4e0d\u80fd\u88c5\u5907\u53cc\u624b\u5251\uff01";
                    screen.listOpen = false;
                }
                else {
                    screen.inActionMenu = true;
                }
                screen.gameState.confirmPressed = false;
                return;
            }
            else if (!screen.inActionMenu && screen.tabIndex < 4 && screen.itemCount == 0) {
                // On an equipment tab with nothing to list, fire offers to unequip only if the
                // slot is filled.
                if (screen.gameState.members[screen.playerIndex].itemNames[screen.tabIndex] != null) {
                    screen.showingUnequipDialog = true;
                }
                screen.gameState.confirmPressed = false;
                return;
            }
            else if (screen.tabIndex == 6 && screen.craftStage == 2) {
                if (!screen.yesSelected) {
                    screen.craftStage = 0;
                }
                else {
                    screen.craftStage = 4;
                }
                screen.yesSelected = true;
                screen.pageIndex = 0;
                screen.cursorRow = 0;
            }
            else if (!screen.yesSelected) {
                screen.inActionMenu = false;
                screen.yesSelected = true;
            }
            else if (screen.inActionMenu && screen.itemCount > 0) {
                if (screen.actionIndex == 0) {
                    // The preview image is loaded from the new piece's type before swapEquipped
                    // puts the piece in the member's slot.
                    screen.loadEquipImage(screen.itemStats[screen.selectedIndex][15]);
                    screen.swapEquipped(screen.tabIndex);
                    // Closes the gap left when the last of a stack was equipped.
                    screen.compactItems();
                    // The cursor moves up one row. On row 0, if the page showed a single row
                    // (itemCount from the last draw) and is not the first page, the view goes back
                    // a page. For example, equipping the only row on page 2 moves to page 1, row
                    // 0.
                    if (screen.cursorRow > 0) {
                        --screen.cursorRow;
                    }
                    else if (screen.pageIndex > 0 && screen.itemCount == 1) {
                        --screen.pageIndex;
                        screen.cursorRow = 0;
                    }
                }
                else if (screen.actionIndex == 1 && screen.gameState.members[screen.playerIndex].itemNames[screen.tabIndex] != null) {
                    screen.unequipSlot(screen.tabIndex);
                }
                screen.inActionMenu = false;
                screen.yesSelected = true;
            }
            else if (screen.tabIndex != 6) {
                // Any other state on tabs other than craft ignores fire and leaves confirmPressed set.
                return;
            }
            else if (screen.craftStage == 0) {
                screen.craftStage = 1;
                screen.yesSelected = true;
                screen.pageIndex = 0;
                screen.cursorRow = 0;
            }
            else if (screen.craftStage == 1 && screen.itemCount != 0) {
                String gemName;
                if (screen.itemStats[screen.selectedIndex][21] == 0) {
                    gemName = "\u7075\u9b42\u5b9d\u77f3";
                }
                else {
                    gemName = "\u795d\u798f\u5b9d\u77f3";
                }
                screen.craftStage = 3;
                if (screen.itemStats[screen.selectedIndex][21] < 3) {
                    for (int i = 0; i < 78 && screen.itemNames[i] != null; ++i) {
                        if (screen.itemNames[i].equals(gemName)) {
                            screen.craftStage = 2;
                            break;
                        }
                    }
                }
                else {
                    screen.craftStage = 5;
                }
                // Loads the preview for craftTarget, since loadEquipImage picks the field from tab
                // 6 and the target.
                screen.loadEquipImage(screen.itemStats[screen.selectedIndex][15]);
            }
            screen.gameState.confirmPressed = false;
        }
    }
    
    // Compares attack [3], defense [4] and agility [9] of the equipped piece with the selected item
    private void drawStatDiffs(final int y, final Graphics g) {
        if (this.comArrImg == null) {
            try {
                this.comArrImg = Image.createImage("/sys/comARR.png");
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // modifiers[tabIndex] is the row for this tab's slot. unequipSlot leaves it all zeros, and
        // then every positive item value shows as a gain.
        final short equippedAttack = this.gameState.members[this.playerIndex].modifiers[this.tabIndex][3];
        final short equippedDefense = this.gameState.members[this.playerIndex].modifiers[this.tabIndex][4];
        final short equippedAgility = this.gameState.members[this.playerIndex].modifiers[this.tabIndex][9];
        final short itemAttack = this.itemStats[this.selectedIndex][3];
        final short itemDefense = this.itemStats[this.selectedIndex][4];
        final short itemAgility = this.itemStats[this.selectedIndex][9];
        if (equippedAttack < itemAttack) {
            // Anchor 0x21 is bottom with horizontal center for the arrow. The number uses anchor
            // 36, bottom-left, a little to its left.
            g.drawRegion(this.comArrImg, 0, 0, 11, 12, 0, SpellEffects.savedX + 32 + 11, y - 4, 0x21);
            g.setColor(16711680);
            g.drawString(new StringBuffer().append(itemAttack - equippedAttack).toString(), SpellEffects.savedX + 30, y - GameState.fontHeight, 36);
        }
        else if (equippedAttack != itemAttack) {
            g.drawRegion(this.comArrImg, 11, 0, 11, 12, 0, SpellEffects.savedX + 32 + 11, y - 4, 0x21);
            g.setColor(38, 122, 38);
            g.drawString(new StringBuffer().append(equippedAttack - itemAttack).toString(), SpellEffects.savedX + 30, y - GameState.fontHeight, 36);
        }
        if (equippedDefense < itemDefense) {
            g.drawRegion(this.comArrImg, 0, 0, 11, 12, 0, SpellEffects.savedX + 64 + 23, y - 4, 0x21);
            g.setColor(16711680);
            g.drawString(new StringBuffer().append(itemDefense - equippedDefense).toString(), SpellEffects.savedX + 64 + 23, y - GameState.fontHeight, 33);
        }
        else if (equippedDefense != itemDefense) {
            g.drawRegion(this.comArrImg, 11, 0, 11, 12, 0, SpellEffects.savedX + 64 + 23, y - 4, 0x21);
            g.setColor(38, 122, 38);
            g.drawString(new StringBuffer().append(equippedDefense - itemDefense).toString(), SpellEffects.savedX + 64 + 23, y - GameState.fontHeight, 33);
        }
        if (equippedAgility < itemAgility) {
            g.drawRegion(this.comArrImg, 0, 0, 11, 12, 0, SpellEffects.savedX + 136, y - 4, 0x24);
            g.setColor(16711680);
            g.drawString(new StringBuffer().append(itemAgility - equippedAgility).toString(), SpellEffects.savedX + 136, y - GameState.fontHeight, 36);
        }
        else if (equippedAgility != itemAgility) {
            g.drawRegion(this.comArrImg, 11, 0, 11, 12, 0, SpellEffects.savedX + 136, y - 4, 0x24);
            g.setColor(38, 122, 38);
            g.drawString(new StringBuffer().append(equippedAgility - itemAgility).toString(), SpellEffects.savedX + 136, y - GameState.fontHeight, 36);
        }
    }
    
    /**
     * Draws one page of bag rows matching tabIndex, or the craft target in stage 1, then the
     * member's skill names on tab 4. It records selectedIndex, itemCount and pageCount. It also
     * draws the use-item prompt and reads up/down for it, and on the craft tab outside stage 1 it
     * draws the craft panel.
     */
    private void drawItemList(final int x, final int y, final Graphics graphics) {
        int listed = 0;
        // The line pitch is one wide character's width plus 10 pixels.
        final int stringWidth = graphics.getFont().stringWidth("\u4e00");
        SpellEffects.setPosition(0, 230, 0, 160);
        // The number of list lines per page: the usable height divided by one character width plus
        // 10 pixels of spacing.
        this.itemsPerPage = SpellEffects.savedY / (stringWidth + 10);
        if (this.selectImg == null) {
            try {
                this.selectImg = Image.createImage("/sys/select.png");
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        // The row pointer (anchor 6, vertical center and left) is hidden on the craft tab except
        // in stage 1.
        if (this.tabIndex != 6 || (this.craftStage != 0 && this.craftStage != 2 && this.craftStage != 4 && this.craftStage != 3 && this.craftStage != 5)) {
            graphics.drawImage(this.selectImg, x - 10, y + stringWidth / 2 + this.cursorRow * (stringWidth + 10), 6);
        }
        // From here savedX is the right edge where stack counts are right-aligned (anchor 24).
        SpellEffects.setPosition(225, 0, 162, 0);
        int visible = 0;
        for (int i = 0; i < 78; ++i) {
            // Type [15] chooses the tab: 1-3 go to tab 0, 4 to tab 1, 5-6 to tab 2, 7 to tab 3,
            // and -1, 8 and 9 to tab 5. In craft stage 1 the first three groups also match
            // craftTarget 0, 1 and 2. Cleared slots have type 0 and never match.
            if (((this.itemStats[i][15] == 1 || this.itemStats[i][15] == 2 || this.itemStats[i][15] == 3) && (this.tabIndex == 0 || (this.craftStage == 1 && this.craftTarget == 0))) || (this.itemStats[i][15] == 4 && (this.tabIndex == 1 || (this.craftStage == 1 && this.craftTarget == 1))) || ((this.itemStats[i][15] == 5 || this.itemStats[i][15] == 6) && (this.tabIndex == 2 || (this.craftStage == 1 && this.craftTarget == 2))) || (this.itemStats[i][15] == 7 && this.tabIndex == 3) || ((this.itemStats[i][15] == -1 || this.itemStats[i][15] == 8 || this.itemStats[i][15] == 9) && this.tabIndex == 5)) {
                // Only entries whose running index falls within [pageIndex * itemsPerPage,
                // +itemsPerPage) are drawn. Entries before the page still advance listed, so the
                // page count stays correct.
                if (listed >= this.pageIndex * this.itemsPerPage && listed < this.pageIndex * this.itemsPerPage + this.itemsPerPage) {
                    graphics.setColor(0);
                    // Row y is the list top plus the entry's place on its page times the pitch.
                    // With 7 rows per page, entry 9 is drawn as row 2 of page 1.
                    graphics.drawString(this.itemNames[i], x, y + listed % this.itemsPerPage * (stringWidth + 10) - 1, 0);
                    graphics.drawString(this.itemNames[i], x, y + listed % this.itemsPerPage * (stringWidth + 10) + 1, 0);
                    graphics.drawString(this.itemNames[i], x - 1, y + listed % this.itemsPerPage * (stringWidth + 10), 0);
                    graphics.drawString(this.itemNames[i], x + 1, y + listed % this.itemsPerPage * (stringWidth + 10), 0);
                    graphics.setColor(16777215);
                    graphics.drawString(this.itemNames[i], x, y + listed % this.itemsPerPage * (stringWidth + 10), 0);
                    graphics.setColor(0);
                    // Stack count [19] followed by a one-character unit.
                    graphics.drawString(new StringBuffer().append(this.itemStats[i][19]).append("\u4e2a").toString(), SpellEffects.savedX, y + listed % this.itemsPerPage * (stringWidth + 10) - 1, 24);
                    graphics.drawString(new StringBuffer().append(this.itemStats[i][19]).append("\u4e2a").toString(), SpellEffects.savedX, y + listed % this.itemsPerPage * (stringWidth + 10) + 1, 24);
                    graphics.drawString(new StringBuffer().append(this.itemStats[i][19]).append("\u4e2a").toString(), SpellEffects.savedX - 1, y + listed % this.itemsPerPage * (stringWidth + 10), 24);
                    graphics.drawString(new StringBuffer().append(this.itemStats[i][19]).append("\u4e2a").toString(), SpellEffects.savedX + 1, y + listed % this.itemsPerPage * (stringWidth + 10), 24);
                    graphics.setColor(16777215);
                    graphics.drawString(new StringBuffer().append(this.itemStats[i][19]).append("\u4e2a").toString(), SpellEffects.savedX, y + listed % this.itemsPerPage * (stringWidth + 10), 24);
                    // visible counts rows drawn on this page, so the row at cursorRow sets
                    // selectedIndex to its bag slot. If cursorRow is past the last row,
                    // selectedIndex keeps its previous value.
                    if (visible == this.cursorRow) {
                        this.selectedIndex = i;
                    }
                    ++visible;
                }
                ++listed;
            }
        }
        // Black band two lines tall. A blue (255) bar marks the top line when yesSelected is false
        // and the bottom line when it is true.
        if (this.pendingAction == 1) {
            graphics.setColor(0);
            graphics.fillRect(0, GameState.screenHeight / 2, GameState.screenWidth, 6 + (GameState.fontHeight << 1));
            graphics.setColor(255);
            if (!this.yesSelected) {
                graphics.fillRect(0, GameState.screenHeight / 2, GameState.screenWidth, GameState.fontHeight + 3);
            }
            else {
                graphics.fillRect(0, GameState.screenHeight / 2 + GameState.fontHeight + 3, GameState.screenWidth, GameState.fontHeight + 3);
            }
            graphics.setColor(16777215);
            graphics.drawString("\u53d6\u6d88", GameState.screenWidth / 2, GameState.screenHeight / 2, 17);
            // The two special item names get a prompt without the member's name. Other items name
            // both the member and the item.
            if (!this.itemNames[this.selectedIndex].equals("\u9a71\u9b54\u9999") && !this.itemNames[this.selectedIndex].equals("\u5e10\u7bf7")) {
                graphics.drawString(new StringBuffer("\u662f\u5426\u7ed9").append(this.gameState.members[this.playerIndex].getName()).append("\u4f7f\u7528").append(this.itemNames[this.selectedIndex]).toString(), GameState.screenWidth / 2, GameState.screenHeight / 2 + GameState.fontHeight + 3, 17);
            }
            else {
                graphics.drawString(new StringBuffer("\u662f\u5426\u4f7f\u7528").append(this.itemNames[this.selectedIndex]).toString(), GameState.screenWidth / 2, GameState.screenHeight / 2 + GameState.fontHeight + 3, 17);
            }
            // Cycles 0..60. The description shows for the first 30 values.
            this.confirmTimer = ((this.confirmTimer < 60) ? (this.confirmTimer + 1) : 0);
            graphics.setColor(0);
            graphics.fillRect(0, GameState.screenHeight - GameState.fontHeight - 6, GameState.screenWidth, GameState.fontHeight + 6);
            if (this.confirmTimer < 30) {
                graphics.setColor(16777215);
                graphics.drawString(this.itemDescs[this.selectedIndex], GameState.screenWidth / 2, GameState.screenHeight - 2, 33);
            }
            // The flags arrive here uncleared because paint leaves them set while pendingAction is
            // 1. Down chooses the bottom row (yes) and up the top row (cancel).
            if (this.gameState.downPressed) {
                this.yesSelected = true;
                this.gameState.downPressed = false;
            }
            else if (this.gameState.upPressed) {
                this.yesSelected = false;
                this.gameState.upPressed = false;
            }
        }
        // Skill slots 0..9 continue the same numbering. On tab 4 no bag type matches, so listed
        // starts at 0 and selectedIndex becomes a skill index.
        for (int j = 0; j < 10; ++j) {
            if (this.tabIndex == 4 && this.gameState.members[this.playerIndex].skillNames[j] != null) {
                if (listed >= this.pageIndex * this.itemsPerPage && listed < this.pageIndex * this.itemsPerPage + this.itemsPerPage) {
                    graphics.setColor(0);
                    graphics.drawString(this.gameState.members[this.playerIndex].skillNames[j], x, y + listed % this.itemsPerPage * (stringWidth + 10) - 1, 0);
                    graphics.drawString(this.gameState.members[this.playerIndex].skillNames[j], x, y + listed % this.itemsPerPage * (stringWidth + 10) + 1, 0);
                    graphics.drawString(this.gameState.members[this.playerIndex].skillNames[j], x - 1, y + listed % this.itemsPerPage * (stringWidth + 10), 0);
                    graphics.drawString(this.gameState.members[this.playerIndex].skillNames[j], x + 1, y + listed % this.itemsPerPage * (stringWidth + 10), 0);
                    graphics.setColor(16777215);
                    graphics.drawString(this.gameState.members[this.playerIndex].skillNames[j], x, y + listed % this.itemsPerPage * (stringWidth + 10), 0);
                    if (visible == this.cursorRow) {
                        this.selectedIndex = j;
                    }
                    ++visible;
                }
                ++listed;
            }
        }
        // Only rows on the current page, which paint and handleKey use as this frame's bound.
        this.itemCount = visible;
        // Page count is the ceiling of listed / itemsPerPage, with at least 1. For example, 13
        // entries at 5 per page gives 3 pages; 0 entries gives 1 page, so "1/1" still shows.
        this.pageCount = ((listed % this.itemsPerPage == 0) ? (listed / this.itemsPerPage) : (listed / this.itemsPerPage + 1));
        this.pageCount = ((this.pageCount == 0) ? 1 : this.pageCount);
        graphics.setColor(111, 100, 82);
        // The gold total and the one-based page counter are hidden on the craft tab except in
        // stage 1.
        if (this.tabIndex != 6 || (this.craftStage != 0 && this.craftStage != 2 && this.craftStage != 4 && this.craftStage != 5 && this.craftStage != 3)) {
            SpellEffects.setPosition(190, 290, 120, 188);
            graphics.drawString(new StringBuffer(String.valueOf(this.gold)).append("\u91d1\u5e01").toString(), SpellEffects.savedX - 20, SpellEffects.savedY, 24);
            graphics.drawString(new StringBuffer("\u7b2c").append(this.pageIndex + 1).append("/").append(this.pageCount).append("\u9875").toString(), SpellEffects.savedX, SpellEffects.savedY, 0);
        }
        // Three target icons reuse the slot placeholders at x 0, 16 and 32, each drawn one pixel
        // higher than the last.
        if (this.tabIndex == 6 && (this.craftStage == 0 || this.craftStage == 2 || this.craftStage == 3 || this.craftStage == 5 || this.craftStage == 4)) {
            if (this.itemIconImg == null) {
                try {
                    this.itemIconImg = Image.createImage("/sys/item_icon.png");
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            SpellEffects.setPosition(0, 48, 0, 38);
            final int iconY = SpellEffects.savedY;
            SpellEffects.setPosition(92, 0, 36, 0);
            graphics.drawRegion(this.itemIconImg, 0, 0, 16, 16, 0, SpellEffects.savedX, iconY, 0);
            SpellEffects.setPosition(147, 0, 86, 0);
            graphics.drawRegion(this.itemIconImg, 16, 0, 16, 16, 0, SpellEffects.savedX, iconY - 1, 0);
            SpellEffects.setPosition(207, 0, 136, 0);
            graphics.drawRegion(this.itemIconImg, 32, 0, 16, 16, 0, SpellEffects.savedX, iconY - 2, 0);
            if (this.fingerImg == null) {
                try {
                    this.fingerImg = Image.createImage("/sys/finger.png");
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // The finger marks craftTarget over its icon.
            if (this.craftTarget == 0) {
                SpellEffects.setPosition(70, 48, 17, 37);
                graphics.drawImage(this.fingerImg, SpellEffects.savedX, SpellEffects.savedY, 0);
            }
            else if (this.craftTarget == 1) {
                SpellEffects.setPosition(126, 48, 67, 37);
                graphics.drawImage(this.fingerImg, SpellEffects.savedX, SpellEffects.savedY, 0);
            }
            else if (this.craftTarget == 2) {
                SpellEffects.setPosition(186, 48, 118, 37);
                graphics.drawImage(this.fingerImg, SpellEffects.savedX, SpellEffects.savedY, 0);
            }
            // Three boxes in style 1 hold the rows used below for the item, the gem and the
            // result.
            SpellEffects.setPosition(80, 88, 14, 55);
            drawListBox(SpellEffects.savedX, SpellEffects.savedY, 150, 32, 1, graphics);
            SpellEffects.setPosition(80, 144, 14, 93);
            drawListBox(SpellEffects.savedX, SpellEffects.savedY, 150, 32, 1, graphics);
            SpellEffects.setPosition(80, 200, 14, 130);
            drawListBox(SpellEffects.savedX, SpellEffects.savedY, 150, 32, 1, graphics);
            graphics.setColor(124, 106, 82);
            if (this.craftStage == 0) {
                SpellEffects.setPosition(150, 245, 88, 168);
                graphics.drawString("\u8bf7\u9009\u62e9\u7269\u54c1\u5408\u6210", SpellEffects.savedX, SpellEffects.savedY, 17);
            }
            else if (this.craftStage == 3 || this.craftStage == 5) {
                SpellEffects.setPosition(150, 245, 88, 168);
                if (this.craftStage == 3) {
                    graphics.drawString("\u65e0\u5bf9\u5e94\u5b9d\u77f3\uff01", SpellEffects.savedX, SpellEffects.savedY, 17);
                }
                if (this.craftStage == 5) {
                    graphics.drawString("\u5df2\u8fbe\u6700\u9ad8\u7b49\u7ea7\uff01", SpellEffects.savedX, SpellEffects.savedY, 17);
                }
                // Incremented and then advanced again, so it moves two per frame: 2, 4, ... 40,
                // then 0. In each 21-frame cycle, the 10 values 0 to 18 show the prompt.
                ++this.craftAnimTimer;
                this.craftAnimTimer = ((this.craftAnimTimer < 40) ? (this.craftAnimTimer + 1) : 0);
                if (this.craftAnimTimer < 20) {
                    graphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", SpellEffects.savedX, SpellEffects.savedY + (GameState.fontHeight + 10), 17);
                }
            }
            else if (this.craftStage == 2) {
                SpellEffects.setPosition(90, 152, 46, 103);
                graphics.setColor(161, 21, 234);
                // The gem line follows the same level rule as the fire handling: level 0 uses the
                // first gem name, higher levels the second.
                if (this.itemStats[this.selectedIndex][21] == 0) {
                    graphics.drawString("\u7075\u9b42\u5b9d\u77f3\u4e00\u9897", SpellEffects.savedX, SpellEffects.savedY, 0);
                }
                else {
                    graphics.drawString("\u795d\u798f\u5b9d\u77f3\u4e00\u9897", SpellEffects.savedX, SpellEffects.savedY, 0);
                }
                SpellEffects.setPosition(150, 245, 88, 168);
                graphics.setColor(124, 106, 82);
                // At level 0 the result is the name with +1. Higher levels cut the name's last two
                // characters and append the next level, so a name ending in +2 at level 2 becomes
                // the base name with +3. This relies on refined names ending in a two-character
                // suffix.
                if (this.itemStats[this.selectedIndex][21] == 0) {
                    graphics.drawString(new StringBuffer("\u53ef\u4ee5\u5408\u6210").append(this.itemNames[this.selectedIndex]).append("+1").toString(), SpellEffects.savedX, SpellEffects.savedY, 17);
                }
                else {
                    graphics.drawString(new StringBuffer("\u53ef\u4ee5\u5408\u6210").append(this.itemNames[this.selectedIndex].substring(0, this.itemNames[this.selectedIndex].length() - 2)).append("+").append(this.itemStats[this.selectedIndex][21] + 1).toString(), SpellEffects.savedX, SpellEffects.savedY, 17);
                }
                SpellEffects.setPosition(106, 277, 56, 186);
                graphics.drawChar('\u662f', SpellEffects.savedX, SpellEffects.savedY, 0);
                graphics.drawChar('\u5426', SpellEffects.savedX + 60, SpellEffects.savedY, 0);
                // The finger sits left of the second option when yesSelected is false, otherwise
                // left of the first.
                if (!this.yesSelected) {
                    SpellEffects.setPosition(154, 277, 96, 186);
                    graphics.drawImage(this.fingerImg, SpellEffects.savedX, SpellEffects.savedY, 0);
                }
                else {
                    SpellEffects.setPosition(85, 277, 36, 186);
                    graphics.drawImage(this.fingerImg, SpellEffects.savedX, SpellEffects.savedY, 0);
                }
            }
            else if (this.craftStage == 4) {
                SpellEffects.setPosition(150, 245, 88, 162);
                graphics.setColor(124, 106, 82);
                graphics.drawString("\u606d\u559c\uff0c\u5408\u6210\u6210\u529f\uff01", SpellEffects.savedX, SpellEffects.savedY, 17);
                graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed\u3002", SpellEffects.savedX, SpellEffects.savedY + (GameState.fontHeight + 10), 17);
            }
            graphics.setColor(124, 106, 82);
            // Stages 2, 3 and 5 show the selected item's name and the target's preview image if
            // loaded. Stage 2 also blinks the result row on the same two-step timer.
            if (this.craftStage == 2 || this.craftStage == 3 || this.craftStage == 5) {
                SpellEffects.setPosition(113, 96, 58, 62);
                graphics.drawString(this.itemNames[this.selectedIndex], SpellEffects.savedX, SpellEffects.savedY, 0);
                SpellEffects.setPosition(85, 89, 24, 60);
                if (this.craftTarget == 0 && this.weaponImg != null) {
                    graphics.drawImage(this.weaponImg, SpellEffects.savedX, SpellEffects.savedY, 0);
                }
                else if (this.craftTarget == 1 && this.shieldImg != null) {
                    graphics.drawImage(this.shieldImg, SpellEffects.savedX, SpellEffects.savedY, 0);
                }
                else if (this.craftTarget == 2 && this.armorImg != null) {
                    graphics.drawImage(this.armorImg, SpellEffects.savedX, SpellEffects.savedY, 0);
                }
                if (this.craftStage == 2) {
                    ++this.craftAnimTimer;
                    this.craftAnimTimer = ((this.craftAnimTimer < 40) ? (this.craftAnimTimer + 1) : 0);
                    if (this.craftAnimTimer < 20) {
                        SpellEffects.setPosition(113, 207, 58, 138);
                        if (this.itemStats[this.selectedIndex][21] == 0) {
                            graphics.drawString(new StringBuffer(String.valueOf(this.itemNames[this.selectedIndex])).append("+1").toString(), SpellEffects.savedX, SpellEffects.savedY, 0);
                        }
                        else {
                            graphics.drawString(new StringBuffer(String.valueOf(this.itemNames[this.selectedIndex].substring(0, this.itemNames[this.selectedIndex].length() - 2))).append("+").append(this.itemStats[this.selectedIndex][21] + 1).toString(), SpellEffects.savedX, SpellEffects.savedY, 0);
                        }
                        SpellEffects.setPosition(85, 207, 24, 134);
                        if (this.craftTarget == 0 && this.weaponImg != null) {
                            graphics.drawImage(this.weaponImg, SpellEffects.savedX, SpellEffects.savedY, 0);
                        }
                        else if (this.craftTarget == 1 && this.shieldImg != null) {
                            graphics.drawImage(this.shieldImg, SpellEffects.savedX, SpellEffects.savedY, 0);
                        }
                        else if (this.craftTarget == 2 && this.armorImg != null) {
                            graphics.drawImage(this.armorImg, SpellEffects.savedX, SpellEffects.savedY, 0);
                        }
                    }
                }
            }
            else if (this.craftStage == 4) {
                SpellEffects.setPosition(113, 207, 58, 138);
                if (this.itemStats[this.selectedIndex][21] == 0) {
                    graphics.drawString(new StringBuffer(String.valueOf(this.itemNames[this.selectedIndex])).append("+1").toString(), SpellEffects.savedX, SpellEffects.savedY, 0);
                }
                else {
                    graphics.drawString(new StringBuffer(String.valueOf(this.itemNames[this.selectedIndex].substring(0, this.itemNames[this.selectedIndex].length() - 2))).append("+").append(this.itemStats[this.selectedIndex][21] + 1).toString(), SpellEffects.savedX, SpellEffects.savedY, 0);
                }
                SpellEffects.setPosition(85, 207, 24, 134);
                if (this.craftTarget == 0 && this.weaponImg != null) {
                    graphics.drawImage(this.weaponImg, SpellEffects.savedX, SpellEffects.savedY, 0);
                }
                else if (this.craftTarget == 1 && this.shieldImg != null) {
                    graphics.drawImage(this.shieldImg, SpellEffects.savedX, SpellEffects.savedY, 0);
                }
                else if (this.craftTarget == 2 && this.armorImg != null) {
                    graphics.drawImage(this.armorImg, SpellEffects.savedX, SpellEffects.savedY, 0);
                }
            }
        }
    }
    
    /**
     * Takes one from the stack. Taking the last one clears the slot and compacts, so the next
     * occupied slot moves into index and later slots shift down.
     */
    final void consumeItem(final int index) {
        if (this.itemStats[index][19] > 1) {
            this.itemStats[index][19]--;
        }
        else {
            this.clearSlot(index);
            this.compactItems();
        }
    }
    
    /**
     * Linear search by name. The first null name ends it with -1, which relies on named slots
     * staying packed at the front.
     */
    final int indexOfItem(final String name) {
        for (int i = 0; i < 78; ++i) {
            if (this.itemNames[i] == null) {
                return -1;
            }
            if (this.itemNames[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Fills the box in style 0 or 1 and frames it with the 31x4 rim tile repeated every 31 pixels.
     * The clip keeps the fill and tiles inside the box. It is reset to the full screen afterwards,
     * which every later draw needs.
     */
    private void drawListBox(final int x, final int y, final int width, final int height, final int style, final Graphics graphics) {
        if (this.listRimImg == null) {
            try {
                this.listRimImg = Image.createImage("/sys/list_rim.png");
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        graphics.setClip(x, y, width, height);
        if (style == 0) {
            graphics.setColor(208, 201, 185);
        }
        else if (style == 1) {
            graphics.setColor(196, 192, 167);
        }
        graphics.fillRect(x, y, width, height);
        // One extra tile per edge covers the last partial span, and the clip trims the excess. For
        // example, width 150 gives 150 / 31 + 1 = 5 tiles, 155 pixels.
        final int columns = width / 31 + 1;
        final int rows = height / 31 + 1;
        for (int i = 0; i < columns; ++i) {
            // Transform 0 is the plain tile for the top edge. 1, mirror rotated 180, flips it for
            // the bottom edge.
            graphics.drawRegion(this.listRimImg, 0, 0, 31, 4, 0, x + i * 31, y, 0);
            graphics.drawRegion(this.listRimImg, 0, 0, 31, 4, 1, x + i * 31, y + height - 4, 0);
        }
        for (int i = 0; i < rows; ++i) {
            // Transforms 4 and 5 turn the tile into a 4x31 strip for the left and right edges.
            graphics.drawRegion(this.listRimImg, 0, 0, 31, 4, 4, x, y + i * 31, 0);
            graphics.drawRegion(this.listRimImg, 0, 0, 31, 4, 5, x + width - 4, y + i * 31, 0);
        }
        graphics.setClip(0, 0, GameState.screenWidth, GameState.screenHeight);
    }
    
    // The frame is always drawn 167 pixels wide
    private void drawFrame(final int x, final int y, final int width, final int height, final Graphics graphics) {
        if (this.cornerImg == null) {
            try {
                this.cornerImg = Image.createImage("/sys/corner.png");
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        graphics.setColor(204, 220, 204);
        // The widths add up to 167: 9 + 149 + 9. The width argument is not used;
        // height alone varies.
        graphics.fillRect(x + 9, y, 149, height);
        // The side strips skip 9 pixels at each end so the corner tiles fill those squares.
        graphics.fillRect(x, y + 9, 9, height - 18);
        graphics.fillRect(x + 167 - 9, y + 9, 9, height - 18);
        // One 9x9 corner tile is placed four ways. Transform 0 at top left; 1 with bottom-left
        // anchor 0x24; 2, the mirror, with top-right anchor 0x18; 3, rotated 180, with
        // bottom-right anchor 40. The anchors keep each tile inside the 167-pixel box.
        graphics.drawRegion(this.cornerImg, 0, 0, 9, 9, 0, x, y, 0);
        graphics.drawRegion(this.cornerImg, 0, 0, 9, 9, 1, x, y + height, 0x24);
        graphics.drawRegion(this.cornerImg, 0, 0, 9, 9, 2, x + 167, y, 0x18);
        graphics.drawRegion(this.cornerImg, 0, 0, 9, 9, 3, x + 167, y + height, 40);
        // Dark 2-pixel border lines, inset 6 pixels from each corner.
        graphics.setColor(60, 76, 76);
        graphics.fillRect(x + 6, y, 155, 2);
        graphics.fillRect(x + 6, y + height - 2, 155, 2);
        graphics.fillRect(x, y + 6, 2, height - 12);
        graphics.fillRect(x + 167 - 2, y + 6, 2, height - 12);
    }
    
    /**
     * Rebuilds the four slot images from the current member's equipped types in
     * modifiers[slot][15]. Each field is set to null first, so an empty slot or an unlisted type
     * shows the placeholder. A single try covers every load, so an IOException leaves the images
     * after it null.
     */
    final void loadEquipImages() {
        try {
            this.weaponImg = null;
            if (this.gameState.members[this.playerIndex].modifiers[0][15] == 1) {
                this.weaponImg = Image.createImage("/sys/t_sword1.png");
            }
            else if (this.gameState.members[this.playerIndex].modifiers[0][15] == 2) {
                this.weaponImg = Image.createImage("/sys/t_sword2.png");
            }
            else if (this.gameState.members[this.playerIndex].modifiers[0][15] == 3) {
                this.weaponImg = Image.createImage("/sys/t_knife.png");
            }
            this.shieldImg = null;
            if (this.gameState.members[this.playerIndex].modifiers[1][15] == 4) {
                this.shieldImg = Image.createImage("/sys/t_shield.png");
            }
            this.armorImg = null;
            if (this.gameState.members[this.playerIndex].modifiers[2][15] == 5) {
                this.armorImg = Image.createImage("/sys/t_armor1.png");
            }
            else if (this.gameState.members[this.playerIndex].modifiers[2][15] == 6) {
                this.armorImg = Image.createImage("/sys/t_armor2.png");
            }
            this.ringImg = null;
            if (this.gameState.members[this.playerIndex].modifiers[3][15] == 7) {
                this.ringImg = Image.createImage("/sys/t_ring.png");
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Only keys 1 and 2 act, and the first matching state takes them. The unequip dialog check
     * stands apart and does not return, so the chain below still runs after it.
     */
    final void handleKey(final int key) {
        if (this.showingUnequipDialog && (key == 1 || key == 2)) {
            this.yesSelected = !this.yesSelected;
        }
        // In the craft prompt both keys toggle the yes/no choice.
        if (this.tabIndex == 6 && this.craftStage == 2) {
            if (key == 1 || key == 2) {
                this.yesSelected = !this.yesSelected;
                return;
            }
        }
        else if (this.inActionMenu) {
            // Key 1 moves right and key 2 moves left through the three actions. The choice stops
            // at 0 and 2 instead of wrapping.
            if (key == 1) {
                if (this.actionIndex < 2) {
                    this.actionIndex = (byte)(this.actionIndex + 1);
                }
                return;
            }
            if (key == 2) {
                if (this.actionIndex > 0) {
                    this.actionIndex = (byte)(this.actionIndex - 1);
                }
                else {
                    this.actionIndex = 0;
                }
                return;
            }
        }
        else if (this.listOpen && this.tabIndex == 6 && this.craftStage == 0) {
            // In craft stage 0 the keys cycle craftTarget through 0..2 with wrap: key 1 from 2
            // goes to 0, key 2 from 0 goes to 2.
            if (key == 1) {
                if (this.craftTarget < 2) {
                    this.craftTarget = (byte)(this.craftTarget + 1);
                }
                else {
                    this.craftTarget = 0;
                }
                return;
            }
            if (key == 2) {
                if (this.craftTarget > 0) {
                    this.craftTarget = (byte)(this.craftTarget - 1);
                }
                else {
                    this.craftTarget = 2;
                }
                return;
            }
        }
        else if (this.listOpen) {
            // Paging puts the cursor on row 0. Key 1 stops at the last page, which uses pageCount
            // from the previous drawItemList.
            if (key == 1) {
                if (this.pageIndex < this.pageCount - 1) {
                    this.cursorRow = 0;
                    ++this.pageIndex;
                }
                return;
            }
            if (key == 2 && this.pageIndex > 0) {
                this.cursorRow = 0;
                --this.pageIndex;
                return;
            }
        }
        else if (key == 1) {
            if (this.tabIndex == 0 || this.tabIndex == 2 || this.tabIndex == 4 || this.tabIndex == 5) {
                ++this.tabIndex;
                this.updateTabTitle();
                return;
            }
            return;
        }
        else if (key == 2 && (this.tabIndex == 1 || this.tabIndex == 3 || this.tabIndex == 5 || this.tabIndex == 6)) {
            --this.tabIndex;
            this.updateTabTitle();
        }
    }
    
    /**
     * Loads the preview for a piece of the given type into the field for the current tab, or for
     * craftTarget on tab 6. The field is cleared first, so a type that does not belong to that
     * slot leaves it null.
     */
    private void loadEquipImage(final int type) {
        try {
            if (this.tabIndex == 0 || (this.tabIndex == 6 && this.craftTarget == 0)) {
                this.weaponImg = null;
                if (type == 1) {
                    this.weaponImg = Image.createImage("/sys/t_sword1.png");
                }
                else if (type == 2) {
                    this.weaponImg = Image.createImage("/sys/t_sword2.png");
                }
                else if (type == 3) {
                    this.weaponImg = Image.createImage("/sys/t_knife.png");
                }
            }
            else if (this.tabIndex == 1 || (this.tabIndex == 6 && this.craftTarget == 1)) {
                this.shieldImg = null;
                if (type == 4) {
                    this.shieldImg = Image.createImage("/sys/t_shield.png");
                }
            }
            else if (this.tabIndex == 2 || (this.tabIndex == 6 && this.craftTarget == 2)) {
                this.armorImg = null;
                if (type == 5) {
                    this.armorImg = Image.createImage("/sys/t_armor1.png");
                }
                else if (type == 6) {
                    this.armorImg = Image.createImage("/sys/t_armor2.png");
                }
            }
            else if (this.tabIndex == 3) {
                this.ringImg = null;
                if (type == 7) {
                    this.ringImg = Image.createImage("/sys/t_ring.png");
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }
    
    // Moves items down into empty slots so the occupied slots stay contiguous
    private void compactItems() {
        for (int i = 0; i < 78; ++i) {
            // A slot counts as empty when its count [19] is 0, whatever its name. Example: counts
            // 3, 0, 0, 5 become 3, 5, 0, 0. Slot 1 takes slot 3's data and slot 3 is cleared, then
            // slot 2 finds nothing after it.
            if (this.itemStats[i][19] == 0) {
                for (int j = i; j < 78; ++j) {
                    if (this.itemStats[j][19] != 0) {
                        this.itemNames[i] = this.itemNames[j];
                        this.itemDescs[i] = this.itemDescs[j];
                        for (int k = 0; k < 22; ++k) {
                            this.itemStats[i][k] = this.itemStats[j][k];
                        }
                        // Clearing the source turns it into an empty slot for later passes.
                        this.clearSlot(j);
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * A zero count and zero type make the slot free for addItem and hide it from every list
     * filter.
     */
    private void clearSlot(final int index) {
        this.itemNames[index] = null;
        for (int i = 0; i < 22; ++i) {
            this.itemStats[index][i] = 0;
        }
        this.itemDescs[index] = null;
    }
    
    final void clearAll() {
        for (int i = 0; i < 78; ++i) {
            this.clearSlot(i);
        }
    }
    
    /**
     * Returns the member's piece in slot to the bag, then empties the slot and recalculates stats.
     * A stack with the same name found before the first null name gets one more, with no 99 cap.
     * Otherwise addItem copies the modifiers values into a new slot, which must happen before the
     * row is zeroed below. Callers first check that the slot name is non-null, which addItem's
     * name.equals needs.
     */
    private void unequipSlot(final int slot) {
        boolean found = false;
        for (int i = 0; i < this.itemNames.length && this.itemNames[i] != null; ++i) {
            if (this.itemNames[i].equals(this.gameState.members[this.playerIndex].itemNames[slot])) {
                found = true;
                this.itemStats[i][19]++;
                break;
            }
        }
        if (!found) {
            this.addItem(this.gameState.members[this.playerIndex].itemNames[slot], this.gameState.members[this.playerIndex].itemDescs[slot], this.gameState.members[this.playerIndex].modifiers[slot], (short)1);
        }
        this.gameState.members[this.playerIndex].itemNames[slot] = null;
        this.gameState.members[this.playerIndex].itemDescs[slot] = null;
        for (int j = 0; j < 22; ++j) {
            this.gameState.members[this.playerIndex].modifiers[slot][j] = 0;
        }
        this.gameState.members[this.playerIndex].recalcStats();
    }
    
    /**
     * Moves one of the selected bag item into the slot and the old piece into the bag. The
     * incoming piece is copied to the saved buffers before its slot may be cleared. The old piece
     * joins a stack of the same name or takes the first slot with a null name, which can be the
     * slot just cleared. The caller compacts the bag afterwards.
     */
    private void swapEquipped(final int slot) {
        boolean found = false;
        this.savedName = this.itemNames[this.selectedIndex];
        for (int i = 0; i < 22; ++i) {
            this.savedStats[i] = this.itemStats[this.selectedIndex][i];
        }
        // The equipped copy holds count 1, whatever the size of the bag stack.
        this.savedStats[19] = 1;
        this.savedDesc = this.itemDescs[this.selectedIndex];
        if (this.itemStats[this.selectedIndex][19] == 1) {
            this.clearSlot(this.selectedIndex);
        }
        else if (this.itemStats[this.selectedIndex][19] > 1) {
            this.itemStats[this.selectedIndex][19]--;
        }
        // The old piece's row is copied into the bag before the saved copy overwrites it below.
        if (this.gameState.members[this.playerIndex].itemNames[slot] != null) {
            for (int j = 0; j < this.itemNames.length; ++j) {
                if (this.itemNames[j] != null && this.itemNames[j].equals(this.gameState.members[this.playerIndex].itemNames[slot])) {
                    this.itemStats[j][19]++;
                    found = true;
                    break;
                }
            }
            if (!found) {
                for (int k = 0; k < this.itemNames.length; ++k) {
                    if (this.itemNames[k] == null) {
                        this.itemNames[k] = this.gameState.members[this.playerIndex].itemNames[slot];
                        this.itemDescs[k] = this.gameState.members[this.playerIndex].itemDescs[slot];
                        for (int l = 0; l < 22; ++l) {
                            this.itemStats[k][l] = this.gameState.members[this.playerIndex].modifiers[slot][l];
                        }
                        this.itemStats[k][19] = 1;
                        break;
                    }
                }
            }
        }
        // The member's row gets the values from savedStats, not the buffer itself, so the next
        // call can reuse the buffer.
        this.gameState.members[this.playerIndex].itemNames[slot] = this.savedName;
        this.gameState.members[this.playerIndex].itemDescs[slot] = this.savedDesc;
        for (int m = 0; m < 22; ++m) {
            this.gameState.members[this.playerIndex].modifiers[slot][m] = this.savedStats[m];
        }
        this.gameState.members[this.playerIndex].recalcStats();
    }
    
    /**
     * Any warning that paint put in tabTitle is replaced here.
     */
    private void updateTabTitle() {
        if (this.tabIndex == 0) {
            this.tabTitle = "\u6b66\u5668";
        }
        else if (this.tabIndex == 1) {
            this.tabTitle = "\u76fe\u724c";
        }
        else if (this.tabIndex == 2) {
            this.tabTitle = "\u9632\u5177";
        }
        else if (this.tabIndex == 3) {
            this.tabTitle = "\u62a4\u8eab\u7b26";
        }
        else if (this.tabIndex == 4) {
            this.tabTitle = "\u6280\u80fd";
        }
        else if (this.tabIndex == 5) {
            this.tabTitle = "\u7269\u54c1";
        }
        else if (this.tabIndex == 6) {
            this.tabTitle = "\u5408\u6210";
        }
    }
    
    // Draws a value clamped to 0..999 using the digit strip; row selects the digit style
    private void drawNumber(int value, final int x, final int y, final Graphics graphics, final int max, final int row) {
        if (this.numImg == null) {
            try {
                this.numImg = Image.createImage("/sys/num.png");
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (value > 999) {
            value = 999;
        }
        else if (value < 0) {
            value = 0;
        }
        // Leading zeros are skipped: 305 draws 3, 0 and 5, 47 draws 4 and then 7 starting at x,
        // and 0 draws a single 0. Cells are square, one tenth of the strip width, and row picks
        // the cell row at row * digitSize.
        final int hundreds = value / 100;
        final int tens = value % 100 / 10;
        final int ones = value % 100 % 10;
        final int digitSize = this.numImg.getWidth() / 10;
        int drawn = 0;
        if (hundreds != 0) {
            graphics.drawRegion(this.numImg, hundreds * digitSize, row * digitSize, digitSize, digitSize, 0, x, y, 0);
            ++drawn;
        }
        if (tens != 0 || hundreds != 0) {
            graphics.drawRegion(this.numImg, tens * digitSize, row * digitSize, digitSize, digitSize, 0, x + digitSize * drawn, y, 0);
            ++drawn;
        }
        graphics.drawRegion(this.numImg, ones * digitSize, row * digitSize, digitSize, digitSize, 0, x + digitSize * drawn, y, 0);
    }
    
    /**
     * Adds count to a stack of the same name, capped at 99. Otherwise it fills the first slot with
     * count 0, and returns without storing when none is free. Example: a stack of 95 plus 10 ends
     * at 99. name must be non-null, and stats must hold at least 22 values, which are copied one
     * by one.
     */
    final void addItem(final String name, final String desc, final short[] stats, final short count) {
        boolean found = false;
        for (int i = 0; i < 78; ++i) {
            if (name.equals(this.itemNames[i])) {
                this.itemStats[i][19] += count;
                if (this.itemStats[i][19] > 99) {
                    this.itemStats[i][19] = 99;
                }
                found = true;
                break;
            }
        }
        if (!found) {
            // If no slot has count 0, the bag is full and the item is dropped.
            this.nextFreeSlot = 78;
            for (int j = 0; j < 78; ++j) {
                if (this.itemStats[j][19] == 0) {
                    this.nextFreeSlot = j;
                    break;
                }
            }
            if (this.nextFreeSlot == 78) {
                return;
            }
            this.itemNames[this.nextFreeSlot] = name;
            this.itemDescs[this.nextFreeSlot] = desc;
            for (int k = 0; k < 22; ++k) {
                this.itemStats[this.nextFreeSlot][k] = stats[k];
            }
            // A new stack is capped at 99 the same way as an existing one.
            this.itemStats[this.nextFreeSlot][19] = count;
            if (this.itemStats[this.nextFreeSlot][19] > 99) {
                this.itemStats[this.nextFreeSlot][19] = 99;
            }
            ++this.nextFreeSlot;
        }
    }
}
