/*
 * Animates a character from one sprite sheet whose frames sit side by side in a single row, each
 * frameWidth pixels wide. A frame sequence is a byte array of frame numbers, with frameIndex
 * stepping through it, and draw turns the current number into a source region. updateState runs a
 * random wander: the sprite stands, walks left or walks right, and swaps sequences through
 * setFrames. Position is kept in world pixels and shifted by the camera only when drawing.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class AnimatedSprite
 {
 final void setFrames(byte[] bytes)
  {
   frames = bytes;
   // Resetting the index keeps it inside the new sequence; otherwise moving from a 12-entry walk
   // to a 1-entry stand would index past the end in draw.
   frameIndex = 0;
  }

 final byte[] getFrames()
  {
   return frames;
  }

 final void advanceFrame()
  {
   // Wraps to the start, e.g. with a 12-entry sequence index 11 becomes 12, which is past the last
   // index 11, so it returns to 0.
   frameIndex++; if (frameIndex > frames.length - 1) frameIndex = 0;
  }

 // only the horizontal step is applied; the vertical position is left as it is
 final void move(int dx, int dy)
  { posX = posX + dx;
  }

 /**
  * Only mode 1 has behaviour. The random rolls happen only when frameIndex is 0, so a walk is
  * reconsidered once per pass of its sequence.
  */
 final void updateState(int a, int b, int maxX)
  { switch (mode)
     { case 1: if (state == -1) state = (byte) Math.abs(random.nextInt() % 3);
               if (state == 0) { setFrames(standLeft); state = 10; return; }
	       if (state == 1) { setFrames(walkLeft); state = 11; return; }
	       if (state == 2) { setFrames(walkRight); state = 12; return; }
               // standLeft has one entry, so frameIndex is always 0 and every call rolls; only a
               // roll of 0 out of 0 to 9 returns to -1, a 1 in 10 chance.
               if (state == 10) { if (frameIndex == 0) { roll = (byte) Math.abs(random.nextInt() % 10); if (roll < 1) state = -1; return; } }
               // Walks left one pixel per call until posX reaches 0, then sets state 2 so the next
               // call loads walkRight. At the start of each pass, a roll of 0 to 2 (3 in 10)
               // switches to standing.
               if (state == 11) { if (posX > 0) move(-1,0); else state = 2; if (frameIndex == 0) { roll = (byte) Math.abs(random.nextInt() % 10); if (roll < 3) state = 0; return; } }
	       // Runs right until posX reaches maxX, then switches back to running left.
	       if (state == 12) { if (posX < maxX) move(1,0); else state = 1; if (frameIndex == 0) { roll = (byte) Math.abs(random.nextInt() % 10); if (roll < 3) state = 0; return; } }
	       break;
     }
  }

 final void draw(Graphics gfx, int cameraX, int cameraY)
  { if (flipped)
      {
       // flipped overrides visible and the sequence, always drawing column 0 mirrored.
       gfx.drawRegion(image, 0, 0, frameWidth, frameHeight, Sprite.TRANS_MIRROR, posX - cameraX, posY - cameraY, 0); return;
      }

    if (visible)
     {
      // The source x is the frame number times frameWidth, e.g. frame 4 with width 16 starts at x
      // 64. The screen position is the world position minus the camera.
      if (frames[frameIndex] == 0) { gfx.drawRegion(image, 0, 0, frameWidth, frameHeight, Sprite.TRANS_NONE,   posX - cameraX, posY - cameraY, 0); }
      if (frames[frameIndex] == 1) { gfx.drawRegion(image, frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_NONE,   posX - cameraX, posY - cameraY, 0); }
      if (frames[frameIndex] == 2) { gfx.drawRegion(image, 2 * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_NONE,   posX - cameraX, posY - cameraY, 0); }
      if (frames[frameIndex] == 3) { gfx.drawRegion(image, 3 * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_NONE,   posX - cameraX, posY - cameraY, 0); }
      if (frames[frameIndex] == 4) { gfx.drawRegion(image, 4 * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_NONE,   posX - cameraX, posY - cameraY, 0); }
      if (frames[frameIndex] == 5) { gfx.drawRegion(image, 5 * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_NONE,   posX - cameraX, posY - cameraY, 0); }
      if (frames[frameIndex] == 6) { gfx.drawRegion(image, 6 * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_NONE,   posX - cameraX, posY - cameraY, 0); }
      if (frames[frameIndex] == 7) { gfx.drawRegion(image, 7 * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_NONE,   posX - cameraX, posY - cameraY, 0); }
      if (frames[frameIndex] == 8) { gfx.drawRegion(image, 8 * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_NONE,   posX - cameraX, posY - cameraY, 0); }
      // Numbers 9 to 11 reuse columns 3 to 5 mirrored, so right-facing frames come from the
      // left-facing art.
      if (frames[frameIndex] == 9) { gfx.drawRegion(image, 3 * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_MIRROR, posX - cameraX, posY - cameraY, 0); }
      if (frames[frameIndex] == 10) { gfx.drawRegion(image, 4 * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_MIRROR,   posX - cameraX, posY - cameraY, 0); }
      if (frames[frameIndex] == 11) { gfx.drawRegion(image, 5 * frameWidth, 0, frameWidth, frameHeight, Sprite.TRANS_MIRROR,   posX - cameraX, posY - cameraY, 0); }
     }
  }

