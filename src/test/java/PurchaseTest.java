/*
 * Checks the purchase prompt, state 20, with SmsSender's answer standing as result 1, unpaid,
 * unless a test sets it. Refusing leaves the hero's spirit and floor as they were. Setting result
 * 0 and done by hand plays a paid answer: floor 11 opens and the run can be finished.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The key shop and floor 11 behind the purchase prompt; the billing stand-in answers unpaid. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest extends MidletHost {
    @Test
    public void a_keyShopPurchaseIsRefusedAndCancelled() throws Exception {
        newGame();
        press(SOFT_LEFT);
        assertEquals(19, GameEngine.state);
        // Choosing a shop entry opens the prompt with menuChoice 1.
        press(DOWN, SOFT_RIGHT);
        assertEquals(20, GameEngine.state);
        assertEquals(1, GameEngine.menuChoice);
        press(SOFT_RIGHT);
        waitState(19);
        assertEquals(0, world.player.spirit);
        press(SOFT_RIGHT, SOFT_LEFT);
        assertEquals(19, GameEngine.state);
        press(SOFT_LEFT);
        assertEquals(0, GameEngine.state);
    }

    @Test
    public void b_floorElevenStaysBehindThePrompt() throws Exception {
        place(9, 5);
        press(RIGHT);
        waitFloorPopup();
        for (int floor = 1; floor < 9; floor++) {
            // Each floor's up stairs sit at column 0 of row 0 or row 10, on alternate floors.
            place(1, floor % 2 == 1 ? 0 : 10);
            press(LEFT);
            waitFloorPopup();
            assertEquals(floor + 1, world.mapIndex);
        }
        place(1, 0);
        press(LEFT);
        assertEquals(20, GameEngine.state);
        // The stairs on floor 10 ask first, with menuChoice 8. Refusing keeps the hero on mapIndex
        // 9, and floor 11 stays unread.
        assertEquals(8, GameEngine.menuChoice);
        press(SOFT_RIGHT);
        waitState(0);
        assertEquals(9, world.mapIndex);
        assertEquals(1, world.player.col);
        assertTrue(world.maps[10].ready);
    }

    @Test
    public void c_paidFloorElevenAndTheEnding() throws Exception {
        press(LEFT);
        assertEquals(20, GameEngine.state);
        SmsSender.result = 0;
        // This is the paid answer, which the game loop passes on once done is set.
        SmsSender.done = true;
        waitFloorPopup();
        assertEquals(10, world.mapIndex);
        assertTrue(world.premiumUnlocked);
        // Code -25 is put right of the hero, and the huge stats make sure he wins it. The win
        // leads to state 8, and SELECT goes back to the title.
        world.maps[10].grid[0][1] = -25;
        world.maps[10].buildEntities();
        world.player.attack = 100000;
        world.player.life = 100000;
        press(RIGHT);
        assertEquals(1, GameEngine.state);
        press(SELECT);
        waitState(8);
        press(SELECT);
        assertEquals(15, GameEngine.state);
    }
}
