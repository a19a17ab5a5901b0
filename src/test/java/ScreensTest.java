/*
 * Drives one game through key presses and checks the engine state and player fields after each
 * step. The methods run in name order, and only the first one calls newGame, so each later test
 * starts where the one before it left the player, with the same items and flags. Moving, removing
 * or adding a test changes the positions and flags that later tests depend on. A test often waits
 * for a floor popup or for state 0 before it presses the next key, because moves and fights finish
 * asynchronously.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The screens opened from the map with the keys, on floors 1 to 3. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreensTest extends MidletHost {
    @Test
    public void a_statusAndItems() throws Exception {
        newGame();
        // Key code 48 is the MIDP number key 0; pressing it once opens state 18 and pressing it
        // again returns to state 0.
        press(48);
        assertEquals(18, GameEngine.state);
        press(48);
        assertEquals(0, GameEngine.state);
        // One each of items 11 and 3 are given before key 1 (code 49) opens state 6; shopItems
        // lists them by index as {3, 11}, not in the order they were set.
        world.player.items[11].count = 1;
        world.player.items[3].count = 1;
        press(49);
        assertEquals(6, GameEngine.state);
        assertArrayEquals(new byte[] {3, 11}, GameScreen.shopItems);
        press(SELECT);
        // SELECT uses the first listed item, index 3, which leaves life at 1300.
        assertEquals(1300, world.player.life);
        press(RIGHT, SELECT);
        assertEquals(13, GameEngine.state);
        press(RIGHT, RIGHT, SELECT);
        assertEquals(0, GameEngine.state);
        assertEquals(2, world.player.col);
        assertEquals(5, world.player.row);
    }

    @Test
    public void b_monsterBookAndMagicMapOnceFound() throws Exception {
        // Stepping right from (9, 5) changes floor; key 3 (code 51) then does nothing, because the
        // monster book has not been found yet.
        place(9, 5);
        press(RIGHT);
        waitFloorPopup();
        press(51);
        assertEquals(0, GameEngine.state);
        place(7, 0);
        press(RIGHT);
        assertTrue(world.player.hasMonsterBook);
        waitState(0);
        press(51);
        assertEquals(4, GameEngine.state);
        // The book lists five monster kinds, and one RIGHT scrolls the list to -40.
        assertEquals(5, GameScreen.monsterKinds);
        press(RIGHT);
        assertEquals(-40, GameScreen.scrollOffset);
        press(51);
        place(9, 0);
        press(RIGHT);
        waitState(0);
        // Key 9 (code 57) opens state 3 only after the item at (9, 0) is picked up; closing it
        // resets dragX to 0.
        press(57);
        assertEquals(3, GameEngine.state);
        press(LEFT);
        assertTrue(GameScreen.dragX > 0);
        press(57);
        assertEquals(0, GameEngine.state);
        assertEquals(0, GameScreen.dragX);
    }

    @Test
    public void c_wingsTeleportToAVisitedFloor() throws Exception {
        place(1, 0);
        press(LEFT);
        waitFloorPopup();
        assertEquals(2, world.mapIndex);
        place(1, 2);
        press(RIGHT);
        waitState(0);
        // Attack is raised to 1000 so that the fight at (8, 0) is won before the test waits for
        // pending event 2.
        world.player.attack = 1000;
        place(8, 0);
        press(RIGHT, SELECT);
        waitUntil(() -> GameScreen.pendingEvent == 2);
        waitState(0);
        press(RIGHT, RIGHT);
        assertTrue(world.player.hasDemonEye);
        waitState(0);
        // Key 7 (code 55) opens state 5; choosing after three DOWNs leaves mapIndex at 2, and two
        // UPs then select floor 1 at column 10, row 5.
        press(55);
        assertEquals(5, GameEngine.state);
        press(DOWN, DOWN, DOWN, SELECT);
        assertEquals(2, world.mapIndex);
        press(UP, UP, SELECT);
        waitFloorPopup();
        assertEquals(1, world.mapIndex);
        assertEquals(10, world.player.col);
        assertEquals(5, world.player.row);
    }

    @Test
    public void d_traderTutorAndShop() throws Exception {
        place(1, 6);
        press(LEFT);
        assertEquals(12, GameEngine.state);
        // Spirit and gold are preset so the results are known: two SELECTs add 5 attack and use
        // all 20 spirit.
        world.player.spirit = 20;
        world.player.gold = 100;
        int attack = world.player.attack;
        press(SELECT, SELECT);
        assertEquals(attack + 5, world.player.attack);
        assertEquals(0, world.player.spirit);
        press(SOFT_LEFT, DOWN, SELECT);
        assertEquals(7, GameEngine.state);
        press(SELECT);
        assertEquals(1, world.player.items[0].count);
        assertEquals(100 - world.player.items[0].price, world.player.gold);
        // Selling item 0 back restores gold to exactly 100, so the sell price here equals the buy
        // price.
        press(RIGHT, SELECT);
        assertEquals(0, world.player.items[0].count);
        assertEquals(100, world.player.gold);
        press(SOFT_LEFT, DOWN, DOWN, SELECT);
        assertEquals(0, GameEngine.state);
    }

    @Test
    public void e_hidingTheScreenPausesAndStopsTheMusicUntilSelect() throws Exception {
        assertEquals(1, screen.musicState);
        // Making a Form current hides the game canvas, and the sleep gives the hide notice time to
        // pause the game and set musicState to 2.
        Display.getDisplay(ZhengCheng.instance).setCurrent(new Form("hidden"));
        Thread.sleep(200);
        assertTrue(GameScreen.paused);
        assertEquals(2, screen.musicState);
        screen.show();
        int row = world.player.row;
        // While paused, DOWN does not move the player; only SELECT resumes the game and the music.
        press(DOWN);
        assertEquals(row, world.player.row);
        press(SELECT);
        assertFalse(GameScreen.paused);
        assertEquals(1, screen.musicState);
    }

    @Test
    public void f_menuMusicSaveHelpAndTitle() throws Exception {
        press(SOFT_RIGHT);
        assertEquals(2, GameEngine.state);
        press(SELECT);
        // The first SELECT in menu state 2 clears the screen's field named player, as read by get,
        // and the second SELECT sets it again.
        assertNull(get(screen, "player"));
        press(SELECT);
        assertNotNull(get(screen, "player"));
        press(DOWN, SELECT);
        assertEquals(0, GameEngine.state);
        assertEquals(4, world.coinBonus);
        press(SOFT_RIGHT, DOWN, DOWN, SELECT);
        assertEquals(14, GameEngine.state);
        press(SOFT_LEFT);
        assertEquals(2, GameEngine.state);
        press(DOWN, DOWN, DOWN, SELECT);
        assertEquals(15, GameEngine.state);
    }
}
