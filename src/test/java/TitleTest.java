/*
 * Checks the title flow through key presses: startup stays in state 16 until the logo and intro
 * end in state 15, and from there the help pages and the exit. The methods run in name order on
 * one running MIDlet, so c_, which ends it, must stay last.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start, the help pages and the exit, from the title screen. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleTest extends MidletHost {
    @Test
    public void a_startShowsTheLogosThenTheTitle() throws Exception {
        assertNotNull(screen);
        assertTrue(GameScreen.running);
        assertEquals(16, GameEngine.state);
        waitState(15);
        assertFalse(GameScreen.introActive || GameScreen.logoActive);
    }

    @Test
    public void b_helpPagesScrollAndGoBack() throws Exception {
        // Each DOWN on a help page moves textScroll by -15, and each UP moves it back by 15.
        press(DOWN, DOWN, SELECT);
        assertEquals(14, GameEngine.state);
        press(DOWN, DOWN);
        assertEquals(-30, screen.textScroll);
        press(UP);
        assertEquals(-15, screen.textScroll);
        // Five RIGHT presses leave the page cursor at 4, read as a Byte with get, and reset
        // textScroll to 0.
        press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertEquals(4, ((Byte)get(screen, "cursor")).intValue());
        assertEquals(0, screen.textScroll);
        press(LEFT);
        assertEquals(3, ((Byte)get(screen, "cursor")).intValue());
        press(SOFT_LEFT);
        assertEquals(15, GameEngine.state);
    }

    @Test
    public void c_exitEndsTheMidlet() throws Exception {
        press(DOWN, DOWN, DOWN, SELECT);
        // After exit, running is false and the MIDlet context lookup returns null.
        assertFalse(GameScreen.running);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(ZhengCheng.instance));
    }
}
