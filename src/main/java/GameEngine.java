/*
 * Runs the game's rules over twenty TileMap grids, one GameState player and one MapRenderer. A
 * direction key goes through onDirectionKey to handleTile, which walks, pushes blocks, opens
 * doors, changes maps or springs traps, and otherwise hands off to interactAt for monsters and
 * pickups. A monster leads to startBattle, then repeated runBattleTurn calls, then endBattle and
 * afterVictory. The static state byte, written here through setState, picks the current screen,
 * while mapIndex, mapX, mapY and objIndex carry the current map, the target cell and the touched
 * entity between these steps. initLevel must run before resetGame, loadGame or any movement, since
 * those use the maps, renderer and player it creates; progress goes to the GameData record store
 * and the premium flag and coin bonus to payData.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.rms.RecordStore;

public final class GameEngine {
    /**
     * Supplies the shared image cache, resource image loading and the event, frame and text
     * counters that this class resets.
     */
    public GameScreen canvas;
    /**
     * Current screen mode. It starts at 16 and is replaced through setState, which first runs any
     * side effects for the new value.
     */
    public static byte state = 16;
    /**
     * Twenty maps indexed by mapIndex. Each keeps its grid edits for the session and is refilled
     * from map data only while its ready flag is true.
     */
    public TileMap[] maps;
    public boolean mapLoaded;
    /**
     * Draws the current map. redrawMap and setTile set its cells from the grid, except that tiles
     * 81 and 83 are drawn as wall and floor until the demon eye is found.
     */
    public MapRenderer tileView;
    public GameState player;
    /**
     * Index of the current map in maps. Stair tile 3 adds one to it and stair tile 4 subtracts
     * one.
     */
    public byte mapIndex;
    /**
     * Column and row of the cell the last key press targets. enterMap, loadMap and reloadMap also
     * use them as the player's arrival cell.
     */
    public byte mapX;
    public byte mapY;
    /**
     * Last direction pressed, 1 to 4 as in onDirectionKey. Leaving the item or status screen turns
     * 0 into 2.
     */
    public byte facing;
    /**
     * Index into the current map's entities of the monster or pickup last touched. Battle, reward
     * and pickup code all read the entity through it.
     */
    public byte objIndex;
    /**
     * Direction of the scroll in progress, or 0 when idle. animateMove clears it after four steps.
     */
    public static byte moveDir;
    /**
     * Steps of the current scroll taken so far, 0 to 3.
     */
    public byte moveCount;
    /**
     * Step added to mapIndex by the stair tiles: 1 for tile 3 and -1 for tile 4. enterMap also
     * sets it to 1.
     */
    public byte moveStep;
    /**
     * Animation frame count for each renderer image slot, handed to MapRenderer.setImages.
     */
    public byte[] frameCounts;
    /**
     * Counts the NPC slots that addNpcSlots adds, 25 per call.
     */
    public byte loadedCount;
    /**
     * True once an input sequence has been rolled in the current cycle, which keeps runBattleTurn
     * from rolling another.
     */
    public boolean sequenceRolled;
    /**
     * Player attack and monster defense taken at startBattle. resetBattleState writes both back
     * when each skill ends, which undoes skill changes to them.
     */
    public int savedAttack;
    public int savedMonsterDefense;
    /**
     * Six digits from 1 to 9 that the player must key in order during a battle. Setting
     * sequence[0] to 0 marks the sequence as cleared.
     */
    public byte[] sequence;
    /**
     * Position of the next digit to match in sequence.
     */
    public byte sequenceIndex;
    /**
     * Skill cast this time, drawn at random from skillIds. When it equals targetSkill and five or
     * more skills are unlocked, doubleBonus doubles its effect.
     */
    public byte chosenSkill;
    public byte targetSkill;
    /**
     * Number of unlocked skills, which is also the length of skillIds.
     */
    public byte skillCount;
    /**
     * Player turns left before the running skill ends. castSkill sets it, and runBattleTurn lowers
     * it only on the player's turn.
     */
    public byte skillCooldown;
    /**
     * Indices of the unlocked skills in ascending order, rebuilt by updateSkillList.
     */
    public byte[] skillIds;
    /**
     * True while the player is keying in the sequence. checkSequence turns it off and turns
     * skillReady on after the last digit.
     */
    public boolean sequenceActive;
    public boolean skillReady;
    /**
     * True from castSkill until the skill's cooldown reaches zero.
     */
    public boolean skillCasting;
    public boolean doubleBonus;
    /**
     * Set by skill 6. While it is true the monster deals no damage, and resetBattleState clears
     * it.
     */
    public boolean monsterParalysed;
    /**
     * Keeps skill 0 from lowering the monster's attack more than once per battle.
     */
    public boolean attackLowered;
    /**
     * Name shown after a pickup, set by applyTileEvent.
     */
    public String lastMessage;
    /**
     * Colour for the hero's attack. castSkill sets a fixed value for skills 0 to 2, and
     * resetBattleState puts it back to 0.
     */
    public static int heroAttackColor;
    /**
     * Turns left to finish keying the sequence. runBattleTurn sets it to 8 on a roll and clears
     * the sequence when it runs out.
     */
    public byte timer;
    /**
     * True when the player strikes next. runBattleTurn flips it at the end of every call.
     */
    public boolean playerTurn;
    private Random random;
    /**
     * Attack and defense without the current item buff. restoreStats puts them back when a won
     * battle ends.
     */
    public int baseAttack;
    public int baseDefense;
    /**
     * Item indices offered for sale, filled by the constructor.
     */
    public byte[] shopStock;
    /**
     * Effect of the monster being fought, 0 to 3. interactAt chooses it from the monster's type,
     * and buff 9, afterVictory and initLevel clear it.
     */
    public byte monsterSpecial;
    /**
     * Record store opened by the last save or load call. Each of those methods reopens it before
     * use.
     */
    private RecordStore store;
    /**
     * HUD text that refreshHud builds from the player's numbers and the first three item counts.
     */
    public static String hudAttack;
    public static String hudDefense;
    public static String hudLife;
    public static String hudHolyPower;
    public static String hudGold;
    public static String hudSpirit;
    public static String hudItem0;
    public static String hudItem1;
    public static String hudItem2;
    /**
     * Set back to 0 by resetBattleState.
     */
    public static int defenseColor;
    /**
     * True while loadGame runs, so that reloadMap keeps the column and row read from the save
     * instead of moving the player to mapX and mapY.
     */
    public boolean loadingSave = false;
    /**
     * Needed to climb into map 10, and stored in the payData record.
     */
    public boolean premiumUnlocked = false;
    /**
     * Raised by 5 in onTurnEnd for menu choice 7. A fresh payData store starts it at 5.
     */
    public byte coinBonus = 0;
    /**
     * Selects what onTurnEnd grants or undoes. handleTile sets it to 8 when the climb into map 10
     * is held back.
     */
    public static byte menuChoice;

    public GameEngine(GameScreen gameScreen) {
        this.canvas = gameScreen;
        heroAttackColor = 0;
        this.sequence = new byte[6];
        this.random = new Random();
        this.shopStock = new byte[9];
        // The shop stock ends up holding item indices 0 to 6 followed by 8 and 9, nine entries in
        // all.
        for (int index = 0; index < 7; index++) {
            this.shopStock[index] = (byte)index;
        }
        this.shopStock[7] = 8;
        this.shopStock[8] = 9;
    }

    /**
     * Builds maps, frame counts and the renderer once, on the first call, and creates the player
     * only if none exists. Every call resets the monster special and reloads the purchase record.
     */
    public final void initLevel() {
        if (this.maps == null) {
            this.maps = new TileMap[20];
            for (int index = 0; index < this.maps.length; index++) {
                this.maps[index] = new TileMap();
            }
            // The first 25 frame counts are 2 and the rest 1. These 25 line up with the 25 NPC
            // image slots that addNpcSlots registers.
            this.frameCounts = new byte[54];
            for (int index = 0; index < this.frameCounts.length; index++) {
                if (index < 25) {
                    this.frameCounts[index] = 2;
                } else {
                    this.frameCounts[index] = 1;
                }
            }
            // The renderer takes its column count from the first row of map 0's grid and its row
            // count from the number of rows, and draws cells of 32 by 32 pixels.
            this.tileView = new MapRenderer(this.maps[0].grid[0].length, this.maps[0].grid.length);
            this.tileView.setImage(this.canvas.loadResourceImage("/tiled_road"), 32, 32);
            // Image slots come from the canvas cache, which preloadTileImage fills lazily. The
            // frame counts give two frames to each of the first 25 slots.
            this.tileView.setImages(this.canvas.imageCache, 32, 32, this.frameCounts);
            this.tileView.build();
        }
        if (this.player == null) {
            this.player = new GameState();
            // The hero sheet is cut into frames of 32 by 36 pixels.
            this.player.sprite = new SpriteSheet(this.canvas.loadResourceImage("/hero"), 32, 36);
        }
        this.monsterSpecial = 0;
        this.addNpcSlots();
        this.loadPayData();
    }

    /**
     * Starts a new game. Every map is marked ready so that its first visit reads it from map data,
     * and loadMap(0) places the player at column 0, row 5 before the state returns to 0.
     */
    public final void resetGame() {
        for (int i = 0; i < this.maps.length; i++) {
            this.maps[i].ready = true;
        }
        this.mapIndex = 0;
        this.player.reset();
        this.loadMap(this.mapIndex);
        this.player.face(2);
        this.updateSkillList();
        this.refreshHud();
        this.setState((byte)0);
    }

    /**
     * Runs the side effects for the new state before storing it, so each branch still sees the old
     * state. For example, entering 7 builds the full inventory list, because buildInventoryList
     * skips items 0 to 2 only while the state is already 6.
     */
    public final void setState(byte newState) {
        switch (newState) {
            case 6: {
                // The item screen clears every cached image and loads only the sword and shield
                // images, which loadTileImage accepts for tiles 61 to 80.
                for (int i = 0; i < this.canvas.imageCache.length; i++) {
                    this.canvas.imageCache[i] = null;
                }
                this.loadTileImage(this.player.sword);
                this.loadTileImage(this.player.shield);
                break;
            }
            case 7: {
                this.buildInventoryList();
                break;
            }
            case 8: {
                this.canvas.textScroll = 0;
                break;
            }
            case 13: {
                // State 13 rebuilds the map view and its images.
                this.redrawMap();
                break;
            }
        }
        state = newState;
    }

    /**
     * Centres the camera on the player. For example, column 3 gives offsetX = 3 * -32 + 48 = -48.
     */
    private void resetCamera() {
        GameScreen.offsetX = this.player.col * -32 + 48;
        GameScreen.offsetY = this.player.row * -32 + 42;
        GameScreen.heroX = 48;
        GameScreen.heroY = 38;
    }

    /**
     * Advances the scroll by one step. Each step moves the offset 8 pixels, so four calls cover
     * one 32-pixel tile. The player's cell has already changed, and the offsets catch up step by
     * step; with moveDir 1 (up) the map shifts down by adding 8 to offsetY.
     */
    public final void animateMove() {
        switch (moveDir) {
            // When idle, the camera is recomputed from the player's cell.
            case 0: {
                this.resetCamera();
                break;
            }
        }
        if (moveDir != 0) {
            switch (moveDir) {
                case 1: {
                    GameScreen.offsetY += 8;
                    break;
                }
                case 2: {
                    GameScreen.offsetX -= 8;
                    break;
                }
                case 3: {
                    GameScreen.offsetY -= 8;
                    break;
                }
                case 4: {
                    GameScreen.offsetX += 8;
                    break;
                }
            }
            this.moveCount++;
            if (this.moveCount == 4) {
                moveDir = 0;
                this.moveCount = 0;
            }
        }
        // The drag offsets are added to both the sprite and the map so that they move together.
        // toggleMap zeroes them when the map screen closes.
        this.player.sprite.setOffset(GameScreen.heroX + GameScreen.dragX, GameScreen.heroY + GameScreen.dragY);
        this.tileView.setOrigin(GameScreen.offsetX + GameScreen.dragX, GameScreen.offsetY + GameScreen.dragY);
        // The hero animates only on the walking screen.
        if (state == 0) {
            this.player.sprite.nextFrame();
        }
    }

    /**
     * Key 1 moves up, 2 right, 3 down and 4 left. col is the column and row is the row, on an
     * 11 by 11 grid whose indices run 0..10. At an edge the player only turns to face that way.
     */
    public final void onDirectionKey() {
        // mapX and mapY are set to the neighbouring cell before handleTile reads it. At an edge
        // one of them is still updated, but handleTile is skipped.
        switch (GameScreen.heldKey) {
            case 1: {
                this.facing = 1;
                this.mapX = this.player.col;
                this.player.face(this.facing);
                if (this.player.row > 0) {
                    this.mapY = (byte)(this.player.row - 1);
                    this.handleTile(this.facing);
                }
                break;
            }
            case 2: {
                this.facing = 2;
                this.mapY = this.player.row;
                this.player.face(this.facing);
                if (this.player.col < 10) {
                    this.mapX = (byte)(this.player.col + 1);
                    this.handleTile(this.facing);
                    break;
                }
                break;
            }
            case 3: {
                this.facing = 3;
                this.mapX = this.player.col;
                this.player.face(this.facing);
                if (this.player.row < 10) {
                    this.mapY = (byte)(this.player.row + 1);
                    this.handleTile(this.facing);
                    break;
                }
                break;
            }
            case 4: {
                this.facing = 4;
                this.mapY = this.player.row;
                this.player.face(this.facing);
                if (this.player.col > 0) {
                    this.mapX = (byte)(this.player.col - 1);
                    this.handleTile(this.facing);
                    break;
                }
                break;
            }
        }
        // While poisoned, every direction key costs 10 life, and life never drops below 1
        // from this.
        if (this.player.poisoned) {
            // For example, 6 life becomes -4 and is then raised to 1.
            this.player.life -= 10;
            if (this.player.life <= 0) {
                this.player.life = 1;
            }
        }
    }

    /**
     * Opens or closes the item screen from the walking screen only. buildInventoryList runs again
     * after setState, so the state is already 6 and the list starts at item 3 with its images
     * loaded.
     */
    public final void toggleItems() {
        if (state == 0) {
            this.setState((byte)6);
            this.buildInventoryList();
        } else if (state == 6) {
            if (this.facing == 0) {
                this.facing = 2;
            }
            // Closing redraws the map because opening the screen cleared the image cache.
            this.redrawMap();
            this.setState((byte)0);
        }
    }

    /**
     * Opens the monster book only when the player owns it, and counts the monster kinds on the
     * current map as it opens.
     */
    public final void toggleMonsterBook() {
        if (this.player.hasMonsterBook) {
            if (state == 0) {
                this.setState((byte)4);
                this.countMonsterKinds();
            } else if (state == 4) {
                this.setState((byte)0);
            }
        }
    }

    /**
     * Like the other toggles, this switches only between state 0 and its own screen and ignores
     * calls from any other state.
     */
    public final void toggleTeleport() {
        if (this.player.hasWings) {
            if (state == 0) {
                this.setState((byte)5);
            } else if (state == 5) {
                this.setState((byte)0);
            }
        }
    }

    public final void toggleMap() {
        if (this.player.hasMagicMap) {
            if (state == 0) {
                this.setState((byte)3);
            } else if (state == 3) {
                // The map screen may leave a drag offset behind. It is zeroed and applied through
                // animateMove before walking resumes.
                GameScreen.dragX = 0;
                GameScreen.dragY = 0;
                this.animateMove();
                this.setState((byte)0);
            }
        }
    }

    public final void toggleStatus() {
        if (state == 0) {
            this.setState((byte)18);
        } else if (state == 18) {
            if (this.facing == 0) {
                this.facing = 2;
            }
            this.setState((byte)0);
        }
    }

    /**
     * Every upgrade spends spirit. Options 0 and 1 go into baseAttack and baseDefense while an
     * item buff is active, so the gain survives restoreStats when the battle ends.
     */
    public final void upgradeStat(int index) {
        switch (index) {
            case 0: {
                // Options 0 to 2 each cost 20 spirit and do nothing when spirit is short. For
                // example, 25 spirit buys one and leaves 5.
                if (this.player.spirit >= 20) {
                    if (this.player.buff != 0) {
                        this.baseAttack += 5;
                    } else {
                        this.player.addAttack(5);
                    }
                    this.player.spirit -= 20;
                }
                break;
            }
            case 1: {
                if (this.player.spirit >= 20) {
                    if (this.player.buff != 0) {
                        this.baseDefense += 5;
                    } else {
                        this.player.addDefense(5);
                    }
                    this.player.spirit -= 20;
                }
                break;
            }
            case 2: {
                if (this.player.spirit >= 20) {
                    this.player.addLife(500);
                    this.player.spirit -= 20;
                }
                break;
            }
            case 3: {
                // The holy power cost grows with the holy power. At 2 it costs 40 + 2 * 40 = 120
                // spirit.
                if (this.player.spirit >= 40 + this.player.holyPower * 40) {
                    this.player.spirit -= 40 + this.player.holyPower * 40;
                    this.player.raiseHolyPower();
                    this.player.addLife(500);
                    this.player.addAttack(5);
                    this.player.addDefense(5);
                }
                break;
            }
            case 4: {
                // Option 4 buys the skill chosen on the canvas for the spirit and gold costs held
                // by GameScreen. It does so only when both costs are met and the skill is not yet
                // unlocked, and the skill list is rebuilt so that battles can draw the new skill.
                if (this.player.spirit >= GameScreen.skillCostSpirit && this.player.gold >= GameScreen.skillCostGold && !this.player.unlocked[this.canvas.skillIndex]) {
                    this.player.unlocked[this.canvas.skillIndex] = true;
                    this.player.spirit -= GameScreen.skillCostSpirit;
                    this.player.gold -= GameScreen.skillCostGold;
                    this.updateSkillList();
                }
                break;
            }
        }
        // The HUD is refreshed even when nothing was bought.
        this.refreshHud();
    }

    /**
     * Buys one of the item when gold covers its price; otherwise only the HUD refresh happens. For
     * example, a price of 50 with 40 gold buys nothing.
     */
    public final void buyItem(int index) {
        if (this.player.gold >= this.player.items[index].price) {
            this.player.items[index].count++;
            this.player.gold -= this.player.items[index].price;
        }
        this.refreshHud();
    }

    /**
     * Sells one unit back at the full price.
     */
    public final void sellItem(int index) {
        this.player.items[index].count--;
        this.player.gold += this.player.items[index].price;
        this.refreshHud();
    }

    /**
     * Moves the player to another map by number. For maps other than 0 the arrival cell is the
     * last tile 4 found, scanning rows top to bottom and columns left to right; if none is found,
     * mapX and mapY keep their earlier values. Map 0 arrives at column 0, row 5.
     */
    public final void enterMap(int mapNumber) {
        this.moveStep = 1;
        this.mapIndex = (byte)mapNumber;
        if (this.mapIndex != 0) {
            for (int row = 0; row < this.maps[this.mapIndex].grid.length; row++) {
                for (int col = 0; col < this.maps[this.mapIndex].grid[row].length; col++) {
                    if (this.maps[this.mapIndex].grid[row][col] == 4) {
                        this.mapX = (byte)col;
                        this.mapY = (byte)row;
                    }
                }
            }
        } else {
            this.mapX = 0;
            this.mapY = 5;
        }
        // reloadMap rebuilds the entities from the grid already in memory rather than reading map
        // data.
        this.reloadMap();
        this.setState((byte)0);
    }

    /**
     * Counts the distinct monster types on the current map. Monster ids are negative, so id -3
     * marks slot 2 of seen; the array is sized from the renderer's slot count.
     */
    private void countMonsterKinds() {
        GameScreen.monsterKinds = 0;
        boolean[] seen = new boolean[this.tileView.count];
        for (int i = 0; i < this.maps[this.mapIndex].entities.length; i++) {
            if (this.maps[this.mapIndex].entities[i] != null && this.maps[this.mapIndex].entities[i].category == 0) {
                byte id = this.maps[this.mapIndex].entities[i].typeId;
                if (!seen[-id - 1]) {
                    GameScreen.monsterKinds++;
                    seen[-id - 1] = true;
                }
            }
        }
    }

    /**
     * Keeps base attack and defense while an item buff (buff != 0) is active, so restoreStats can
     * undo the buff.
     */
    private void saveStats() {
        this.baseAttack = this.player.attack;
        this.baseDefense = this.player.defense;
    }

    /**
     * Also clears the buff, so the next item use saves fresh base stats.
     */
    private void restoreStats() {
        this.player.attack = this.baseAttack;
        this.player.defense = this.baseDefense;
        this.player.buff = 0;
    }

    /**
     * Callers run this after each change that the HUD shows.
     */
    public final void refreshHud() {
        GameEngine.hudAttack = Integer.toString(this.player.attack);
        GameEngine.hudDefense = Integer.toString(this.player.defense);
        GameEngine.hudLife = Integer.toString(this.player.life);
        GameEngine.hudHolyPower = Integer.toString(this.player.holyPower);
        GameEngine.hudGold = Integer.toString(this.player.gold);
        GameEngine.hudSpirit = Integer.toString(this.player.spirit);
        GameEngine.hudItem0 = Integer.toString(this.player.items[0].count);
        GameEngine.hudItem1 = Integer.toString(this.player.items[1].count);
        GameEngine.hudItem2 = Integer.toString(this.player.items[2].count);
    }

    /**
     * Acts on the tile at mapX, mapY, the cell the player is trying to enter in direction dir.
     * Only the walkable tiles 1, 83 and 89 move the player; the others change the tile, the map or
     * the state and leave the player in place.
     */
    private void handleTile(int dir) {
        byte tile = this.maps[this.mapIndex].grid[this.mapY][this.mapX];
        switch (tile) {
            // Tile 81 turns into floor on contact. The player stays put and can walk in on the
            // next press.
            case 81: {
                this.setTile(this.mapX, this.mapY, 1);
                return;
            }
            // Tile 82 switches to state 12 without moving the player.
            case 82: {
                this.setState((byte)12);
                return;
            }
            case 1:
            case 83:
            case 89: {
                // adjustPosition moves the player one cell. onDirectionKey has already kept the
                // target inside the 0 to 10 grid.
                switch (dir) {
                    case 1: {
                        if (this.mapY + 1 > 0) {
                            this.player.adjustPosition(dir);
                        }
                        break;
                    }
                    case 2: {
                        if (this.mapX - 1 < 10) {
                            this.player.adjustPosition(dir);
                        }
                        break;
                    }
                    case 3: {
                        if (this.mapY - 1 < 10) {
                            this.player.adjustPosition(dir);
                        }
                        break;
                    }
                    case 4: {
                        if (this.mapX + 1 > 0) {
                            this.player.adjustPosition(dir);
                        }
                        break;
                    }
                }
                // Setting moveDir starts the four-step scroll in animateMove.
                moveDir = (byte)dir;
                // The trap fires after the move, so springTrap marks the cell the player now
                // stands on.
                if (tile == 83) {
                    this.springTrap();
                    return;
                }
                break;
            }
            // Tile 2 blocks movement.
            case 2: {
                return;
            }
            case 3: {
                // The map index is raised before any check. When map 10 is held back, onTurnEnd
                // either loads it (result 0) or steps the index back (results 1 and 2).
                this.moveStep = 1;
                this.mapIndex = (byte)(this.mapIndex + this.moveStep);
                // A map still marked ready has not been loaded this game, so loadMap reads it from
                // map data and places the player at the stair's column and row. Otherwise
                // reloadMap reuses the kept grid.
                if (this.maps[this.mapIndex].ready) {
                    if (this.mapIndex == 10 && !this.premiumUnlocked) {
                        menuChoice = 8;
                        this.setState((byte)20);
                        return;
                    }
                    this.maps[this.mapIndex].entities = null;
                    this.loadMap(this.mapIndex);
                } else {
                    this.maps[this.mapIndex].entities = null;
                    this.reloadMap();
                }
                return;
            }
            case 4: {
                // Going down clears the entity list of the map being left, before the index drops
                // by one.
                this.maps[this.mapIndex].entities = null;
                this.moveStep = -1;
                this.mapIndex = (byte)(this.mapIndex + this.moveStep);
                if (this.maps[this.mapIndex].ready) {
                    this.loadMap(this.mapIndex);
                } else {
                    this.reloadMap();
                }
                return;
            }
            // Tiles 5 to 7 need item 0, 1 or 2 in turn. Tile 6, for example, uses one of item 1
            // and becomes floor; without the item nothing changes.
            case 5:
            case 6:
            case 7: {
                if (this.player.items[tile - 5].count > 0) {
                    this.player.decrementItem(tile - 5);
                    this.setTile(this.mapX, this.mapY, 1);
                }
                this.refreshHud();
                return;
            }
            case 88: {
                // push the block one cell in the walking direction
                switch (dir) {
                    // The block moves onto floor 1, or it drops into trap 83 and leaves the filled
                    // trap 89, which can be walked over; a wall, the edge or any other tile stops
                    // it. Once the block has moved onto floor the target cell reads 88, so the
                    // trap check that follows no longer matches. The player does not move while
                    // pushing.
                    case 1: {
                        if (this.mapY - 1 < 0) {
                            return;
                        }
                        if (this.maps[this.mapIndex].grid[this.mapY - 1][this.mapX] == 1) {
                            this.setTile(this.mapX, this.mapY - 1, 88);
                            this.setTile(this.mapX, this.mapY, 1);
                        }
                        if (this.maps[this.mapIndex].grid[this.mapY - 1][this.mapX] != 83) {
                            break;
                        }
                        this.setTile(this.mapX, this.mapY - 1, 89);
                        this.setTile(this.mapX, this.mapY, 1);
                        return;
                    }
                    case 2: {
                        if (this.mapX + 1 > 10) {
                            return;
                        }
                        if (this.maps[this.mapIndex].grid[this.mapY][this.mapX + 1] == 1) {
                            this.setTile(this.mapX + 1, this.mapY, 88);
                            this.setTile(this.mapX, this.mapY, 1);
                        }
                        if (this.maps[this.mapIndex].grid[this.mapY][this.mapX + 1] != 83) {
                            break;
                        }
                        this.setTile(this.mapX + 1, this.mapY, 89);
                        this.setTile(this.mapX, this.mapY, 1);
                        return;
                    }
                    case 3: {
                        if (this.mapY + 1 > 10) {
                            return;
                        }
                        if (this.maps[this.mapIndex].grid[this.mapY + 1][this.mapX] == 1) {
                            this.setTile(this.mapX, this.mapY + 1, 88);
                            this.setTile(this.mapX, this.mapY, 1);
                        }
                        if (this.maps[this.mapIndex].grid[this.mapY + 1][this.mapX] != 83) {
                            break;
                        }
                        this.setTile(this.mapX, this.mapY + 1, 89);
                        this.setTile(this.mapX, this.mapY, 1);
                        return;
                    }
                    case 4: {
                        if (this.mapX - 1 < 0) {
                            return;
                        }
                        if (this.maps[this.mapIndex].grid[this.mapY][this.mapX - 1] == 1) {
                            this.setTile(this.mapX - 1, this.mapY, 88);
                            this.setTile(this.mapX, this.mapY, 1);
                        }
                        if (this.maps[this.mapIndex].grid[this.mapY][this.mapX - 1] != 83) {
                            break;
                        }
                        this.setTile(this.mapX - 1, this.mapY, 89);
                        this.setTile(this.mapX, this.mapY, 1);
                        return;
                    }
                }
                break;
            }
            // Every other tile, including the negative monster tiles and the pickup tiles, is
            // looked up among the map's entities.
            default: {
                this.interactAt(this.mapX, this.mapY);
                break;
            }
        }
    }

    /**
     * Drops 10% of life, rounded down by integer division. For example, 250 life becomes 225.
     */
    public final void springTrap() {
        // Event 5 is shown in state 10 with its timer restarted.
        GameScreen.pendingEvent = 5;
        this.setState((byte)10);
        this.player.life -= this.player.life / 10;
        this.refreshHud();
        this.canvas.eventTimer = 0;
        // The trap is drawn on the renderer even before the demon eye reveals traps, since the
        // grid already holds 83.
        this.tileView.setCell(this.player.col, this.player.row, 83);
        this.preloadTileImage(83);
    }

    /**
     * Finds the entity standing on column x, row y. When several match, the last one wins.
     */
    private void interactAt(int x, int y) {
        for (int i = 0; i < this.maps[this.mapIndex].entities.length; i++) {
            if (this.maps[this.mapIndex].entities[i] != null && x == this.maps[this.mapIndex].entities[i].col && y == this.maps[this.mapIndex].entities[i].row) {
                this.objIndex = (byte)i;
            }
        }
        if (this.maps[this.mapIndex].entities[this.objIndex] != null) {
            switch (this.maps[this.mapIndex].entities[this.objIndex].category) {
                case 0: {
                    // The monster special picks how the battle opens. 3 stops the input-sequence
                    // rolls, 1 poisons the hero (the life drain), and 2 gives the monster the first
                    // turn.
                    switch (this.maps[this.mapIndex].entities[this.objIndex].typeId) {
                        case -17:
                        case -14:
                        case -10:
                        case -23: {
                            this.monsterSpecial = 3;
                            break;
                        }
                        case -16:
                        case -8:
                        case -5:
                        case -21: {
                            this.monsterSpecial = 1;
                            break;
                        }
                        case -13:
                        case -11:
                        case -4:
                        case -18: {
                            this.monsterSpecial = 2;
                            break;
                        }
                    }
                    if (!this.player.hasMonsterBook) {
                        // Unless the hero has the monster book, a monster whose defense is at least
                        // the player's attack is refused with event 7 and no battle starts.
                        if (this.player.attack > this.maps[this.mapIndex].entities[this.objIndex].defense) {
                            this.startBattle();
                            return;
                        }
                        this.monsterSpecial = 0;
                        GameScreen.pendingEvent = 7;
                        this.setState((byte)10);
                        return;
                    }
                    this.startBattle();
                    return;
                }
                // Category 5 entities are pickups. Walking stops, and applyTileEvent applies the
                // pickup by its type.
                case 5: {
                    moveDir = 0;
                    this.moveCount = 0;
                    this.applyTileEvent(this.maps[this.mapIndex].entities[this.objIndex].typeId);
                    break;
                }
            }
        }
    }

    /**
     * Buff 9 cancels any monster special. The attack and monster defense saved here are what
     * resetBattleState restores after each cast.
     */
    private void startBattle() {
        if (this.player.buff == 9) {
            this.monsterSpecial = 0;
        }
        if (this.monsterSpecial == 1) {
            this.player.poisoned = true;
        }
        if (this.monsterSpecial == 2) {
            this.playerTurn = false;
            this.player.useRouteThree();
        } else {
            this.playerTurn = true;
            this.player.useRouteOne();
        }
        // The held key and the scroll are cleared so that input from the map does not carry into
        // the battle.
        GameScreen.heldKey = 0;
        moveDir = 0;
        this.moveCount = 0;
        this.savedAttack = this.player.attack;
        this.savedMonsterDefense = this.maps[this.mapIndex].entities[this.objIndex].defense;
        // Every cached image is dropped and only the monster's image is loaded for the battle
        // screen. After a win, redrawMap restores the map images.
        for (int i = 0; i < this.canvas.imageCache.length; i++) {
            this.canvas.imageCache[i] = null;
        }
        this.preloadTileImage(this.maps[this.mapIndex].entities[this.objIndex].typeId);
        System.gc();
        this.setState((byte)1);
    }

    /**
     * Type -25 ends the game with the story text and keeps its entity. Any other monster is
     * removed and its cell becomes floor before walking resumes.
     */
    public final void afterVictory() {
        if (this.maps[this.mapIndex].entities[this.objIndex].typeId == -25) {
            this.setState((byte)8);
            this.canvas.loadStoryText();
            return;
        }
        this.player.phase = 0;
        this.monsterSpecial = 0;
        this.setTile(this.maps[this.mapIndex].entities[this.objIndex].col, this.maps[this.mapIndex].entities[this.objIndex].row, 1);
        this.maps[this.mapIndex].removeEntity(this.objIndex);
        this.canvas.frameCounter = 0;
        this.setState((byte)0);
    }

    /**
     * Called when the battle ends. If life is still positive the player wins, and the rewards
     * come from the monster's spirit and gold. Otherwise the game is over.
     */
    public final void endBattle() {
        // resetBattleState restores the attack and monster defense saved at startBattle before the
        // buff and reward handling.
        this.resetBattleState();
        this.sequenceRolled = false;
        this.skillCasting = false;
        this.attackLowered = false;
        this.sequenceActive = false;
        this.skillReady = false;
        this.skillCooldown = 0;
        this.sequence[0] = 0;
        this.timer = 0;
        if (this.player.life > 0) {
            // A won battle ends any item buff. The base stats return, and skill 7, which item 9
            // locks, is unlocked again.
            if (this.player.buff != 0) {
                this.restoreStats();
                this.player.unlocked[7] = true;
                this.updateSkillList();
            }
            // The rewards are read from the entity, which afterVictory removes later.
            this.player.spirit += this.maps[this.mapIndex].entities[this.objIndex].spirit;
            this.player.gold += this.maps[this.mapIndex].entities[this.objIndex].gold;
            this.refreshHud();
            this.canvas.skillIcon = null;
            this.canvas.effectIcon = null;
            this.redrawMap();
            this.player.face(this.facing);
            this.player.sprite.setOffset(48, 38);
            // Event 2 is shown in state 10 with its timer restarted.
            GameScreen.pendingEvent = 2;
            this.canvas.eventTimer = 0;
            this.setState((byte)10);
        } else {
            this.gameOver();
        }
    }

    /**
     * The battle fields are cleared only when the game ends during a battle (state 1). In any
     * other state only the state changes, to 9.
     */
    public final void gameOver() {
        if (state == 1) {
            this.resetBattleState();
            this.sequenceRolled = false;
            this.skillCasting = false;
            this.attackLowered = false;
            this.sequenceActive = false;
            this.skillReady = false;
            this.skillCooldown = 0;
            this.sequence[0] = 0;
            this.timer = 0;
        }
        this.setState((byte)9);
    }

    /**
     * One battle tick, in this order: maybe roll a sequence, advance the skill or sequence timers,
     * stop on zero life, trade one blow for whoever has the turn, cast a keyed-in skill on the
     * player's turn, then pass the turn. A roll waits until no sequence is out and no skill is
     * cooling down, and monster special 3 blocks rolls entirely.
     */
    public final void runBattleTurn() {
        if (!this.sequenceRolled && this.skillCooldown == 0 && this.monsterSpecial != 3) {
            // Each idle turn has a 1 in 6 chance to start a new input sequence. Buff 8 makes it
            // happen every turn.
            int n = this.player.buff == 8 ? 0 : Math.abs(this.random.nextInt() % 6);
            if (n == 0) {
                this.generateSequence();
                this.sequenceIndex = 0;
                this.sequenceActive = true;
                this.sequenceRolled = true;
                this.timer = 8;
            }
        }
        // A running skill ends once its cooldown reaches 0, which restores the saved attack and
        // monster defense. The cooldown drops only on player turns, so a cooldown of 3 needs three
        // player turns.
        if (this.skillCasting) {
            if (this.skillCooldown == 0) {
                this.skillCasting = false;
                this.resetBattleState();
                this.sequenceRolled = false;
                this.sequence[0] = 0;
                this.timer = 0;
            } else if (this.playerTurn) {
                this.skillCooldown--;
            }
        } else if (this.timer > 0) {
            this.timer--;
        } else {
            this.skillCooldown = 0;
            this.skillReady = false;
            this.sequenceActive = false;
            this.sequenceRolled = false;
            this.sequence[0] = 0;
        }
        // Life is checked before the blow, so a player left at 0 life by the previous turn loses
        // here.
        if (this.player.life <= 0) {
            this.endBattle();
            return;
        }
        if (this.maps[this.mapIndex].entities[this.objIndex] != null) {
            if (this.playerTurn) {
                // Damage dealt is attack minus defense, or at least 1. For example, 30 against 22
                // gives 8.
                if (this.player.attack > this.maps[this.mapIndex].entities[this.objIndex].defense) {
                    this.maps[this.mapIndex].entities[this.objIndex].health -= this.player.attack - this.maps[this.mapIndex].entities[this.objIndex].defense;
                } else {
                    this.maps[this.mapIndex].entities[this.objIndex].health--;
                }
                if (!this.monsterParalysed) {
                    this.player.useRouteThree();
                } else {
                    this.player.useRouteFour();
                }
            } else {
                if (!this.monsterParalysed) {
                    // Damage taken is attack minus defense, or at least 1. A paralysed
                    // monster deals none.
                    if (this.maps[this.mapIndex].entities[this.objIndex].attack > this.player.defense) {
                        this.player.life -= this.maps[this.mapIndex].entities[this.objIndex].attack - this.player.defense;
                    } else {
                        this.player.life -= 1;
                    }
                }
                this.player.useRouteOne();
            }
        }
        // A fully keyed skill is cast on the player's turn, after the player's blow.
        if (this.skillReady && this.playerTurn) {
            // nextInt % skillCount lies between -(skillCount - 1) and skillCount - 1, and abs maps
            // it onto a valid index of skillIds.
            int randomIndex = Math.abs(this.random.nextInt() % this.skillCount);
            this.chosenSkill = this.skillIds[randomIndex];
            this.doubleBonus = this.skillCount >= 5 && this.chosenSkill == this.targetSkill;
            this.castSkill();
        }
        this.playerTurn = !this.playerTurn;
        this.refreshHud();
    }

    /**
     * Applies the outcome stored in SmsSender.result to the choice in menuChoice. Result 0 grants
     * the choice. Results 1 and 2 undo a held-back climb into map 10 for choice 8 and otherwise go
     * to state 19; any other result changes only the HUD and clears the message.
     */
    public final void onTurnEnd() {
        switch (SmsSender.result) {
            case 0: {
                switch (menuChoice) {
                    case 0: {
                        this.player.gold += 600;
                        break;
                    }
                    case 1: {
                        this.player.spirit += 300;
                        break;
                    }
                    case 2: {
                        this.player.raiseHolyPower();
                        this.player.addLife(500);
                        this.player.addAttack(5);
                        this.player.addDefense(5);
                        break;
                    }
                    case 3: {
                        this.player.items[0].count += 5;
                        this.player.items[1].count += 3;
                        this.player.items[2].count += 2;
                        break;
                    }
                    case 4: {
                        this.player.items[7].count += 2;
                        break;
                    }
                    case 5: {
                        this.player.items[10].count += 3;
                        break;
                    }
                    case 6: {
                        this.player.items[11].count += 6;
                        break;
                    }
                    case 7: {
                        // Choice 7 saves the new coin bonus at once.
                        this.coinBonus += 5;
                        this.savePayData();
                        this.setState((byte)19);
                        break;
                    }
                    // Choice 8 opens map 10. mapIndex was already raised at the stairs, so loadMap
                    // reads map 10 and walking resumes, skipping state 19 below.
                    case 8: {
                        this.premiumUnlocked = true;
                        this.loadMap(this.mapIndex);
                        this.setState((byte)0);
                        this.savePayData();
                        break;
                    }
                }
                if (menuChoice == 8) {
                    break;
                }
                this.setState((byte)19);
                break;
            }
            case 1:
            case 2: {
                switch (menuChoice) {
                    case 8: {
                        // Stepping mapIndex back undoes the raise made by the stair tile and
                        // leaves the player on the map they were on.
                        --this.mapIndex;
                        moveDir = 0;
                        this.moveCount = 0;
                        GameScreen.heldKey = 0;
                        this.setState((byte)0);
                        break;
                    }
                    default: {
                        this.setState((byte)19);
                        break;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
        this.refreshHud();
        SmsSender.message = "";
    }

    /**
     * Writes the whole game into record 1 of GameData, which openStore creates when the store is
     * empty. The write order here is the record layout and must match loadGame read for read: the
     * map index; each map's ready flag and grid bytes row by row; eight ints; five bytes; five
     * flags; the item counts; the unlocked skills; then facing and music state. Exceptions are
     * caught and dropped.
     */
    public final void saveGame() {
        this.store = openStore("GameData");
        if (this.store != null) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(out);
            try {
                dos.writeByte(this.mapIndex);
                for (int i = 0; i < this.maps.length; i++) {
                    dos.writeBoolean(this.maps[i].ready);
                    for (int y = 0; y < this.maps[i].grid.length; y++) {
                        for (int x = 0; x < this.maps[i].grid[y].length; x++) {
                            dos.writeByte(this.maps[i].grid[y][x]);
                        }
                    }
                }
                dos.writeInt(this.baseAttack);
                dos.writeInt(this.baseDefense);
                dos.writeInt(this.player.holyPower);
                dos.writeInt(this.player.life);
                dos.writeInt(this.player.attack);
                dos.writeInt(this.player.defense);
                dos.writeInt(this.player.spirit);
                dos.writeInt(this.player.gold);
                dos.writeByte(this.player.col);
                dos.writeByte(this.player.row);
                dos.writeByte(this.player.sword);
                dos.writeByte(this.player.shield);
                dos.writeByte(this.player.buff);
                dos.writeBoolean(this.player.hasMonsterBook);
                dos.writeBoolean(this.player.hasWings);
                dos.writeBoolean(this.player.hasMagicMap);
                dos.writeBoolean(this.player.hasDemonEye);
                dos.writeBoolean(this.player.poisoned);
                for (int i = 0; i < this.player.items.length; i++) {
                    dos.writeInt(this.player.items[i].count);
                }
                for (int i = 0; i < this.player.unlocked.length; i++) {
                    dos.writeBoolean(this.player.unlocked[i]);
                }
                dos.writeByte(this.facing);
                dos.writeByte(this.canvas.musicState);
                dos.close();
                final byte[] buf = out.toByteArray();
                this.store.setRecord(1, buf, 0, buf.length);
                this.store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Reads the record written by saveGame back in the same order. A record whose first byte is -1
     * is the placeholder that openStore writes into an empty store, so a new game starts instead.
     */
    public final void loadGame() {
        this.loadingSave = true;
        this.store = openStore("GameData");
        if (this.store != null) {
            try {
                byte[] record = this.store.getRecord(1);
                if (record[0] == -1) {
                    this.loadingSave = false;
                    this.store.closeRecordStore();
                    this.resetGame();
                    this.canvas.playMusic();
                    return;
                }
                this.player.reset();
                final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
                this.mapIndex = dis.readByte();
                for (int i = 0; i < this.maps.length; i++) {
                    this.maps[i].ready = dis.readBoolean();
                    for (int y = 0; y < this.maps[i].grid.length; y++) {
                        for (int x = 0; x < this.maps[i].grid[y].length; x++) {
                            this.maps[i].grid[y][x] = dis.readByte();
                        }
                    }
                }
                this.baseAttack = dis.readInt();
                this.baseDefense = dis.readInt();
                this.player.holyPower = dis.readInt();
                this.player.life = dis.readInt();
                this.player.attack = dis.readInt();
                this.player.defense = dis.readInt();
                this.player.spirit = dis.readInt();
                this.player.gold = dis.readInt();
                this.player.col = dis.readByte();
                this.player.row = dis.readByte();
                this.player.sword = dis.readByte();
                this.player.shield = dis.readByte();
                this.player.buff = dis.readByte();
                this.player.hasMonsterBook = dis.readBoolean();
                this.player.hasWings = dis.readBoolean();
                this.player.hasMagicMap = dis.readBoolean();
                this.player.hasDemonEye = dis.readBoolean();
                this.player.poisoned = dis.readBoolean();
                for (int i = 0; i < this.player.items.length; i++) {
                    this.player.items[i].count = dis.readInt();
                }
                for (int i = 0; i < this.player.unlocked.length; i++) {
                    this.player.unlocked[i] = dis.readBoolean();
                }
                this.facing = dis.readByte();
                this.canvas.musicState = dis.readByte();
                this.store.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // The entities are rebuilt from the loaded grid by reloadMap, which keeps the saved
        // position because loadingSave is still true.
        this.updateSkillList();
        this.buildInventoryList();
        this.reloadMap();
        if (this.canvas.musicState == 1) {
            this.canvas.playMusic();
        }
        this.loadingSave = false;
    }

    /**
     * Stores the premium flag and then the coin bonus as record 1 of payData, in the order
     * loadPayData reads them.
     */
    public final void savePayData() {
        this.store = openStore("payData");
        if (this.store != null) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final DataOutputStream dos = new DataOutputStream(out);
            try {
                dos.writeBoolean(this.premiumUnlocked);
                dos.writeByte(this.coinBonus);
                dos.close();
                final byte[] buf = out.toByteArray();
                this.store.setRecord(1, buf, 0, buf.length);
                this.store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * The placeholder byte -1 of a new store gives no premium and a coin bonus of 5. Errors leave
     * both fields unchanged.
     */
    private void loadPayData() {
        this.store = openStore("payData");
        if (this.store != null) {
            try {
                final byte[] record = this.store.getRecord(1);
                final DataInputStream dis = new DataInputStream(new ByteArrayInputStream(record));
                if (record[0] == -1) {
                    this.premiumUnlocked = false;
                    this.coinBonus = 5;
                } else {
                    this.premiumUnlocked = dis.readBoolean();
                    this.coinBonus = dis.readByte();
                }
                dis.close();
                this.store.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns the bytes read before the terminator, each taken as one char, or null at end of
     * stream or on error. The terminator itself is consumed.
     */
    private static String readUntil(final InputStream in, final byte terminator) {
        try {
            final StringBuffer sb = new StringBuffer();
            int read;
            while ((read = in.read()) != -1) {
                if (read == terminator) {
                    return sb.toString();
                }
                sb.append((char)read);
            }
            return null;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Scans map.cbm for the section whose name matches name without regard to case, and fills
     * maps[mapIndex] from it, so callers set mapIndex to that map first. If the name is not found,
     * the grid is left as it is.
     */
    private void loadMapData(final String name) {
        try {
            final InputStream resource = this.getClass().getResourceAsStream("/map.cbm");
            boolean found = false;
            int read;
            // sections start with '!' followed by the map name terminated by '~'
            do {
                read = resource.read();
                if (read == 33 && readUntil(resource, (byte)126).toLowerCase().equals(name.toLowerCase())) {
                    found = true;
                }
            } while (read != -1 && !found);
            if (read == -1) {
                resource.close();
                return;
            }
            // Each cell is two characters holding a decimal number, read row by row. For example,
            // a space followed by 5 gives 5 after trimming.
            final byte[] buffer = new byte[2];
            for (int i = 0; i < this.maps[this.mapIndex].grid.length; ++i) {
                for (int j = 0; j < this.maps[this.mapIndex].grid[0].length; ++j) {
                    if (resource.read(buffer) > 0) {
                        byte code = Byte.parseByte(new String(buffer, 0, 2).trim());
                        // values 11..59 encode NPC ids, stored as negative tiles
                        if (code > 10 && code < 60) {
                            // For example, 11 gives -(5 - 4) = -1, 13 gives -2 and 59 gives -25.
                            // These match the 25 odd codes that addNpcSlots registers.
                            code = (byte)(-(code / 2 - 4));
                        }
                        this.maps[this.mapIndex].grid[i][j] = code;
                    }
                }
            }
            resource.close();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies the chosen skill. Skills 3 to 7 act on the monster or cost life, and skills 0 to 2
     * raise attack. Changes to attack and monster defense last until resetBattleState restores the
     * values saved at startBattle.
     */
    private void castSkill() {
        this.skillCasting = true;
        // doubleBonus doubles most of the terms below through multiplier.
        final int multiplier = this.doubleBonus ? 2 : 1;
        if (this.chosenSkill > 2) {
            switch (this.chosenSkill) {
                case 3: {
                    this.loadBattleImages("magic5", "magic6");
                    // Lowers defense by (15 * multiplier + 5 * holy power) percent. At holy
                    // power 2 without the bonus, that is 25%.
                    this.maps[this.mapIndex].entities[this.objIndex].defense -= this.maps[this.mapIndex].entities[this.objIndex].defense * (15 * multiplier + this.player.holyPower * 5) / 100;
                    // The cooldown is 3 plus one per 10 holy power, so it is 3 at holy power 2.
                    this.skillCooldown = (byte)(3 + this.player.holyPower / 10);
                    break;
                }
                case 4: {
                    this.loadBattleImages("magic4", "");
                    // Heals 100 life per holy power, for example 300 at holy power 3, and sets no
                    // cooldown.
                    this.player.life += 100 * this.player.holyPower * multiplier;
                    break;
                }
                case 5: {
                    this.loadBattleImages("magic5", "magic8");
                    if (this.player.buff != 9) {
                        this.player.poisoned = true;
                        if (this.player.holyPower < 5) {
                            // Below holy power 5 the life cost is (10 - holy power) percent, for
                            // example 7% at 3. From 5 it is 5%.
                            this.player.life -= this.player.life * (10 - this.player.holyPower) / 100;
                        } else {
                            this.player.life -= this.player.life * 5 / 100;
                        }
                    }
                    // Takes (17 * multiplier + 3 * holy power) percent of the monster's current
                    // health. At holy power 2, a monster with 1000 health loses 230.
                    this.maps[this.mapIndex].entities[this.objIndex].health -= this.maps[this.mapIndex].entities[this.objIndex].health * (17 * multiplier + this.player.holyPower * 3) / 100;
                    break;
                }
                case 6: {
                    this.loadBattleImages("magic5", "magic7");
                    this.monsterParalysed = true;
                    // Paralysis lasts 3 * multiplier + holy power / 3 player turns, for example 4
                    // at holy power 3.
                    this.skillCooldown = (byte)(3 * multiplier + this.player.holyPower / 3);
                    break;
                }
                case 7: {
                    this.loadBattleImages("magic5", "");
                    // From holy power 10 this skill costs no life. Below that the cost is (10 *
                    // multiplier - holy power) percent, which is 6% at holy power 4.
                    if (this.player.holyPower < 10) {
                        this.player.life -= this.player.life * (10 * multiplier - this.player.holyPower) / 100;
                    }
                    break;
                }
            }
            this.player.useRouteTwo();
        } else {
            switch (this.chosenSkill) {
                case 0: {
                    this.loadBattleImages("magic1", "");
                    this.player.attack += this.player.holyPower * 15 * multiplier;
                    this.skillCooldown = (byte)(3 + this.player.holyPower / 3);
                    if (!this.attackLowered) {
                        // resetBattleState does not restore the monster's attack, and
                        // attackLowered keeps it to one drop per battle. The attack stops at 1.
                        this.maps[this.mapIndex].entities[this.objIndex].attack -= this.player.holyPower * 5 * multiplier;
                        if (this.maps[this.mapIndex].entities[this.objIndex].attack <= 0) {
                            this.maps[this.mapIndex].entities[this.objIndex].attack = 1;
                        }
                        this.attackLowered = true;
                        break;
                    }
                    break;
                }
                case 1: {
                    this.loadBattleImages("magic2", "");
                    this.player.attack += this.player.holyPower * 20 * multiplier;
                    this.skillCooldown = (byte)(3 + this.player.holyPower / 3);
                    break;
                }
                case 2: {
                    this.loadBattleImages("magic3", "");
                    // Attack doubles, or quadruples with the bonus, then gains 150 per holy power.
                    // At holy power 2, an attack of 100 gives 200 + 300 = 500.
                    this.player.attack *= 2 * multiplier;
                    this.player.attack += this.player.holyPower * 150 * multiplier;
                    this.skillCooldown = 1;
                    break;
                }
            }
            GameEngine.heroAttackColor = 16765011;
        }
        // Clearing skillReady means the player must key a new sequence before the next cast.
        this.skillReady = false;
    }

    /**
     * Counts the items the player holds, then lists their indices, leaving shopItems null when
     * there are none. On the item screen (state 6) items 0 to 2 are left out, and each listed
     * item's image is loaded as tile index + 58, so item 3 uses tile 61.
     */
    public final void buildInventoryList() {
        GameScreen.shopItems = null;
        int j = 0;
        byte b = 0;
        if (state == 6) {
            for (int i = 3; i < this.player.items.length; ++i) {
                if (this.player.items[i].count > 0) {
                    ++j;
                }
            }
        }
        else {
            for (int k = 0; k < this.player.items.length; ++k) {
                if (this.player.items[k].count > 0) {
                    ++j;
                }
            }
        }
        if (j > 0) {
            GameScreen.shopItems = new byte[j];
            if (state == 6) {
                for (int i = 3; i < this.player.items.length; ++i) {
                    if (this.player.items[i].count > 0) {
                        this.loadTileImage(i + 58);
                        GameScreen.shopItems[b++] = (byte)i;
                    }
                }
            }
            else {
                for (int k = 0; k < this.player.items.length; ++k) {
                    if (this.player.items[k].count > 0) {
                        GameScreen.shopItems[b++] = (byte)k;
                    }
                }
            }
        }
    }

    /**
     * While a buff is active (buff != 0), only items 3, 6, 7 and 11 have an effect. Base stats are
     * saved before any buff is applied.
     */
    public final void useItem(int index) {
        // Under a buff, items not listed here are neither applied nor used up.
        if (this.player.buff != 0) {
            switch (index) {
                case 3: {
                    this.player.addLife(300);
                    this.player.items[index].count--;
                    break;
                }
                case 6: {
                    this.player.poisoned = false;
                    this.player.items[index].count--;
                    break;
                }
                case 7: {
                    this.player.addLife(this.player.life);
                    this.player.items[index].count--;
                    break;
                }
                case 11: {
                    this.canvas.eventTimer = 0;
                    this.setState((byte)13);
                    this.player.items[index].count--;
                    break;
                }
            }
        } else {
            // The base stats are taken before the item is applied, whatever the item is, so
            // restoreStats returns to them.
            this.saveStats();
            switch (index) {
                case 3: {
                    this.player.addLife(300);
                    break;
                }
                case 4: {
                    // Item 4 adds 30% of attack, rounded down, so 50 becomes 65. Items 4, 5, 8, 9
                    // and 10 each set the buff.
                    this.player.addAttack(this.player.attack * 30 / 100);
                    this.player.buff = (byte)index;
                    break;
                }
                case 5: {
                    this.player.addDefense(this.player.defense * 30 / 100);
                    this.player.buff = (byte)index;
                    break;
                }
                case 6: {
                    this.player.poisoned = false;
                    break;
                }
                case 7: {
                    // Item 7 doubles the current life.
                    this.player.addLife(this.player.life);
                    break;
                }
                case 8: {
                    this.player.buff = (byte)index;
                    break;
                }
                case 9: {
                    // Item 9 locks skill 7 until a won battle unlocks it again.
                    this.player.unlocked[7] = false;
                    this.updateSkillList();
                    this.player.buff = (byte)index;
                    break;
                }
                case 10: {
                    this.player.addAttack(this.player.attack * 4);
                    // Item 10 raises attack by four times its value and drops defense to zero.
                    this.player.addDefense(-this.player.defense);
                    this.player.buff = (byte)index;
                    break;
                }
                case 11: {
                    // Item 11 opens state 13, which redraws the map.
                    this.canvas.eventTimer = 0;
                    this.setState((byte)13);
                    break;
                }
            }
            this.player.items[index].count--;
        }
        this.refreshHud();
    }

    /**
     * An empty name loads no image. Both icons are cleared first, so an unused slot shows nothing
     * left over from the last skill.
     */
    private void loadBattleImages(final String skillImage, final String effectImage) {
        this.canvas.skillIcon = null;
        this.canvas.effectIcon = null;
        if (!skillImage.equals("")) {
            this.canvas.skillIcon = this.canvas.loadResourceImage(skillImage);
        }
        if (!effectImage.equals("")) {
            this.canvas.effectIcon = this.canvas.loadResourceImage(effectImage);
        }
    }

    /**
     * Works in two passes: it counts the unlocked skills, then fills skillIds with their indices
     * in ascending order.
     */
    private void updateSkillList() {
        this.skillIds = null;
        byte b = 0;
        this.skillCount = 0;
        for (int i = 0; i < this.player.unlocked.length; ++i) {
            if (this.player.unlocked[i]) {
                ++this.skillCount;
            }
        }
        this.skillIds = new byte[this.skillCount];
        for (int i = 0; i < this.player.unlocked.length; ++i) {
            if (this.player.unlocked[i]) {
                this.skillIds[b++] = (byte)i;
            }
        }
    }

    /**
     * Ends a skill's effects: attack and monster defense return to their startBattle values,
     * paralysis ends and both colours go back to 0.
     */
    private void resetBattleState() {
        this.player.attack = this.savedAttack;
        this.maps[this.mapIndex].entities[this.objIndex].defense = this.savedMonsterDefense;
        this.refreshHud();
        this.monsterParalysed = false;
        this.player.useRouteOne();
        GameEngine.heroAttackColor = 0;
        GameEngine.defenseColor = 0;
    }

    private void generateSequence() {
        for (int i = 0; i < this.sequence.length; i++) {
            // nextInt % 9 lies in -8..8, so abs plus 1 gives digits from 1 to 9.
            this.sequence[i] = (byte)(Math.abs(this.random.nextInt() % 9) + 1);
        }
        // The target skill is picked from the unlocked ones. Casting that same skill later doubles
        // its effect when five or more skills are unlocked.
        int randomIndex = Math.abs(this.random.nextInt() % this.skillCount);
        this.targetSkill = this.skillIds[randomIndex];
    }

    /**
     * A wrong digit is ignored without restarting the sequence. After six correct digits the skill
     * is ready for runBattleTurn.
     */
    public final void checkSequence(final int digit) {
        if (this.sequence[this.sequenceIndex] == digit) {
            this.sequenceIndex++;
        }
        if (this.sequenceIndex == this.sequence.length) {
            this.sequenceActive = false;
            this.skillReady = true;
        }
    }

    /**
     * x is the column and y is the row. The grid and the renderer are kept in step, and the new
     * tile's image is loaded, as the filled trap 89 may not be on the floor yet.
     */
    private void setTile(final int x, final int y, final int tile) {
        this.maps[this.mapIndex].grid[y][x] = (byte)tile;
        this.tileView.setCell(x, y, tile);
        this.preloadTileImage(tile);
    }

    /**
     * Adds one renderer slot for each odd code from 11 to 59, 25 in all. These are the codes that
     * loadMapData turns into NPC ids -1 to -25.
     */
    private void addNpcSlots() {
        for (int i = 11; i <= 59; i += 2) {
            this.tileView.addSlot(i);
            this.loadedCount++;
        }
    }

    /**
     * Clears every cached image, then pushes each grid cell to the renderer and reloads images
     * only for the cells drawn with their real value.
     */
    private void redrawMap() {
        for (int i = 0; i < this.canvas.imageCache.length; i++) {
            this.canvas.imageCache[i] = null;
        }
        for (int y = 0; y < this.maps[this.mapIndex].grid.length; y++) {
            for (int x = 0; x < this.maps[this.mapIndex].grid[y].length; x++) {
                // Until the hero has the demon eye (event 87), tile 81 is drawn as a wall and tile 83 as
                // floor. The grid keeps their real values.
                if (this.maps[this.mapIndex].grid[y][x] == 81 && !this.player.hasDemonEye) {
                    this.tileView.setCell(x, y, 2);
                } else if (this.maps[this.mapIndex].grid[y][x] == 83 && !this.player.hasDemonEye) {
                    this.tileView.setCell(x, y, 1);
                } else {
                    this.tileView.setCell(x, y, this.maps[this.mapIndex].grid[y][x]);
                    this.preloadTileImage(this.maps[this.mapIndex].grid[y][x]);
                }
            }
        }
    }

    /**
     * Negative NPC ids use cache slots -tile - 1, so -1 maps to 0 and -25 maps to 24. Map images
     * above 60 use tile - 36, so 61 maps to 25. Tiles of 60 or below need no extra image.
     */
    private void preloadTileImage(final int tile) {
        if (tile < 0) {
            if (this.canvas.imageCache[-tile - 1] != null) {
                return;
            }
            this.canvas.imageCache[-tile - 1] = this.canvas.loadResourceImage("/tiled_npc" + -tile);
        } else {
            if (tile <= 60 || this.canvas.imageCache[tile - 36] != null) {
                return;
            }
            this.canvas.imageCache[tile - 36] = this.canvas.loadResourceImage("/tiled_map" + (tile - 60));
        }
    }

    /**
     * Loads map images for tiles 61 to 80 only, using the same cache slot and name rule as
     * preloadTileImage.
     */
    private void loadTileImage(final int tile) {
        if (tile > 60 && tile < 81 && this.canvas.imageCache[tile - 36] == null) {
            this.canvas.imageCache[tile - 36] = this.canvas.loadResourceImage("/tiled_map" + (tile - 60));
        }
    }

    private void loadMap(final int index) {
        // Map 0 starts at column 0, row 5. Every other map places the player at mapX, mapY.
        if (index == 0) {
            this.player.col = 0;
            this.player.row = 5;
        } else {
            this.player.col = this.mapX;
            this.player.row = this.mapY;
        }
        // The map data is read and then ready is cleared, so later visits go through reloadMap and
        // keep opened doors, moved blocks and removed entities.
        this.loadMapData("map" + index);
        this.maps[index].ready = false;
        this.redrawMap();
        // The entities are built from the grid only after it has been filled and drawn.
        this.maps[index].buildEntities();
        moveDir = 0;
        this.moveCount = 0;
        GameScreen.heldKey = 0;
        // With moveDir at 0, animateMove recentres the camera on the new position.
        this.animateMove();
        this.refreshHud();
        this.mapLoaded = true;
        System.gc();
    }

    /**
     * Revisits a map without reading map data. The entities are rebuilt from the kept grid, and
     * the camera is reset directly as well as through animateMove.
     */
    private void reloadMap() {
        this.maps[this.mapIndex].buildEntities();
        if (!this.loadingSave) {
            this.player.col = this.mapX;
            this.player.row = this.mapY;
        }
        this.redrawMap();
        moveDir = 0;
        this.moveCount = 0;
        GameScreen.heldKey = 0;
        this.resetCamera();
        this.animateMove();
        this.refreshHud();
        this.mapLoaded = true;
        System.gc();
    }

    /**
     * Gives the pickup for code, then turns its cell into floor, removes its entity and shows
     * event 3 in state 10.
     */
    private void applyTileEvent(final int code) {
        switch (code) {
            case 71:
            case 72:
            case 73:
            case 74:
            case 75: {
                // Swords 71 to 75 add the entity's attack value, and shields 76 to 80 add its
                // defense value.
                this.player.sword = (byte)code;
                this.player.addAttack(this.maps[this.mapIndex].entities[this.objIndex].attack);
                this.lastMessage = this.maps[this.mapIndex].entities[this.objIndex].name;
                break;
            }
            case 76:
            case 77:
            case 78:
            case 79:
            case 80: {
                this.player.shield = (byte)code;
                this.player.addDefense(this.maps[this.mapIndex].entities[this.objIndex].defense);
                this.lastMessage = this.maps[this.mapIndex].entities[this.objIndex].name;
                break;
            }
            case 85: {
                this.player.hasMonsterBook = true;
                this.lastMessage = "\u602a\u7269\u56fe\u9274";
                break;
            }
            case 87: {
                // The demon eye shows every 81 and 83 of the current map at once. From then on,
                // redrawMap shows them on the other maps too.
                for (int i = 0; i < this.maps[this.mapIndex].grid.length; i++) {
                    for (int j = 0; j < this.maps[this.mapIndex].grid[i].length; j++) {
                        if (this.maps[this.mapIndex].grid[i][j] == 81 || this.maps[this.mapIndex].grid[i][j] == 83) {
                            this.tileView.setCell(j, i, this.maps[this.mapIndex].grid[i][j]);
                        }
                    }
                }
                this.player.hasDemonEye = true;
                this.lastMessage = "\u6076\u9b54\u4e4b\u773c";
                break;
            }
            case 86: {
                this.player.hasWings = true;
                this.lastMessage = "\u5929\u4f7f\u4e4b\u7ffc";
                break;
            }
            case 84: {
                this.player.hasMagicMap = true;
                this.lastMessage = "\u9b54\u6cd5\u5730\u56fe";
                break;
            }
            case 8:
            case 9:
            case 10: {
                // Codes 8 to 10 add items 0 to 2, and codes 61 to 69 add items 3 to 11; code 63,
                // for example, adds item 5.
                this.player.incrementItem(code - 8);
                this.lastMessage = this.player.items[code - 8].name;
                break;
            }
            case 61:
            case 62:
            case 63:
            case 64:
            case 65:
            case 66:
            case 67:
            case 68:
            case 69: {
                this.player.incrementItem(code - 58);
                this.lastMessage = this.player.items[code - 58].name;
                break;
            }
            case 70: {
                // Gives a random item from 1..11 plus 100 gold.
                final int item = Math.abs(this.random.nextInt() % 11) + 1;
                this.lastMessage = this.player.items[item].name;
                this.player.incrementItem(item);
                this.player.gold += 100;
                break;
            }
        }
        this.refreshHud();
        this.setTile(this.maps[this.mapIndex].entities[this.objIndex].col, this.maps[this.mapIndex].entities[this.objIndex].row, 1);
        this.maps[this.mapIndex].removeEntity(this.objIndex);
        GameScreen.heldKey = 0;
        this.canvas.frameCounter = 0;
        this.canvas.eventTimer = 0;
        GameScreen.pendingEvent = 3;
        this.setState((byte)10);
    }

    /**
     * Returns null for names over 32 characters, which RMS does not accept, and on any error. A
     * new store gets a one-byte record holding -1 as its first record, id 1, so later reads and
     * writes of record 1 find it.
     */
    private static RecordStore openStore(final String name) {
        if (name.length() > 32) {
            return null;
        }
        try {
            RecordStore recordStore = RecordStore.openRecordStore(name, true);
            if (recordStore.getNumRecords() == 0) {
                final byte[] array = {-1};
                recordStore.addRecord(array, 0, array.length);
            }
            return recordStore;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Runs a new SmsSender on its own thread. onTurnEnd later reads its static result and clears
     * its message.
     */
    public static void startBackgroundLoad() {
        final SmsSender r = new SmsSender();
        new Thread(r).start();
    }
}