byte[] standDown           = new byte [1];
String path;
String name;
int frameWidth;
int frameHeight;
int posX;
int posY;
                             byte[] walkDown     = new byte [] { 1, 1, 1, 0, 0, 0, 2, 2, 2, 0, 0, 0 };
                             byte[] standLeft    = new byte [] { 3 };
                             byte[] walkLeft     = new byte [] { 4, 4, 4, 3, 3, 3, 5, 5, 5, 3, 3, 3 };
                             byte[] standRight   = new byte [] { 9 };
                             byte[] walkRight    = new byte [] { 10, 10, 10, 9, 9, 9, 11, 11, 11, 9, 9, 9 };
                             byte[] standUp      = new byte [] { 6 };
                             byte[] walkUp       = new byte [] { 7, 7, 7, 6, 6, 6, 8, 8, 8, 6, 6, 6 };
                     private byte[] smallFrames  = new byte [1];
Image image;
private Random random;
/**
 * Starts at -1 so the first updateState picks a behaviour.
 */
byte state             = -1;
private byte roll;
byte dir               = 0;
byte motion            = 0;
byte speed;
boolean looping        = false;
int offsetX;
int offsetY;
int offsetZ;
int spare;
boolean paused         = false;
boolean flipped;
boolean visible        = true;
boolean selected       = false;
private int mode       = 1;
private byte[] frames  = new byte [20];
private int frameIndex;

 public AnimatedSprite(GameState cvs, String p, String n, int w, int h, Random r, int x, int y, boolean s, short z)
  {
   path      = p;

         try
          { image = Image.createImage(path); }
         catch (IOException ioe) { }

   name      = n;
   frameWidth  = w;
   frameHeight = h;
   random    = r;
   posX      = x;
   posY      = y;
   selected  = s;
   setFrames(standRight);
   // Sheets narrower than 75 pixels use smallFrames, a one-entry sequence of frame 0.
   if (image.getWidth() < 75) setFrames(smallFrames);

   // Any value other than 0 or 1 keeps the default, visible.
   if (z == 0) { visible = false; }
   if (z == 1) { visible = true; }
  }

 /**
  * Takes an image that is already loaded; path is left unset.
  */
 public AnimatedSprite(GameState cvs, Image img, String n, int w, int h, Random r, int x, int y, boolean s, short z)
  {
   image     = img;
   name      = n;
   frameWidth  = w;
   frameHeight = h;
   random    = r;
   posX      = x;
   posY      = y;
   selected  = s;
   setFrames(standRight);
   if (image.getWidth() < 75) setFrames(smallFrames);

   if      (z == 0) { visible = false; }
   else if (z == 1) { visible = true; }
  }
}
