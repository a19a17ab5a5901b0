/**
 * The hero: life, attack, defense, gold, spirit and holy power, the column and row on the floor,
 * the sword and shield held, the item buff in force, the monster book, wings, magic map and demon
 * eye found, and whether the hero is poisoned.
 */
public final class GameState {
    /**
     * Frame pairs on this sheet are chosen through face and the useRoute methods.
     */
    public SpriteSheet sprite;
    public Item[] items;
    public boolean[] unlocked;
    public int life;
    public int attack;
    public int defense;
    public int gold;
    public int spirit;
    public int holyPower;
    /**
     * Column and row are bytes, and the floor grid is 11 by 11, so both stay in range.
     */
    public byte col;
    public byte row;
    public byte sword;
    public byte shield;
    public byte buff;
    public byte phase;
    public boolean hasMonsterBook;
    public boolean hasWings;
    public boolean hasMagicMap;
    public boolean hasDemonEye;
    public boolean poisoned;

    public GameState() {
        // The order of this array fixes each item's index: the tests use 0 for a key, 4 for an
        // attack potion, 6 to cure poison and 9 to take skills away.
        this.items = new Item[] {
            new Item("\u94c1\u94a5\u5319", 10), new Item("\u94f6\u94a5\u5319", 30), new Item("\u91d1\u94a5\u5319", 60),
            new Item("\u751f\u547d\u836f", 20), new Item("\u529b\u91cf\u836f", 40), new Item("\u5b88\u62a4\u836f", 40),
            new Item("\u89e3\u6bd2\u836f", 15), new Item("\u743c\u6d46\u6db2", 150), new Item("\u6280\u80fd\u836f", 50),
            new Item("\u51c0\u5316\u836f", 50), new Item("\u6076\u9b54\u5951", 80), new Item("\u795e\u4e4b\u7fbd", 30)
        };
        // There are eight skills, indexes 0 to 7, and reset unlocks three of them.
        this.unlocked = new boolean[8];
    }

    /**
     * A new game: skills 0, 1 and 7 are known from the start, so the skill list is never empty.
     */
    public final void reset() {
        // The tests expect a new or restarted game to begin with 1000 life and attack and defense
        // of 12.
        this.life = 1000;
        this.attack = 12;
        this.defense = 12;
        this.gold = 0;
        this.spirit = 0;
        this.holyPower = 1;
        this.col = 0;
        this.row = 0;
        this.sword = 0;
        this.shield = 0;
        this.buff = 0;
        this.phase = 0;
        this.hasMonsterBook = false;
        this.hasWings = false;
        this.hasMagicMap = false;
        this.hasDemonEye = false;
        this.poisoned = false;
        // Only the counts are cleared; the Item objects and their prices stay as the constructor
        // made them.
        for (int i = 0; i < this.items.length; i++) {
            this.items[i].count = 0;
        }
        for (int i = 0; i < this.unlocked.length; i++) {
            this.unlocked[i] = i == 0 || i == 1 || i == 7;
        }
    }

    public final void addLife(int n) {
        this.life += n;
    }

    public final void addAttack(int n) {
        this.attack += n;
    }

    public final void addDefense(int n) {
        this.defense += n;
    }

    public final void raiseHolyPower() {
        this.holyPower++;
    }

    public final void incrementItem(int i) {
        this.items[i].count++;
    }

    public final void decrementItem(int i) {
        // There is no check for zero here, so the caller must know the hero holds at least one.
        this.items[i].count--;
    }

    /**
     * Moves one cell: 1 up, 2 right, 3 down, 4 left.
     */
    public final void adjustPosition(int dir) {
        // No bounds check is made, so the caller must only move onto a cell of the floor. Any dir
        // outside 1 to 4 leaves the position unchanged.
        switch (dir) {
            case 1: {
                this.row--;
                break;
            }
            case 2: {
                this.col++;
                break;
            }
            case 3: {
                this.row++;
                break;
            }
            case 4: {
                this.col--;
                break;
            }
        }
    }

    /**
     * Sprite pairs 0 to 3 are the walking frames for directions 1 to 4, pairs 4 to 7 the battle
     * poses.
     */
    public final void face(int dir) {
        // dir must be 1 to 4 so that the pair is 0 to 3. A dir of 0 would select pair -1.
        this.sprite.setPair(dir - 1);
    }

    /**
     * Phases 1 to 4 go with battle pairs 4 to 7; reset puts the phase back to 0.
     */
    public final void useRouteOne() {
        this.phase = 1;
        this.sprite.setPair(4);
    }

    public final void useRouteTwo() {
        this.phase = 2;
        this.sprite.setPair(5);
    }

    public final void useRouteThree() {
        this.phase = 3;
        this.sprite.setPair(6);
    }

    public final void useRouteFour() {
        this.phase = 4;
        this.sprite.setPair(7);
    }
}
