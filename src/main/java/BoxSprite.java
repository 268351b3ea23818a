import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BoxSprite {
    /**
     * One row per scene index; columns are x, y, the reward's item-table id and count, and a draw
     * state where 1 (closed) and 2 (open) pick an image region and any other value draws nothing.
     */
    int[][] boxRegions = new int[GameState.boxCount][5];
    Image boxImage;

    public BoxSprite() {
        setBox(6, 174, 110, 47, 1);
        setBox(9, 116, 622, 1, 3);
        setBox(7, 220, 260, 5, 1);
        setBox(11, 406, 36, 26, 1);
        setBox(5, 195, 112, 4, 3);
        setBox(13, 212, 46, 24, 1);
        setBox(2, 274, 120, 13, 1);
    }

    /**
     * Sets the box for one scene index and always marks it state 1.
     */
    private void setBox(int index, int x, int y, int itemId, int count) {
        this.boxRegions[index][0] = x;
        this.boxRegions[index][1] = y;
        this.boxRegions[index][2] = itemId;
        this.boxRegions[index][3] = count;
        this.boxRegions[index][4] = 1;
    }

    final void draw(Graphics graphics) {
        if (this.boxImage == null) {
            try {
                this.boxImage = Image.createImage("/box.png");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Box coordinates are world pixels; subtracting the camera gives screen pixels.
        int drawX = this.boxRegions[GameState.currentIndex][0] - GameState.cameraX;
        int drawY = this.boxRegions[GameState.currentIndex][1] - GameState.cameraY;
        if (this.boxRegions[GameState.currentIndex][4] == 1) {
            graphics.drawRegion(this.boxImage, 0, 0, 19, 23, 0, drawX, drawY, 0);
        } else if (this.boxRegions[GameState.currentIndex][4] == 2) {
            graphics.drawRegion(this.boxImage, 20, 0, 20, 23, 0, drawX, drawY, 0);
        }

    }
}
