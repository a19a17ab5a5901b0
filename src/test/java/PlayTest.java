/*
 * Starts a new game on the floors read from the game's data and plays it with key presses. Each
 * test goes on from where the last one left the hero, and place jumps him between cells. The
 * checks read the hero's fields and the cell codes of floor 0, so a change to the shipped floors
 * changes the coordinates these tests need.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game on the shipped floors, played with the keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends MidletHost {
    @Test
    public void a_newGameScrollsTheStoryThenFloorOne() throws Exception {
        // The title is state 15 and the scrolling story is state 17. Floor one starts the hero at
        // column 0, row 5.
        waitState(15);
        press(SELECT);
        assertEquals(17, GameEngine.state);
        press(SELECT);
        waitFloorPopup();
        assertEquals(0, world.mapIndex);
        assertEquals(0, world.player.col);
        assertEquals(5, world.player.row);
    }

    @Test
    public void b_walkingMovesOneCellWallsAndEdgesStop() throws Exception {
        press(RIGHT);
        assertEquals(1, world.player.col);
        // The cell above (1, 5) blocks, and the second press left stops at the edge, column 0.
        press(UP);
        assertEquals(5, world.player.row);
        press(LEFT, LEFT);
        assertEquals(0, world.player.col);
        assertEquals(5, world.player.row);
    }

    @Test
    public void c_keysOpenDoorsOneKeyEach() throws Exception {
        place(5, 3);
        // Without a key, the door code 5 at (5, 2) stays shut.
        press(UP);
        assertEquals(5, cell(0, 5, 2));
        place(0, 1);
        // The key at (0, 0) is picked up with pendingEvent 3, and the hero stays on row 1.
        press(UP);
        assertEquals(3, GameScreen.pendingEvent);
        assertEquals(1, world.player.items[0].count);
        waitState(0);
        assertEquals(1, world.player.row);
        place(5, 3);
        press(UP);
        // The door opens to code 1 and uses up the one key.
        assertEquals(1, cell(0, 5, 2));
        assertEquals(0, world.player.items[0].count);
    }

    @Test
    public void d_pickUpsGiveTheirValues() throws Exception {
        place(5, 0);
        press(LEFT);
        // The sword at (4, 0) adds 20 attack: 12 + 20 = 32.
        assertEquals(71, world.player.sword);
        assertEquals(32, world.player.attack);
        assertEquals("\u7cbe\u94a2\u5251", world.lastMessage);
        waitState(0);
        place(1, 9);
        press(LEFT);
        assertEquals(100, world.player.gold);
        int items = 0;
        for (int i = 0; i < world.player.items.length; i++) {
            items += world.player.items[i].count;
        }
        assertEquals(1, items);
        waitState(0);
    }

    @Test
    public void e_hiddenWallTrapAndBlock() throws Exception {
        place(9, 2);
        press(UP);
        // Walking into (9, 1) turns the cell into 1, code 1.
        assertEquals(1, cell(0, 9, 1));
        place(3, 6);
        press(DOWN);
        assertEquals(5, GameScreen.pendingEvent);
        // The trap at (3, 7) costs 100 life and the hero steps onto it.
        assertEquals(900, world.player.life);
        waitState(0);
        assertEquals(7, world.player.row);
        place(5, 7);
        press(DOWN);
        // Pushing the block leaves code 1 behind and puts code 89 one cell further, with its image
        // kept at cache index 89 - 36.
        assertEquals(1, cell(0, 5, 8));
        assertEquals(89, cell(0, 5, 9));
        assertNotNull(screen.imageCache[89 - 36]);
        press(DOWN, DOWN);
        assertEquals(9, world.player.row);
    }

    @Test
    public void f_stairsUpAndBackDownKeepTheFloor() throws Exception {
        place(9, 5);
        press(RIGHT);
        waitFloorPopup();
        assertEquals(1, world.mapIndex);
        assertEquals(10, world.player.col);
        assertEquals(5, world.player.row);
        press(DOWN, UP);
        waitFloorPopup();
        assertEquals(0, world.mapIndex);
        assertEquals(10, world.player.col);
        // Floor 0 keeps its taken key and its moved block across the trip up and back down.
        assertEquals(1, cell(0, 0, 0));
        assertEquals(89, cell(0, 5, 9));
    }

    @Test
    public void g_aTrapUnderTenLifeEndsTheGameAndSelectStartsAgain() throws Exception {
        world.player.life = 9;
        place(3, 6);
        // The trap's 100 damage is more than 9 life, so the game ends in state 9. SELECT then
        // reloads floor 0, with the key back at (0, 0).
        press(DOWN);
        waitState(9);
        press(SELECT);
        waitFloorPopup();
        assertEquals(1000, world.player.life);
        assertEquals(0, world.player.col);
        assertEquals(8, cell(0, 0, 0));
    }
}
