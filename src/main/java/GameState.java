/**
 * The hero. The field names are the engine's own: coins is the life, health the attack, energy
 * the defence, kills the gold, experience the spirit and stage the holy power; slot and lives
 * are the column and row on the floor. gameOver, victory, paused and soundOn tell that the hero
 * holds the monster book, the wings, the magic map and the demon eye, and active that the hero
 * is poisoned.
 */
public final class GameState {
    public SpriteSheet map;
    public Item[] items;
    public boolean[] unlocked;
    public int coins;
    public int health;
    public int energy;
    public int kills;
    public int experience;
    public int stage;
    public byte slot;
    public byte lives;
    public byte dirX;
    public byte dirY;
    public byte mode;
    public byte phase;
    public boolean gameOver;
    public boolean victory;
    public boolean paused;
    public boolean soundOn;
    public boolean active;

    public GameState() {
        this.items = new Item[] {
            new Item("\u94c1\u94a5\u5319", 10), new Item("\u94f6\u94a5\u5319", 30), new Item("\u91d1\u94a5\u5319", 60),
            new Item("\u751f\u547d\u836f", 20), new Item("\u529b\u91cf\u836f", 40), new Item("\u5b88\u62a4\u836f", 40),
            new Item("\u89e3\u6bd2\u836f", 15), new Item("\u743c\u6d46\u6db2", 150), new Item("\u6280\u80fd\u836f", 50),
            new Item("\u51c0\u5316\u836f", 50), new Item("\u6076\u9b54\u5951", 80), new Item("\u795e\u4e4b\u7fbd", 30)
        };
        this.unlocked = new boolean[8];
    }

    /**
     * A new game: skills 0, 1 and 7 are known from the start, so the skill list is never empty.
     */
    public final void reset() {
        this.coins = 1000;
        this.health = 12;
        this.energy = 12;
        this.kills = 0;
        this.experience = 0;
        this.stage = 1;
        this.slot = 0;
        this.lives = 0;
        this.dirX = 0;
        this.dirY = 0;
        this.mode = 0;
        this.phase = 0;
        this.gameOver = false;
        this.victory = false;
        this.paused = false;
        this.soundOn = false;
        this.active = false;
        for (int i = 0; i < this.items.length; i++) {
            this.items[i].count = 0;
        }
        for (int i = 0; i < this.unlocked.length; i++) {
            this.unlocked[i] = i == 0 || i == 1 || i == 7;
        }
    }

    public final void addCoins(int n) {
        this.coins += n;
    }

    public final void addHealth(int n) {
        this.health += n;
    }

    public final void addEnergy(int n) {
        this.energy += n;
    }

    public final void advanceStage() {
        this.stage++;
    }

    public final void incrementItem(int i) {
        this.items[i].count++;
    }

    public final void decrementItem(int i) {
        this.items[i].count--;
    }

    /**
     * Moves one cell: 1 up, 2 right, 3 down, 4 left.
     */
    public final void adjustPosition(int dir) {
        switch (dir) {
            case 1: {
                this.lives--;
                break;
            }
            case 2: {
                this.slot++;
                break;
            }
            case 3: {
                this.lives++;
                break;
            }
            case 4: {
                this.slot--;
                break;
            }
        }
    }

    /**
     * Sprite pairs 0 to 3 are the walking frames for directions 1 to 4, pairs 4 to 7 the battle
     * poses.
     */
    public final void selectBranch(int dir) {
        this.map.setPair(dir - 1);
    }

    public final void useRouteOne() {
        this.phase = 1;
        this.map.setPair(4);
    }

    public final void useRouteTwo() {
        this.phase = 2;
        this.map.setPair(5);
    }

    public final void useRouteThree() {
        this.phase = 3;
        this.map.setPair(6);
    }

    public final void useRouteFour() {
        this.phase = 4;
        this.map.setPair(7);
    }
}
