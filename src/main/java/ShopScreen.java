/*
 * Draws the shop screen each frame and also consumes the key flags on the shared GameState, so
 * painting and input handling happen in the same call. A top-level mode picks one of three views:
 * a three-entry menu, a buy list of itemTable rows whose column 13 is non-zero, and a sell list of
 * inventory slots whose column 19 is positive. Inside each list, subState steps from row selection
 * to quantity selection, then to a cancel/confirm dialog, then to a result message. Gold and stock
 * change only when the dialog is confirmed or the result message is dismissed. Images are loaded
 * lazily by paint and drawNumber whenever their fields are null, and releaseImages clears those
 * fields.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// 商店界面：购买与出售道具，处理数量选择与确认流程
public final class ShopScreen {
    /**
     * Shared state read for the key flags, inventory, gold and item table; paint clears each key
     * flag it acts on.
     */
    private GameState game;
    /**
     * View selector: 0 is the menu, 1 the buy list, 2 the sell list. Confirm in the menu sets it,
     * and back in a list's subState 0 returns it to 0.
     */
    private byte mode = 0;
    /**
     * Menu highlight, kept in 0..2; the arrow is drawn at y = 83 + cursor * 32.
     */
    byte cursor = 0;

    /**
     * Which dialog line is highlighted: false is the top cancel line, true the confirm line below
     * it. Down sets it, up clears it, and a completed purchase or sale resets it to false.
     */
    private boolean confirming;
    /**
     * Recomputed on every list paint. In the buy list it is an itemTable row; in the sell list it
     * is an inventory slot. If no entry matches the cursor position, it keeps its previous value.
     */
    private int selectedIndex;

    /**
     * Buy quantity stays within 1..99, and sell quantity within 1..held count. It returns to 1
     * whenever quantity selection is left or a result message is dismissed.
     */
    private byte quantity = 1;

    // 子状态机：0列表 1数量选择 2确认 3成功反馈
    private byte subState = 0;

    /**
     * Zero-based page of the open list. Entering either list from the menu resets it to 0.
     */
    private int pageIndex = 0;
    /**
     * Row within the current page, 0..itemsPerPage-1; the entry it points at is pageIndex *
     * itemsPerPage + cursorRow.
     */
    private int cursorRow;

    /**
     * Each of these images is loaded by paint when its field is null and set back to null by
     * releaseImages.
     */
    private Image rimImage;
    private Image titleImage;
    private Image funcImage;
    private Image labelImage;
    private Image buttonImage;
    private Image arrowImage;
    private Image lineImage;
    private Image boxImage;
    private Image arrowNumImage;
    private Image wordImage;

    /**
     * Digit strip used only by drawNumber, which loads it on first use.
     */
    private Image numberImage;

    /**
     * Only the state reference is kept here; no image is loaded until the first paint.
     */
    public ShopScreen(GameState game) {
        this.game = game;
    }

    /**
     * Nulls every image field, numberImage included, and resets GameState.animTick. Mode and
     * cursor are left as they are, so the next paint reloads the images and draws the same view
     * again.
     */
    private void releaseImages() {
        rimImage = null;
        titleImage = null;
        funcImage = null;
        labelImage = null;
        buttonImage = null;
        arrowImage = null;
        lineImage = null;
        boxImage = null;
        arrowNumImage = null;
        wordImage = null;
        numberImage = null;
        GameState.animTick = 0;
    }

    /**
     * Runs once per frame. After drawing, an else-if chain acts on at most one pressed key and
     * clears that key's flag, so each press takes effect only once.
     */
    final void paint(Graphics g) {
        // Three background bands: a header down to y 35, a body from 35, and a footer from 259
        // that is 60 px tall.
        g.setColor(208, 181, 162);
        g.fillRect(0, 0, GameState.screenWidth, 35);

        g.setColor(254, 230, 220);
        g.fillRect(0, 35, GameState.screenWidth, 223);

        g.setColor(245, 221, 195);
        g.fillRect(0, 259, GameState.screenWidth, 60);

        // A failed load jumps to the catch and skips the loads after it in this call. The skipped
        // fields stay null, so they are tried again on the next paint.
        try {
            if (rimImage == null) {
                rimImage = Image.createImage("/sys/ui_rim.png");
            }
            if (titleImage == null) {
                titleImage = Image.createImage("/sys/ui_title.png");
            }
            if (funcImage == null) {
                funcImage = Image.createImage("/sys/ui_func.png");
            }
            if (labelImage == null) {
                labelImage = Image.createImage("/sys/w1.png");
            }
            if (buttonImage == null) {
                buttonImage = Image.createImage("/sys/w2.png");
            }
            if (arrowImage == null) {
                arrowImage = Image.createImage("/sys/ui_arr.png");
            }
            if (lineImage == null) {
                lineImage = Image.createImage("/sys/lined.png");
            }
            if (boxImage == null) {
                boxImage = Image.createImage("/sys/ui_box.png");
            }
            if (arrowNumImage == null) {
                arrowNumImage = Image.createImage("/sys/arr_num.png");
            }
            if (wordImage == null)
                wordImage = Image.createImage("/sys/word.png");
        } catch (IOException e) {
            e.printStackTrace();
        }
        // mode 0：主菜单（0购买 1出售 2释放资源）
        if (mode == 0) {
            // Dark 1 px rules at y 35 and y 258 frame the body band; both list views draw the same
            // rules.
            g.setColor(94, 68, 59);
            g.fillRect(0, 35, GameState.screenWidth, 1);
            g.fillRect(0, 258, GameState.screenWidth, 1);

            g.drawImage(titleImage, 0, 0, 0);
            g.setColor(147, 121, 108);
            // Each setPosition call is followed by reads of savedX and savedY, which supply the
            // coordinates. The 15 px and 11 px fills here stack into a bordered bar.
            SpellEffects.setPosition(51, 139, 31, 109);
            g.fillRect(SpellEffects.savedX, 46, SpellEffects.savedY, 15);
            g.setColor(94, 68, 59);
            SpellEffects.setPosition(51, 140, 31, 110);
            g.fillRect(SpellEffects.savedX, 48, SpellEffects.savedY, 11);
            SpellEffects.setPosition(32, 44, 12, 44);
            // The same 19x19 rim corner is drawn twice; transform 2 is Sprite.TRANS_MIRROR, so the
            // second copy is a horizontal mirror image.
            g.drawRegion(rimImage, 0, 0, 19, 19, 0, SpellEffects.savedX, SpellEffects.savedY, 0);
            SpellEffects.setPosition(190, 44, 140, 44);
            g.drawRegion(rimImage, 0, 0, 19, 19, 2, SpellEffects.savedX, SpellEffects.savedY, 0);
            SpellEffects.setPosition(101, 47, 70, 47);
            g.drawRegion(buttonImage, 0, 0, 27, 13, 0, SpellEffects.savedX, SpellEffects.savedY, 0);

            SpellEffects.setPosition(71, 0, 38, 0);
            // Three menu boxes 33 px apart, one for each cursor value.
            drawBox(SpellEffects.savedX, 80, 96, 18, g);
            drawBox(SpellEffects.savedX, 113, 96, 18, g);
            drawBox(SpellEffects.savedX, 146, 96, 18, g);

            SpellEffects.setPosition(0, 231, 0, 180);
            g.drawImage(funcImage, 0, SpellEffects.savedY, 0);

            SpellEffects.setPosition(99, 0, 70, 0);
            // labelImage holds 13 px rows, and row k labels menu entry k (0, 13, 26 in source y).
            g.drawRegion(labelImage, 0, 0, 34, 13, 0, SpellEffects.savedX, 82, 0);
            g.drawRegion(labelImage, 0, 13, 34, 13, 0, SpellEffects.savedX, 115, 0);
            g.drawRegion(labelImage, 0, 26, 34, 13, 0, SpellEffects.savedX, 149, 0);

            SpellEffects.setPosition(56, 0, 20, 0);
            // cursor << 5 is cursor * 32, so the arrow steps between the three boxes.
            g.drawImage(arrowImage, SpellEffects.savedX, 83 + (cursor << 5), 0);
            if (game.downPressed) {
                // Down is clamped at 2 and up at 0; the cursor does not wrap around.
                cursor = cursor < 2 ? ++cursor : 2;
                game.downPressed = false;
            } else if (game.upPressed) {
                cursor = cursor > 0 ? --cursor : 0;
                game.upPressed = false;
            } else if (game.confirmPressed) {
                // Entry 2 only releases the images and keeps mode at 0.
                if (cursor == 0) {
                    mode = 1;
                } else if (cursor == 1) {
                    mode = 2;
                } else if (cursor == 2) {
                    releaseImages();
                }
                // pageIndex is reset for either list; cursorRow is reset when back leaves a list.
                pageIndex = 0;
                game.confirmPressed = false;
            } else if (game.backPressed) {
                releaseImages();
                game.backPressed = false;
            }
            SpellEffects.setPosition(198, 237, 131, 186);
            // Gold is drawn after input handling and capped at 99999 for display.
            drawNumber(game.inventory.gold, SpellEffects.savedX, SpellEffects.savedY, g, 99999);
            return;
        }
        // mode 1：购买列表
        else if (mode == 1) {
            g.setColor(94, 68, 59);
            g.fillRect(0, 35, GameState.screenWidth, 1);
            g.fillRect(0, 258, GameState.screenWidth, 1);

            g.drawImage(titleImage, 0, 0, 0);
            SpellEffects.setPosition(0, 231, 0, 191);
            g.drawImage(funcImage, 0, SpellEffects.savedY, 0);
            // The box is mirrored and placed at x = -22, so its left 22 px fall off the screen.
            g.drawRegion(boxImage, 0, 0, 81, 18, 2, 237 - 259, 35, 0);
            SpellEffects.setPosition(180, 0, 95, 0);
            g.drawRegion(boxImage, 0, 0, 81, 18, 0, SpellEffects.savedX, 34, 0);
            // Label row 0 marks this header as the buy view; the sell view uses row 13.
            g.drawRegion(labelImage, 0, 0, 34, 13, 0, 9, 38, 0);
            SpellEffects.setPosition(190, 0, 105, 0);

            // Page arrows, with the second one mirrored and drawn 40 px to the right.
            g.drawRegion(arrowNumImage, 0, 0, 8, 10, 0, SpellEffects.savedX, 36, 0);
            g.drawRegion(arrowNumImage, 0, 0, 8, 10, 2, SpellEffects.savedX + 40, 36, 0);
            SpellEffects.setPosition(128, 53, 98, 53);
            g.drawRegion(wordImage, 0, 0, 34, 10, 0, SpellEffects.savedX, SpellEffects.savedY, 0);
            SpellEffects.setPosition(165, 53, 135, 53);
            g.drawRegion(wordImage, 34, 0, 34, 10, 0, SpellEffects.savedX, SpellEffects.savedY, 0);

            // This column header and the per-row values at 274 are drawn only when
            // SpellEffects.isModeTwo() holds.
            if (SpellEffects.isModeTwo()) {
                g.drawRegion(wordImage, 68, 0, 34, 10, 0, 202, 53, 0);
            }

            SpellEffects.setPosition(0, 166, 0, 126);
            int availableHeight = SpellEffects.savedY;
            // Rows are fontHeight + 6 tall, and integer division drops any partial row; for
            // example 126 px with fontHeight 12 gives 18 px rows and 7 rows per page.
            int itemHeight = GameState.fontHeight + 6;
            int itemsPerPage = availableHeight / itemHeight;

            // Counts table rows whose column 13 is non-zero, meaning rows that are listed for sale.
            int listedCount = 0;
            int hiddenCount = 0;

            // All 78 table rows are scanned, whether or not they are listed.
            for (int i = 0; i < 78; ++i) {
                if (game.itemTable.stats[i][13] != 0) {
                    ++listedCount;
                }
            }

            // Ceiling division; for example 15 listed rows at 7 per page give 3 pages. With
            // nothing listed the result is clamped to 1, so paging stays on page 0.
            int totalPages = (listedCount % itemsPerPage != 0) ? (listedCount / itemsPerPage + 1)
                    : (listedCount / itemsPerPage);
            if (totalPages <= 0) {
                totalPages = 1;
            }
            int displayCount = 0;

            SpellEffects.setPosition(212, 0, 127, 0);

            g.setColor(218, 198, 189);
            // The page label is one-based, for example "1/3"; anchor 17 is TOP|HCENTER.
            g.drawString(String.valueOf(pageIndex + 1) + "/" + String.valueOf(totalPages),
                    SpellEffects.savedX, 32, 17);

            for (int i = 0; i < itemsPerPage; i++) {
                // Row i's separator sits at its bottom edge, y = 64 + (i + 1) * itemHeight; anchor
                // 40 is BOTTOM|RIGHT, so the line image ends at the right screen edge.
                g.drawImage(lineImage, GameState.screenWidth, 64 + itemHeight + i * itemHeight, 40);
                g.setColor(204, 181, 169);
                g.fillRect(0, 64 + itemHeight + i * itemHeight, GameState.screenWidth - 7, 1);
            }
            SpellEffects.setPosition(230, 0, 166, 0);
            // A warm frame marks the row while browsing, and a grey frame shows that the row is
            // fixed for quantity selection or the dialog.
            if (subState == 0) {
                g.setColor(167, 102, 66);
                g.drawRect(1, 64 + cursorRow * itemHeight,
                        SpellEffects.savedX, itemHeight);
                g.setColor(255, 210, 174);
                g.drawRect(0, 64 + cursorRow * itemHeight - 1,
                        SpellEffects.savedX + 2, itemHeight + 2);
            }else if(subState >= 1) {
                g.setColor(161, 167, 165);
                g.drawRect(1, 64 + cursorRow * itemHeight,
                        SpellEffects.savedX, itemHeight);
                g.setColor(227, 241, 242);
                g.drawRect(0, 64 + cursorRow * itemHeight - 1,
                        SpellEffects.savedX + 2, itemHeight + 2);

            }


            // Each arrow appears only when the quantity can move that way: left above 1, right
            // below 99. Anchors 6 and 10 are VCENTER with LEFT and RIGHT.
            if (subState >= 1) {
                g.setColor(89, 71, 63);
                SpellEffects.setPosition(180, 0, 150, 0);
                g.drawString(
                        String.valueOf(quantity),
                        SpellEffects.savedX,
                        64 + cursorRow * itemHeight,
                        17);

                if (quantity > 1) {
                    SpellEffects.setPosition(165, 0, 135, 0);
                    g.drawRegion(arrowNumImage, 0, 0, 8, 10, 0, SpellEffects.savedX,
                            64 + cursorRow * itemHeight + itemHeight / 2, 6);
                }
                if (quantity < 99) {
                    SpellEffects.setPosition(198, 0, 168, 0);
                    g.drawRegion(arrowNumImage, 0, 0, 8, 10, 2, SpellEffects.savedX,
                            64 + cursorRow * itemHeight + itemHeight / 2, 10);
                }
            }

            g.setColor(89, 71, 63);
            // Walks the full table. Unlisted rows are skipped but counted in hiddenCount, so a
            // position among listed rows can be turned back into a table row.
            for (int i = 0; i < 78; ++i) {
                if (game.itemTable.stats[i][13] == 0) {
                    ++hiddenCount;
                    continue;
                }
                // Position of the cursor among listed rows only, counted across pages.
                int idx = pageIndex * itemsPerPage + cursorRow;
                if (displayCount == idx) {
                    // hiddenCount equals the number of unlisted rows before i, so the sum is i.
                    // For example, if row 0 is unlisted and rows 1 and 2 are listed, idx 1 is
                    // reached at i = 2 with hiddenCount 1, giving 2.
                    selectedIndex = idx + hiddenCount;
                }

                // Only entries on the current page are drawn, placed by displayCount modulo
                // itemsPerPage.
                if (displayCount >= pageIndex * itemsPerPage && displayCount < pageIndex * itemsPerPage + itemsPerPage) {
                    g.drawString(game.itemTable.texts[i][0], 15,
                            64 + displayCount % itemsPerPage * itemHeight + 3, 0);
                    SpellEffects.setPosition(128, 0, 98, 0);

                    // Column 12 is the value that the confirm steps multiply by quantity to get
                    // the price.
                    g.drawString(String.valueOf(game.itemTable.stats[i][12]),
                            SpellEffects.savedX, 64 + displayCount % itemsPerPage * itemHeight + 3, 0);
                    if (SpellEffects.isModeTwo()) {
                        short itemValue = 0;
                        // The held count is found by matching names against inventory.itemNames. The
                        // scan stops at the first null, and 0 is shown when there is no match.
                        for (int j = 0; j < 78; j++) {
                            if (game.inventory.itemNames[j] == null)
                                break;
                            else if (game.inventory.itemNames[j].equals(game.itemTable.texts[i][0])) {
                                itemValue = game.inventory.itemStats[j][19];
                                break;
                            }
                        }
                        g.drawString(String.valueOf(itemValue), 218, 64 + displayCount % itemsPerPage * itemHeight + 3, 17);
                    }
                }
                ++displayCount;
            }

            // Column 1 of the selected row is shown as its description in the footer.
            if (game.itemTable.texts[selectedIndex][1] != null) {
                SpellEffects.setPosition(0, 280, 0, 19);
                g.drawString(game.itemTable.texts[selectedIndex][1], 5, SpellEffects.savedY,
                        0);
            }
            g.drawImage(arrowImage, 2, 66 + cursorRow * itemHeight, 0);

            // The dialog is two lines of fontHeight + 3 px each on a black panel. setColor(255) is
            // RGB 0x0000FF, a blue bar behind the highlighted line, and the text is then drawn in
            // white.
            if (subState == 2) {
                g.setColor(0);
                g.fillRect(0, GameState.screenHeight / 2, GameState.screenWidth, (GameState.fontHeight << 1) + 6);

                g.setColor(255);
                if (confirming == false) {
                    g.fillRect(0, GameState.screenHeight / 2, GameState.screenWidth, GameState.fontHeight + 3);
                } else {
                    g.fillRect(0, GameState.screenHeight / 2 + GameState.fontHeight + 3, GameState.screenWidth, GameState.fontHeight + 3);
                }
                g.setColor(0x00ffffff);
                g.drawString("取消", GameState.screenWidth / 2, GameState.screenHeight / 2, 17);
                g.drawString("确认购买" + quantity + "个" + game.itemTable.texts[selectedIndex][0], GameState.screenWidth / 2, (GameState.screenHeight / 2 + GameState.fontHeight + 3), 17);
            } else if (subState == 3) {
                g.setColor(0);
                g.fillRect(0, GameState.screenHeight / 2, GameState.screenWidth, GameState.fontHeight << 1);
                g.setColor(0x00ffffff);
                g.drawString("已添加" + quantity + "个" + game.itemTable.texts[selectedIndex][0], GameState.screenWidth / 2, GameState.screenHeight / 2 + 3, 17);
            }

            // leaving is set below when the player cannot afford the purchase. While it holds,
            // paint returns here, skipping both input handling and the gold display.
            if (game.leaving) {
                return;
            } else if (game.nextPressed) {
                if (subState == 0) {
                    pageIndex = (pageIndex < totalPages - 1) ? (pageIndex + 1) : (totalPages - 1);
                    cursorRow = 0;
                } else if (subState == 1) {
                    // The quantity stays within 1..99, which fits in a byte.
                    quantity = (quantity < 99) ? (byte) (quantity + 1) : 99;
                }
                game.nextPressed = false;
            } else if (game.prevPressed) {
                if (subState == 0) {
                    pageIndex = (pageIndex > 0) ? (pageIndex - 1) : 0;
                    cursorRow = 0;
                } else if (subState == 1) {
                    quantity = (quantity > 1) ? (byte) (quantity - 1) : 1;
                }
                game.prevPressed = false;
            } else if (game.downPressed) {
                // displayCount now equals the listed count. The cursor moves only while its
                // position is before the last entry; for example, with 9 entries at 7 per page,
                // row 1 of page 1 is position 8, the last, so down does nothing. In subState 1,
                // down both moves the row and cancels quantity selection.
                if (pageIndex * itemsPerPage + cursorRow < displayCount - 1 && subState != 2 && subState != 3) {
                    cursorRow = (cursorRow < itemsPerPage - 1) ? (cursorRow + 1) : (itemsPerPage - 1);
                }
                if (subState == 1) {
                    subState = 0;
                    quantity = 1;
                } else if (subState == 2) {
                    confirming = true;
                }
                game.downPressed = false;
            } else if (game.upPressed) {
                if (subState != 2 && subState != 3)
                    cursorRow = (cursorRow > 0) ? (cursorRow - 1) : 0;
                if (subState == 1) {
                    subState = 0;
                    quantity = 1;
                } else if (subState == 2) {
                    confirming = false;
                }
                game.upPressed = false;
            } else if (game.confirmPressed) {
                // A row enters quantity selection only if its column 13 is non-zero.
                if (subState == 0 && game.itemTable.stats[selectedIndex][13] != 0) {
                    subState = 1;
                    game.confirmPressed = false;
                } else if (subState == 1) {
                    // Affordability is checked before the dialog opens. If the price is too high,
                    // leaving and resultCode 0 are set and subState stays 1.
                    int totalPrice = game.itemTable.stats[selectedIndex][12] * quantity;
                    if (totalPrice > game.inventory.gold) {
                        game.leaving = true;
                        game.resultCode = 0;
                        game.confirmPressed = false;
                    } else {
                        subState = 2;
                        game.confirmPressed = false;
                    }
                } else if (subState == 2) {
                    // Choosing cancel returns to quantity selection, not to the list.
                    if (confirming == false) {
                        subState = 1;
                    } else {
                        // The price is recomputed from the current quantity; buyItem runs first
                        // and the gold is deducted afterwards.
                        int totalPrice = game.itemTable.stats[selectedIndex][12] * quantity;
                        game.buyItem(game.itemTable.texts[selectedIndex][0], quantity);
                        game.inventory.gold -= totalPrice;
                        confirming = false;
                        subState = 3;
                    }
                    game.confirmPressed = false;
                } else if (subState == 3) {
                    // Dismissing the success message returns to browsing with the quantity reset.
                    quantity = 1;
                    subState = 0;
                    game.confirmPressed = false;
                }
            } else if (game.backPressed) {
                // Back leaves the list only from subState 0, cancels quantity selection in
                // subState 1, and is consumed with no effect in subStates 2 and 3.
                if (subState == 0) {
                    mode = 0;
                    cursorRow = 0;
                } else if (subState == 1) {
                    subState = 0;
                    quantity = 1;
                }
                game.backPressed = false;
            }
            SpellEffects.setPosition(198, 237, 131, 197);
            drawNumber(game.inventory.gold, SpellEffects.savedX, SpellEffects.savedY, g, 99999);
        }
        // mode 2：出售列表
        else if (mode == 2) {
            g.setColor(94, 68, 59);
            g.fillRect(0, 35, GameState.screenWidth, 1);
            g.fillRect(0, 258, GameState.screenWidth, 1);

            g.drawImage(titleImage, 0, 0, 0);
            SpellEffects.setPosition(0, 231, 0, 191);
            g.drawImage(funcImage, 0, SpellEffects.savedY, 0);
            g.drawRegion(boxImage, 0, 0, 81, 18, 2, 237 - 259, 35, 0);
            SpellEffects.setPosition(180, 0, 95, 0);
            g.drawRegion(boxImage, 0, 0, 81, 18, 0, SpellEffects.savedX, 34, 0);
            // Label row 13 marks this header as the sell view.
            g.drawRegion(labelImage, 0, 13, 34, 13, 0, 9, 38, 0);
            SpellEffects.setPosition(190, 0, 105, 0);

            g.drawRegion(arrowNumImage, 0, 0, 8, 10, 0, SpellEffects.savedX, 36, 0);
            g.drawRegion(arrowNumImage, 0, 0, 8, 10, 2, SpellEffects.savedX + 40, 36, 0);

            // The column at x 128 holds the per-unit sale value drawn for each row below, and
            // appears only when isModeTwo holds.
            if (SpellEffects.isModeTwo()) {
                g.drawRegion(wordImage, 0, 0, 34, 10, 0, 128, 53, 0);
            }

            SpellEffects.setPosition(165, 53, 98, 53);
            g.drawRegion(wordImage, 102, 0, 34, 10, 0, SpellEffects.savedX, SpellEffects.savedY, 0);
            SpellEffects.setPosition(202, 53, 135, 53);
            g.drawRegion(wordImage, 68, 0, 34, 10, 0, SpellEffects.savedX, SpellEffects.savedY, 0);

            SpellEffects.setPosition(0, 166, 0, 126);
            int availableHeight = SpellEffects.savedY;
            int itemHeight = GameState.fontHeight + 6;
            int itemsPerPage = availableHeight / itemHeight;
            // countItems uses the same count > 0 test as the list loop, so the page count and the
            // drawn entries agree.
            int displayCount = countItems();

            int totalPages = (displayCount % itemsPerPage != 0) ? (displayCount / itemsPerPage + 1)
                    : (displayCount / itemsPerPage);
            if (totalPages <= 0) {
                totalPages = 1;
            }

            SpellEffects.setPosition(212, 0, 127, 0);
            g.setColor(218, 198, 189);
            g.drawString(String.valueOf(pageIndex + 1) + "/" + String.valueOf(totalPages),
                    SpellEffects.savedX, 32, 17);

            // Counts occupied slots seen so far; empty slots do not take a row.
            int visibleCount = 0;
            for (int i = 0; i < itemsPerPage; i++) {
                g.drawImage(lineImage, GameState.screenWidth, 64 + itemHeight + i * itemHeight, 40);
                g.setColor(204, 181, 169);
                g.fillRect(0, 64 + itemHeight + i * itemHeight, GameState.screenWidth - 7, 1);
            }

            SpellEffects.setPosition(230, 0, 166, 0);
            if (subState == 0) {
                g.setColor(167, 102, 66);
                g.drawRect(1, 64 + cursorRow * itemHeight,
                        SpellEffects.savedX, itemHeight);
                g.setColor(255, 210, 174);
                g.drawRect(0, 64 + cursorRow * itemHeight - 1,
                        SpellEffects.savedX + 2, itemHeight + 2);
            } else if (subState >= 1) {
                g.setColor(161, 167, 165);
                g.drawRect(1, 64 + cursorRow * itemHeight,
                        SpellEffects.savedX, itemHeight);
                g.setColor(227, 241, 242);
                g.drawRect(0, 64 + cursorRow * itemHeight - 1,
                        SpellEffects.savedX + 2, itemHeight + 2);
            }

            if (subState >= 1) {
                g.setColor(89, 71, 63);
                // The quantity and its arrows sit further left than in the buy view.
                SpellEffects.setPosition(180, 0, 113, 0);
                g.drawString(
                        String.valueOf(quantity),
                        SpellEffects.savedX,
                        64 + cursorRow * itemHeight,
                        17);

                if (quantity > 1) {
                    SpellEffects.setPosition(165, 0, 98, 0);
                    g.drawRegion(arrowNumImage, 0, 0, 8, 10, 0, SpellEffects.savedX,
                            64 + cursorRow * itemHeight + itemHeight / 2, 6);
                }
                if (quantity < 99) {
                    SpellEffects.setPosition(198, 0, 131, 0);
                    g.drawRegion(arrowNumImage, 0, 0, 8, 10, 2, SpellEffects.savedX,
                            64 + cursorRow * itemHeight + itemHeight / 2, 10);
                }
            }

            g.setColor(89, 71, 63);
            // 行号只按有物品的槽位计数，空槽不占位
            for (int i = 0; i < 78; ++i) {
                if (game.inventory.itemStats[i][19] > 0) {
                    if (visibleCount == pageIndex * itemsPerPage + cursorRow) {
                        // The loop index is the slot itself, so no offset is needed, unlike the
                        // buy list.
                        selectedIndex = i;
                    }

                    if (visibleCount >= pageIndex * itemsPerPage && visibleCount < pageIndex * itemsPerPage + itemsPerPage) {
                        g.drawString(game.inventory.itemNames[i], 15,
                                64 + visibleCount % itemsPerPage * itemHeight + 3, 0);
                        if (SpellEffects.isModeTwo()) {
                            // Per-unit sale value, computed as column 11 divided by 5 with integer
                            // division.
                            g.drawString(String.valueOf(game.inventory.itemStats[i][11] / 5),
                                    128, 64 + visibleCount % itemsPerPage * itemHeight + 3, 0);
                        }

                        SpellEffects.setPosition(218, 0, 151, 0);
                        // Held count of the slot, centred at the right-hand column.
                        g.drawString(String.valueOf(game.inventory.itemStats[i][19]),
                                SpellEffects.savedX, 64 + visibleCount % itemsPerPage * itemHeight + 3, 17);
                    }
                    ++visibleCount;
                }
            }

            if (game.inventory.itemDescs[selectedIndex] != null) {
                SpellEffects.setPosition(0, 280, 0, 19);
                g.drawString(game.inventory.itemDescs[selectedIndex], 5, SpellEffects.savedY, 0);
            }
            g.drawImage(arrowImage, 2, 66 + cursorRow * itemHeight, 0);

            if (subState == 2) {
                g.setColor(0);
                g.fillRect(0, GameState.screenHeight / 2, GameState.screenWidth, (GameState.fontHeight << 1) + 6);

                g.setColor(255);
                if (confirming == false) {
                    g.fillRect(0, GameState.screenHeight / 2, GameState.screenWidth, GameState.fontHeight + 3);
                } else {
                    g.fillRect(0, GameState.screenHeight / 2 + GameState.fontHeight + 3, GameState.screenWidth, GameState.fontHeight + 3);
                }
                g.setColor(0x00ffffff);
                g.drawString("取消", GameState.screenWidth / 2, GameState.screenHeight / 2, 17);
                // The whole-stack wording is used when the quantity equals the held count; the
                // count has not been reduced yet, because that happens when the result message is
                // dismissed.
                if (quantity == game.inventory.itemStats[selectedIndex][19])
                    g.drawString("确认将" + game.inventory.itemNames[selectedIndex] + "全部卖掉", GameState.screenWidth / 2, (GameState.screenHeight / 2 + GameState.fontHeight + 3), 17);
                else
                    g.drawString("确认卖掉" + quantity + "个" + game.inventory.itemNames[selectedIndex], GameState.screenWidth / 2, (GameState.screenHeight / 2 + GameState.fontHeight + 3), 17);
            } else if (subState == 3) {
                g.setColor(0);
                g.fillRect(0, GameState.screenHeight / 2, GameState.screenWidth, GameState.fontHeight << 1);
                g.setColor(0x00ffffff);
                g.drawString("清除成功", GameState.screenWidth / 2, GameState.screenHeight / 2 + 3, 17);
            }

            // Unlike the buy view, there is no leaving check here, so input is always handled.
            if (game.nextPressed) {
                if (subState == 0) {
                    pageIndex = (pageIndex < totalPages - 1) ? (pageIndex + 1) : (totalPages - 1);
                    cursorRow = 0;
                } else if (subState == 1) {
                    // The upper limit is the held count in column 19 of the selected slot.
                    byte maxAvailable = (byte) game.inventory.itemStats[selectedIndex][19];
                    quantity = (quantity < maxAvailable) ? (byte) (quantity + 1) : maxAvailable;
                }
                game.nextPressed = false;
            } else if (game.prevPressed) {
                if (subState == 0) {
                    pageIndex = (pageIndex > 0) ? (pageIndex - 1) : 0;
                    cursorRow = 0;
                } else if (subState == 1) {
                    quantity = (quantity > 1) ? (byte) (quantity - 1) : 1;
                }
                game.prevPressed = false;
            } else if (game.downPressed) {
                if (pageIndex * itemsPerPage + cursorRow < displayCount - 1 && subState != 2 && subState != 3) {
                    cursorRow = (cursorRow < itemsPerPage - 1) ? (cursorRow + 1) : (itemsPerPage - 1);
                }
                if (subState == 1) {
                    subState = 0;
                    quantity = 1;
                } else if (subState == 2) {
                    confirming = true;
                }
                game.downPressed = false;
            } else if (game.upPressed) {
                if (subState != 2 && subState != 3)
                    cursorRow = (cursorRow > 0) ? (cursorRow - 1) : 0;
                if (subState == 1) {
                    subState = 0;
                    quantity = 1;
                } else if (subState == 2) {
                    confirming = false;
                }
                game.upPressed = false;
            } else if (game.confirmPressed) {
                // Only a slot with a positive count enters quantity selection.
                if (subState == 0 && game.inventory.itemStats[selectedIndex][19] > 0) {
                    subState = 1;
                    game.confirmPressed = false;
                } else if (subState == 1) {
                    // There is no check here, because selling needs no gold; the dialog opens
                    // directly.
                    subState = 2;
                    game.confirmPressed = false;
                } else if (subState == 2) {
                    if (confirming == false) {
                        subState = 1;
                    } else {
                        // The division happens before the multiplication; for example, column 11 =
                        // 37 gives 7 per unit, times 3 gives 21.
                        int totalPrice = game.inventory.itemStats[selectedIndex][11] / 5 * quantity;
                        // Gold is credited now, but the stack is reduced only when the result
                        // message is dismissed.
                        game.inventory.gold += totalPrice;
                        confirming = false;
                        subState = 3;
                    }
                    game.confirmPressed = false;
                } else if (subState == 3) {
                    // The stack is reduced here, one step after the payment.
                    game.inventory.itemStats[selectedIndex][19] -= quantity;
                    // Once the stack reaches zero, inventory.consumeItem is called with the slot.
                    if (game.inventory.itemStats[selectedIndex][19] <= 0)
                        game.inventory.consumeItem(selectedIndex);
                    quantity = 1;
                    subState = 0;
                    game.confirmPressed = false;
                } else {
                    // Confirm is consumed even when no branch applies.
                    game.confirmPressed = false;
                }
            } else if (game.backPressed) {
                if (subState == 0) {
                    mode = 0;
                    cursorRow = 0;
                } else if (subState == 1) {
                    subState = 0;
                    quantity = 1;
                }
                game.backPressed = false;
            }
            SpellEffects.setPosition(198, 237, 131, 197);
            // Gold is redrawn after input handling, so a sale is reflected in the same frame.
            drawNumber(game.inventory.gold, SpellEffects.savedX, SpellEffects.savedY, g, 99999);
        }
    }

    /**
     * Counts inventory slots, out of the 78 scanned, whose column 19 is positive.
     */
    private int countItems() {
        int count = 0;
        for (int i = 0; i < 78; i++) {
            if (game.inventory.itemStats[i][19] > 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * Draws a fixed 97x19 box at x,y: a dark outline, then a fill inside it.
     */
    private static void drawBox(int x, int y, int width, int height, Graphics g) {

        g.setColor(105, 86, 77);
        g.drawRect(x, y, 97 - 1, 19 - 1);
        g.setColor(153, 137, 128);
        g.fillRect(x + 1, y + 1, 96 - 1, 18 - 1);
        g.setColor(254, 230, 220);
        // The four corner pixels are repainted in the body background colour, which rounds the
        // box's corners against the body band.
        g.fillRect(x, y, 1, 1);
        g.fillRect(x + 97 - 1, y, 1, 1);

        g.fillRect(x, y + 19 - 1, 1, 1);

        g.fillRect(x + 97 - 1, y + 19 - 1, 1, 1);
    }

    /**
     * Draws value as right-trimmed digits from a ten-glyph strip, loading the strip on first use.
     */
    private void drawNumber(int value, int x, int y, Graphics g, int maxAllowed) {
        if (numberImage == null) {
            try {
                numberImage = Image.createImage("/sys/ui_num.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Clamping keeps the value within five digits, so the split below is enough.
        int val = (value > maxAllowed) ? maxAllowed : value;

        // Splits the value into decimal digits; for example 305 gives 0, 0, 3, 0, 5.
        int tenThousands = val / 10000;
        int thousands = val % 10000 / 1000;
        int hundreds = val % 1000 / 100;
        int tens = val % 100 / 10;
        int units = val % 10;

        // The strip holds digits 0 to 9 side by side, each digitWidth wide and 9 px tall; digit d
        // starts at d * digitWidth.
        int digitWidth = numberImage.getWidth() / 10;
        int drawPos = 0;

        // Leading zeros are skipped. drawPos counts the glyphs drawn, and each glyph advances by
        // digitWidth + 1. For 305, the 3, 0 and 5 land at x, x + w + 1 and x + 2(w + 1).
        if (tenThousands != 0) {
            g.drawRegion(numberImage, tenThousands * digitWidth, 0, digitWidth, 9, 0, x, y, 0);
            drawPos++;
        }
        if (thousands != 0 || tenThousands != 0) {
            g.drawRegion(numberImage, thousands * digitWidth, 0, digitWidth, 9, 0, x + (digitWidth + 1) * drawPos, y, 0);
            drawPos++;
        }
        if (hundreds != 0 || thousands != 0 || tenThousands != 0) {
            g.drawRegion(numberImage, hundreds * digitWidth, 0, digitWidth, 9, 0, x + (digitWidth + 1) * drawPos, y, 0);
            drawPos++;
        }
        if (tens != 0 || hundreds != 0 || thousands != 0 || tenThousands != 0) {
            g.drawRegion(numberImage, tens * digitWidth, 0, digitWidth, 9, 0, x + (digitWidth + 1) * drawPos, y, 0);
            drawPos++;
        }
        // The units digit is always drawn, so a value of 0 shows as a single "0".
        g.drawRegion(numberImage, units * digitWidth, 0, digitWidth, 9, 0, x + (digitWidth + 1) * drawPos, y, 0);
    }
}
