/*
 * Holds one party member's stats, skill tables, walk-animation frame lists and sprite drawing.
 * baseStats keeps the unmodified values and stats is rebuilt from it by recalcStats, which adds
 * the four rows of modifiers, so any change to baseStats or modifiers needs a recalcStats before
 * stats reflects it; takeDamage and heal instead change both arrays together. applyBuff and
 * updateBuff form a timed bonus counted down per updateBuff call. render loads a per-character
 * sprite sheet on first use and draws the frame the animator reports, and collidesWith tests a
 * small box placed relative to the animator's position.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCharacter {
    /**
     * Supplies the position read by render and collidesWith, the isActive check that gates
     * drawing, and point.getFrame(), which picks the sprite column.
     */
    Mover animator;
    /**
     * Stays null until the first render while the animator is active; it is loaded once per
     * instance and then reused.
     */
    Image sceneImage;
    int index;
    /**
     * Remaining updateBuff calls before the bonus is removed; 0 means no bonus is applied.
     */
    byte buffTimer;
    /**
     * While true, takeDamage changes nothing and updateBuff does not count the timer down.
     */
    boolean invincible;
    boolean advanced;
    boolean attacking;
    boolean blocking;
    boolean paused;
    byte skillCostA;
    byte skillCostB;
    byte skillCostC;
    byte skillCostD;
    byte skillCostE;
    byte skillCostF;
    byte skillCostG;
    byte skillCostH;
    byte skillRangeA;
    byte skillRangeB;
    byte skillRangeC;
    byte skillTypeA;
    byte skillTypeB;
    byte skillTypeC;
    byte skillTypeD;
    byte skillTypeE;
    String name;
    boolean autoPlay;
    byte difficulty;
    Image portrait;
    byte maxAp;
    byte ap;
    int offsetX;
    int offsetY;
    int hitCount;
    int characterId;
    int frameWidth;
    int frameHeight;
    /**
     * Each frame list holds frame numbers 0-11 that render maps to sprite columns; the stand lists
     * hold one frame and the walk lists hold twelve.
     */
    byte[] standDown;
    byte[] walkDown;
    byte[] standLeft;
    byte[] walkLeft;
    byte[] standRight;
    byte[] walkRight;
    byte[] standUp;
    byte[] walkUp;
    
    // 属性数值
    short[] baseStats;
    /**
     * Derived values, equal to baseStats plus the column sums of modifiers after each recalcStats.
     */
    short[] stats;
    boolean alive;
    boolean inParty;
    short[] skillPower;
    String[] skillNames;
    String[] skillDescs;
    byte phase;
    String[] itemNames;
    String[] itemDescs;
    /**
     * recalcStats adds all four rows into each slot, so a row left at zero has no effect.
     */
    short[][] modifiers; // 修改索引 x 属性索引
    
    /**
     * Scratch values overwritten on every collidesWith call; nothing else in this class reads
     * them.
     */
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    byte state;
    byte prevState;
    boolean ready;
    int expPoints;
    int nextExp;
    int cooldownA;
    int cooldownB;
    boolean moving;
    byte speed;
    
    final String getName() {
        // Decided by characterId alone, not by the name field; any id other than 0 or 1 gives the
        // third name.
        return this.characterId == 0 ? "米罗" : (this.characterId == 1 ? "赫丽" : "薇儿");
    }
    
    /**
     * Raises attack by 60, defense by 30 and slot 9 by 4 for three updateBuff calls. Calling it
     * again while active only restarts the timer, so updateBuff removes the one bonus there is.
     */
    final void applyBuff() {
        // Must be read before the timer is reset to 3; read afterwards it would always be true and
        // the bonus would never be added.
        boolean running = this.buffTimer > 0;
        this.buffTimer = 3;
        if (running) {
            return;
        }
        // Example: a base attack of 6 with zero modifiers gives stats[3] of 66 after the
        // recalcStats below.
        this.baseStats[9] += 4;
        this.baseStats[4] += 30;
        this.baseStats[3] += 60;
        this.recalcStats();
    }
    
    /**
     * Removes exactly the bonus applyBuff added, on the call that brings the timer from 1 to 0;
     * the image argument is not read here.
     */
    final void updateBuff(Image image) {
        if (this.buffTimer > 0 && !this.invincible) {
            this.buffTimer--;
            if (this.buffTimer == 0) {
                this.baseStats[9] -= 4;
                this.baseStats[4] -= 30;
                this.baseStats[3] -= 60;
                this.recalcStats();
            }
        }
        
        // Cleared on every call, whether or not a bonus is active.
        this.hitCount = 0;
    }
    
    final int getAttack() {
        return this.stats[3];
    }
    
    final int getDefense() {
        return this.stats[4];
    }
    
    /**
     * Subtracts from both arrays so stats stays current without a recalcStats; there is no lower
     * bound, so the value can go below zero.
     */
    final void takeDamage(int damage) {
        if (!this.invincible) {
            this.baseStats[5] -= damage;
            this.stats[5] -= damage;
        }
    }
    
    /**
     * Heals stats[5], capped at stats[6], and raises baseStats[5] by the same amount, so a later
     * recalcStats keeps the healing.
     */
    final void heal(int amount) {
        short before = this.stats[5];
        this.stats[5] += amount;
        // Caps at stats[6]; if stats[5] already exceeded stats[6], this lowers it and the step
        // below lowers baseStats[5] by the same amount.
        this.stats[5] = this.stats[5] > this.stats[6] ? this.stats[6] : this.stats[5];
        // Example: stats[5] 240, stats[6] 250, heal 30: 270 is capped to 250, so baseStats[5]
        // rises by 10, not 30.
        this.baseStats[5] += this.stats[5] - before;
    }
    
    /**
     * Also rewrites stats[5] from baseStats[5], which is why takeDamage and heal adjust baseStats
     * as well as stats.
     */
    final void recalcStats() {
        short[] modSum = new short[22];
        
        for (int i = 0; i < 22; ++i) {
            for (int j = 0; j < 4; ++j) {
                modSum[i] += this.modifiers[j][i];
            }
            
            // Example: baseStats[3] of 6 with modifier rows holding 10, 0, 5 and 0 in slot 3 gives
            // stats[3] of 21; the short cast wraps sums beyond the short range.
            this.stats[i] = (short)(this.baseStats[i] + modSum[i]);
        }
    }
    
    /**
     * Tests an 8 by 4 box at the animator position offset by 6 right and 38 down against the given
     * rectangle, counting touching edges as a hit.
     */
    final boolean collidesWith(int x, int y, int width, int height) {
        this.boxX = this.animator.getX() + 6;
        this.boxY = this.animator.getY() + 38;
        this.boxWidth = 8;
        this.boxHeight = 4;
        // Example: animator at (100, 50) gives a box spanning x 106-114 and y 88-92, so a
        // rectangle starting at x 114 that overlaps y 88-92 collides.
        return this.boxY + this.boxHeight >= y && this.boxY <= y + height && this.boxX + this.boxWidth >= x && this.boxX <= x + width;
    }
    
    final void render(Graphics graphics) {
        // While the animator is inactive, nothing is drawn and no image is loaded.
        if (this.animator.isActive()) {
            try {
                if (this.characterId == 0) {
                    if (this.sceneImage == null) {
                        this.sceneImage = Image.createImage("/scene_leonade.png");
                    }
                } else if (this.characterId == 1) {
                    if (this.sceneImage == null) {
                        this.sceneImage = Image.createImage("/scene_hanks.png");
                    }
                } else if (this.characterId == 2 && this.sceneImage == null) {
                    this.sceneImage = Image.createImage("/scene_tina.png");
                }
            } catch (IOException oio) {
                oio.printStackTrace();
            }
            
            // Frames 0-8 read column frame times frameWidth from the top row of the sheet; the
            // shifts multiply by 2, 4 and 8, so with frameWidth 20 frame 4 starts at x 80.
            if (this.animator.point.getFrame() == 0) {
                graphics.drawRegion(this.sceneImage, 0, 0, this.frameWidth, this.frameHeight, 0, this.animator.getX(), this.animator.getY(), 0);
            }
            
            if (this.animator.point.getFrame() == 1) {
                graphics.drawRegion(this.sceneImage, this.frameWidth, 0, this.frameWidth, this.frameHeight, 0, this.animator.getX(), this.animator.getY(), 0);
            }
            
            if (this.animator.point.getFrame() == 2) {
                graphics.drawRegion(this.sceneImage, this.frameWidth << 1, 0, this.frameWidth, this.frameHeight, 0, this.animator.getX(), this.animator.getY(), 0);
            }
            
            if (this.animator.point.getFrame() == 3) {
                graphics.drawRegion(this.sceneImage, this.frameWidth * 3, 0, this.frameWidth, this.frameHeight, 0, this.animator.getX(), this.animator.getY(), 0);
            }
            
            if (this.animator.point.getFrame() == 4) {
                graphics.drawRegion(this.sceneImage, this.frameWidth << 2, 0, this.frameWidth, this.frameHeight, 0, this.animator.getX(), this.animator.getY(), 0);
            }
            
            if (this.animator.point.getFrame() == 5) {
                graphics.drawRegion(this.sceneImage, this.frameWidth * 5, 0, this.frameWidth, this.frameHeight, 0, this.animator.getX(), this.animator.getY(), 0);
            }
            
            if (this.animator.point.getFrame() == 6) {
                graphics.drawRegion(this.sceneImage, this.frameWidth * 6, 0, this.frameWidth, this.frameHeight, 0, this.animator.getX(), this.animator.getY(), 0);
            }
            
            if (this.animator.point.getFrame() == 7) {
                graphics.drawRegion(this.sceneImage, this.frameWidth * 7, 0, this.frameWidth, this.frameHeight, 0, this.animator.getX(), this.animator.getY(), 0);
            }
            
            if (this.animator.point.getFrame() == 8) {
                graphics.drawRegion(this.sceneImage, this.frameWidth << 3, 0, this.frameWidth, this.frameHeight, 0, this.animator.getX(), this.animator.getY(), 0);
            }
            
            // 帧 9-11 为帧 3-5 的水平镜像
            if (this.animator.point.getFrame() == 9) {
                // Transform value 2 is Sprite.TRANS_MIRROR in MIDP, and anchor 0 is treated as
                // top-left, so the sprite is drawn at the animator position.
                graphics.drawRegion(this.sceneImage, this.frameWidth * 3, 0, this.frameWidth, this.frameHeight, 2, this.animator.getX(), this.animator.getY(), 0);
            }
            
            if (this.animator.point.getFrame() == 10) {
                graphics.drawRegion(this.sceneImage, this.frameWidth << 2, 0, this.frameWidth, this.frameHeight, 2, this.animator.getX(), this.animator.getY(), 0);
            }
            
            if (this.animator.point.getFrame() == 11) {
                graphics.drawRegion(this.sceneImage, this.frameWidth * 5, 0, this.frameWidth, this.frameHeight, 2, this.animator.getX(), this.animator.getY(), 0);
            }
        }
        
    }
    
    /**
     * The field defaults set first are replaced below wherever characterId 1 or 2 needs other
     * values. canMove sets both alive and autoPlay; the name parameter overrides the default
     * name.
     */
    public GameCharacter(String name, int charId, int frameWidth, int frameHeight, byte startIndex, boolean canMove, byte difficulty) {
        // One element left at 0, so standing facing down shows frame 0.
        this.standDown = new byte[1];
        this.skillTypeA = 0;
        this.skillTypeB = 1;
        this.skillTypeC = 2;
        this.skillTypeD = 3;
        this.skillTypeE = 4;
        this.buffTimer = 0;
        this.skillCostA = 3;
        this.skillCostB = 0;
        this.skillCostC = 1;
        this.skillCostD = 12;
        this.skillCostE = 11;
        this.skillCostF = 10;
        this.skillCostG = 9;
        this.skillCostH = 8;
        this.skillRangeA = 2;
        this.skillRangeB = 3;
        this.skillRangeC = 4;
        this.name = "主角";
        this.autoPlay = false;
        this.maxAp = 5;
        this.ap = 5;
        this.offsetX = -18;
        this.offsetY = -4;
        this.characterId = 0;
        // Each walk list shows a step frame three times, the standing frame three times, the other
        // step three times, then standing again.
        this.walkDown = new byte[]{1, 1, 1, 0, 0, 0, 2, 2, 2, 0, 0, 0};
        this.standLeft = new byte[]{3};
        this.walkLeft = new byte[]{4, 4, 4, 3, 3, 3, 5, 5, 5, 3, 3, 3};
        this.standRight = new byte[]{9};
        this.walkRight = new byte[]{10, 10, 10, 9, 9, 9, 11, 11, 11, 9, 9, 9};
        this.standUp = new byte[]{6};
        this.walkUp = new byte[]{7, 7, 7, 6, 6, 6, 8, 8, 8, 6, 6, 6};
        // Sized to match the 22 slots and 4 rows that recalcStats loops over.
        this.baseStats = new short[22];
        this.stats = new short[22];
        this.skillPower = new short[10];
        this.skillNames = new String[10];
        this.skillDescs = new String[10];
        this.itemNames = new String[4];
        this.itemDescs = new String[4];
        this.modifiers = new short[4][22];
        this.state = 0;
        this.prevState = 0;
        this.ready = false;
        this.moving = false;
        this.name = name;
        this.characterId = charId;
        // An id other than 0, 1 or 2 leaves baseStats all zero and no skills set.
        switch(this.characterId) {
        case 0:
            this.baseStats[5] = 250;
            this.baseStats[6] = 250;
            this.baseStats[7] = 1;
            this.baseStats[8] = 1;
            this.baseStats[15] = 0;
            this.baseStats[16] = 5;
            this.baseStats[14] = 1;
            this.baseStats[0] = 2;
            this.baseStats[1] = 0;
            this.baseStats[2] = 0;
            this.baseStats[3] = 6;
            this.baseStats[4] = 0;
            this.baseStats[9] = 4;
            this.baseStats[10] = 1;
            break;
        case 1:
            this.baseStats[5] = 130;
            this.baseStats[6] = 130;
            this.baseStats[7] = 1;
            this.baseStats[8] = 1;
            this.baseStats[15] = 0;
            this.baseStats[16] = 10;
            this.baseStats[14] = 1;
            this.baseStats[0] = 3;
            this.baseStats[1] = 0;
            this.baseStats[2] = 0;
            this.baseStats[3] = 4;
            this.baseStats[4] = 0;
            this.baseStats[9] = 3;
            this.baseStats[10] = 1;
            break;
        case 2:
            this.baseStats[5] = 150;
            this.baseStats[6] = 150;
            this.baseStats[7] = 1;
            this.baseStats[8] = 1;
            this.baseStats[15] = 0;
            this.baseStats[16] = 10;
            this.baseStats[14] = 1;
            this.baseStats[0] = 1;
            this.baseStats[1] = 0;
            this.baseStats[2] = 0;
            this.baseStats[3] = 4;
            this.baseStats[4] = 0;
            this.baseStats[9] = 4;
            this.baseStats[10] = 1;
        }
        
        switch(this.characterId) {
        case 0:
            this.skillNames[0] = "追星赶月";
            this.skillPower[0] = 1;
            this.skillNames[1] = "云起龙骧";
            this.skillPower[1] = 1;
            this.skillNames[2] = "夺命追魂剑";
            this.skillPower[2] = 2;
            this.skillNames[3] = "火雨流星剑";
            this.skillPower[3] = 3;
            this.skillNames[4] = "召唤战神";
            this.skillPower[4] = 3;
            this.skillNames[5] = "战神斗气";
            this.skillPower[5] = 3;
            // The descriptions copy skillPower as text at construction, so a later change to
            // skillPower does not update them.
            this.skillDescs[0] = "打击单体敌人，耗AP" + this.skillPower[0] + "点";
            this.skillDescs[1] = "打击单体敌人，耗AP" + this.skillPower[1] + "点";
            this.skillDescs[2] = "打击全体敌人，耗AP" + this.skillPower[2] + "点";
            this.skillDescs[3] = "打击全体敌人，耗AP" + this.skillPower[3] + "点";
            this.skillDescs[4] = "打击全体敌人，耗AP" + this.skillPower[4] + "点";
            this.skillDescs[5] = "加强角色能力，耗AP" + this.skillPower[5] + "点";
            break;
        case 1:
            this.skillNames[0] = "寒冰剑";
            this.skillPower[0] = 2;
            this.skillNames[1] = "流云追月";
            this.skillPower[1] = 2;
            this.skillNames[2] = "见月流芳";
            this.skillPower[2] = 2;
            this.skillNames[3] = "拨雨撩云";
            this.skillPower[3] = 3;
            this.skillNames[4] = "引虹天外";
            this.skillPower[4] = 5;
            this.skillDescs[0] = "打击单体敌人，耗AP" + this.skillPower[0] + "点";
            this.skillDescs[1] = "打击全体敌人，耗AP" + this.skillPower[1] + "点";
            this.skillDescs[2] = "打击全体敌人，耗AP" + this.skillPower[2] + "点";
            this.skillDescs[3] = "打击全体敌人，耗AP" + this.skillPower[3] + "点";
            this.skillDescs[4] = "打击全体敌人，耗AP" + this.skillPower[4] + "点";
            break;
        case 2:
            this.skillNames[0] = "秋蝉引露";
            this.skillPower[0] = 1;
            this.skillNames[1] = "梦花照影";
            this.skillPower[1] = 2;
            this.skillNames[2] = "玫瑰诱惑";
            this.skillPower[2] = 2;
            this.skillNames[3] = "海纳百川";
            this.skillPower[3] = 2;
            this.skillNames[4] = "彩凤展翼";
            this.skillPower[4] = 3;
            this.skillDescs[0] = "治疗己方单体，耗AP" + this.skillPower[0] + "点";
            this.skillDescs[1] = "打击单体敌人，耗AP" + this.skillPower[1] + "点";
            this.skillDescs[2] = "打击单体敌人，耗AP" + this.skillPower[2] + "点";
            this.skillDescs[3] = "打击单体敌人，耗AP" + this.skillPower[3] + "点";
            this.skillDescs[4] = "群体单位复活，耗AP" + this.skillPower[4] + "点";
        }
        
        // Id 0 keeps the cost and range defaults assigned above.
        switch(this.characterId) {
        case 1:
            this.skillCostB = 1;
            this.skillCostC = 6;
            this.skillCostD = 0;
            this.skillCostE = 7;
            this.skillCostF = 2;
            this.skillCostG = 4;
            this.skillCostH = 5;
            this.skillRangeA = 6;
            this.skillRangeB = 6;
            this.skillRangeC = 6;
            this.skillCostA = 0;
            break;
        case 2:
            this.skillCostD = 0;
            this.skillCostB = 1;
            this.skillCostC = 2;
            this.skillCostF = 3;
            this.skillCostE = 4;
            this.skillCostH = 9;
            this.skillRangeA = 2;
            this.skillRangeB = 2;
            this.skillRangeC = 2;
            this.skillCostA = 0;
        }
        
        // Must run after baseStats is filled; with modifiers still all zero, stats becomes an
        // exact copy of baseStats.
        this.recalcStats();
        this.animator = new Mover(20);
        // alive stays false when canMove is false, while autoPlay below takes canMove either way.
        if (canMove) {
            this.alive = true;
        }
        
        // Used by render as the size of the region cut from the sprite sheet and as the column
        // stride.
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        this.phase = 2;
        this.autoPlay = canMove;
        this.difficulty = difficulty;
    }
}
