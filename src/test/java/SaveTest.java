import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Continue, and a game saved from the menu continued after a restart of the MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends MidletHost {
    /** Shadows the host's start: records kept in files, in a home of the test's own, outlast the MIDlet. */
    @BeforeClass
    public static void startMidlet() throws Exception {
        rms = "file";
        // A home of its own for each run means no earlier save exists, and the records outlast the
        // MIDlet.
        System.setProperty("user.home", System.getProperty("java.io.tmpdir") + "/tower-" + System.nanoTime());
        MidletHost.startMidlet();
    }

    @Test
    public void a_continueWithNoSaveStartsANewGame() throws Exception {
        waitState(15);
        // DOWN and SELECT choose continue, and with no save it starts a new game.
        press(DOWN, SELECT);
        waitFloorPopup();
        assertEquals(0, world.mapIndex);
        assertEquals(1000, world.player.life);
        place(9, 5);
        press(RIGHT);
        waitFloorPopup();
        press(DOWN, UP);
        waitFloorPopup();
        assertEquals(0, world.mapIndex);
        assertEquals(10, world.player.col);
        assertEquals(5, world.player.row);
    }

    @Test
    public void b_aSavedGameSurvivesARestart() throws Exception {
        place(9, 5);
        // A quick battle with the monster at (9, 4) is fought before saving.
        press(UP, SELECT);
        waitUntil(() -> GameScreen.pendingEvent == 2);
        waitState(0);
        int life = world.player.life;
        // This saves from the menu, which the test checks through coinBonus.
        press(SOFT_RIGHT, DOWN, SELECT);
        assertEquals(4, world.coinBonus);
        ZhengCheng.instance.exit();
        Thread.sleep(300);
        // A restarted MIDlet runs in a new VM, where the classes' statics start afresh.
        GameEngine.state = 16;
        GameScreen.gameStage = 0;
        GameScreen.paused = false;
        MidletHost.startMidlet();
        waitState(15);
        press(DOWN, SELECT);
        waitFloorPopup();
        assertEquals(4, world.coinBonus);
        assertEquals(life, world.player.life);
        assertEquals(9, world.player.col);
        assertEquals(5, world.player.row);
        // The monster beaten before the save stays gone after the restart.
        assertEquals(1, cell(0, 9, 4));
    }
}
