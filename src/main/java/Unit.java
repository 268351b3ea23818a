/**
 * Holds one combatant's stats, starting from default values. setup overwrites the name, five stats
 * and the id. damage subtracts the amount from health only when invulnerable is false, with no
 * lower limit, so health can go below zero, and the short cast wraps for very large results.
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
    short attack = 8;
    short reward = 100;
    short defense = 0;
    short id;
    String name;
    boolean alive = true;

    final void setup(String name, short speed, short health, short attack, short reward, short defense, short id) {
        this.name = name;
        this.speed = speed;
        this.health = health;
        this.attack = attack;
        this.reward = reward;
        this.defense = defense;
        this.id = id;
    }

    final int getAttack() {
        return this.attack;
    }

    final int getDefense() {
        return this.defense;
    }

    final void damage(int amount) {
        if (!this.invulnerable) {
            this.health = (short)(this.health - amount);
        }
    }
}
