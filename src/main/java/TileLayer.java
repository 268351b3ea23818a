/*
 * Draws a map of 16-pixel tiles from a tileset image onto the screen, and provides two rectangle
 * tests. The constructor works out how many tiles cover the screen and the map's size in pixels.
 * drawTiles draws either the whole view or one edge row or column, taking tiles from offsetX and
 * offsetY, which count in tiles, while placing them at screen positions that start from 0.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileLayer {
    int mapWidth;
    int mapHeight;
    Image tileImage;
    int tilesAcross;
    int tilesDown;
    int offsetX = 0;
    int offsetY = 0;
    int pixelWidth;
    int pixelHeight;
    private short[][] tileMap;

    public TileLayer(int mapWidth, int mapHeight, Image img, short[][] map) {
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.tileImage = img;
        // The extra tile covers a partly visible column, so a 240-pixel-wide screen gives 16
        // columns.
        this.tilesAcross = GameState.screenWidth / 16 + 1;
        this.tilesDown = GameState.screenHeight / 16 + 1;
        this.pixelWidth = this.mapWidth << 4;
        this.pixelHeight = this.mapHeight << 4;
        this.tileMap = map;
    }

    /**
     * Region 0 draws the full view, 1 the left column, 2 the right column, 3 the top row and 4 the
     * bottom row. Any other value leaves every bound at 0 and draws nothing.
     */
    final void drawTiles(int region, Graphics g) {
        int colsPerRow = this.tileImage.getWidth() / 16;

        int startCol = 0;
        int startRow = 0;
        int endCol = 0;
        int endRow = 0;
        switch(region) {
            case 0:
                endCol = this.tilesAcross;
                endRow = this.tilesDown;
                break;
            case 1:
                endCol = 1;
                endRow = this.tilesDown;
                break;
            case 2:
                startCol = this.tilesAcross - 1;
                endCol = this.tilesAcross;
                endRow = this.tilesDown;
                break;
            case 3:
                endCol = this.tilesAcross;
                endRow = 1;
                break;
            case 4:
                startRow = this.tilesDown - 1;
                endCol = this.tilesAcross;
                endRow = this.tilesDown;
        }

        for(int y = startRow; y < endRow; ++y) {
            int srcRow;
            // Drawing stops at the map's right and bottom edges, so a view larger than the rest of
            // the map leaves those cells undrawn.
            for(int x = startCol; x < endCol && y + this.offsetY < this.tileMap.length && x + this.offsetX < this.tileMap[0].length; ++x) {
                // Map values start at 1, and an empty value of 0 becomes -1, which is clamped to
                // tile 0 and draws the first tileset tile.
                int tileId = this.tileMap[y + this.offsetY][x + this.offsetX] - 1;
                int tileIndex = tileId < 0 ? 0 : tileId;
                int srcCol;
                // Every branch works out row = index / columns and column = index % columns. With
                // 8 columns, index 10 gives row 1 and column 2, so the tile is cut at (32, 16).
                if (tileIndex % colsPerRow == 0 || tileIndex == 0) {
                    srcRow = tileIndex / colsPerRow;
                    srcCol = 0;
                } else if (tileIndex < colsPerRow) {
                    srcRow = 0;
                    srcCol = tileIndex;
                } else {
                    srcRow = tileIndex / colsPerRow;
                    srcCol = tileIndex % colsPerRow;
                }

                g.drawRegion(this.tileImage, srcCol << 4, srcRow << 4, 16, 16, 0, x << 4, y << 4, 0);
            }
        }

    }

    /**
     * This test is strict, so rectangles that only share an edge do not count. (0, 0, 16, 16) and
     * (16, 0, 16, 16) return false.
     */
    static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (x1 + w1 > x2 && x1 < x2 + w2 && y1 < y2 + h2 && y1 + h1 > y2) {
            return true;
        }
        return false;
    }

    /**
     * This test is inclusive, so the same pair, (0, 0, 16, 16) and (16, 0, 16, 16), returns true
     * because their edges meet.
     */
    static boolean touches(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if ((x1 <= x2 && x1 + w1 >= x2 || x1 >= x2 && x1 <= x2 + w2) && (y1 <= y2 && y1 + h1 >= y2 || y1 >= y2 && y1 <= y2 + h2)) {
            return true;
        }
        return false;
    }
}
