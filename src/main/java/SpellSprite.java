import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A battle sprite built by SpellEffects.buildSprite: one image per module, frames that place
 * modules as {module, x, y, transform} and actions that step through frames as
 * {frame, ticks, dx, dy}.
 */
public final class SpellSprite {
    private GameState game;
    Image[] images;
    short[][][] frames;
    byte[][][] actions;
    int action;
    private int step;
    private int ticks;
    /**
     * Set when the action has shown its last step and starts over; setAction clears it.
     */
    boolean ended;

    public SpellSprite(GameState game, Image[] images, short[][][] frames, byte[][][] actions) {
        this.game = game;
        this.images = images;
        this.frames = frames;
        this.actions = actions;
    }

    final void setAction(int action) {
        this.action = action;
        this.step = 0;
        this.ticks = 0;
        this.ended = false;
    }

    /**
     * Draws the current step's frame at (x + dx, y + dy) and counts its ticks. Mirrored, every
     * module is flipped about x, and so is dx.
     */
    final void draw(Graphics g, int x, int y, boolean mirrored) {
        // Each step is {frame, ticks, dx, dy}, as listed on the class.
        byte[] current = this.actions[this.action][this.step];
        short[][] frame = this.frames[current[0]];
        for (int i = 0; i < frame.length; ++i) {
            Image image = this.images[frame[i][0]];
            // A module without an image is left out, but the step still counts its ticks.
            if (image == null) {
                continue;
            }
            int transform = frame[i][3];
            int drawX = x + current[2] + frame[i][1];
            int drawY = y + current[3] + frame[i][2];
            if (mirrored) {
                // Mirroring combines the module's own transform with transform 2. The module's
                // rectangle is mapped the same way, so its offset flips along with its pixels.
                transform = SpriteTransform.lookupTransform(new byte[] { (byte) transform, 2 });
                int[] rect = this.game.effects.computeRect(transform, frame[i][1], frame[i][2], image.getWidth(), image.getHeight());
                int[] point = SpriteTransform.transformPoint(2, rect[0], rect[1], rect[2], rect[3]);
                // dx is subtracted here rather than added, so the action also moves the other way.
                drawX = x - current[2] + point[0];
                drawY = y + current[3] + point[1];
            }
            // Anchor 20 is TOP | LEFT, so (drawX, drawY) is the module's top-left corner.
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform, drawX, drawY, 20);
        }
        // A step lasts current[1] draws. A value of 0 or 1 still shows it for one draw.
        if (++this.ticks >= current[1]) {
            this.ticks = 0;
            // After the last step the action wraps to step 0. ended stays set until the next
            // setAction.
            if (++this.step >= this.actions[this.action].length) {
                this.step = 0;
                this.ended = true;
            }
        }
    }
}
