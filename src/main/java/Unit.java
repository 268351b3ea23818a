/**
 * Combat unit stats; the field defaults apply until setup is called.
 */
public final class Unit {
    boolean active;
    boolean visible;
    boolean invulnerable;
    int slot;
    int baseX = -16;
    int baseY = -5;
    short speed = 5;
    public int score;
    short health = 220;
    short width = 8;
    short range = 100;
    short offset = 0;
    short rank;
    String name;
    boolean alive = true;

    final void setup(String name, short speed, short health, short width, short range, short offset, short rank) {
        this.name = name;
        this.speed = speed;
        this.health = health;
        this.width = width;
        this.range = range;
        this.offset = offset;
        this.rank = rank;
    }

    final int getWidth() {
        return this.width;
    }

    final int getOffset() {
        return this.offset;
    }

    /**
     * While invulnerable, damage is ignored. Health is a short, so very large damage wraps around
     * instead of going more negative.
     */
    final void damage(int amount) {
        if (!this.invulnerable) {
            this.health = (short)(this.health - amount);
        }
    }
}
