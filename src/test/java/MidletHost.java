import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Hosts the real MIDlet in the test's JVM, in MicroEmulator's headless mode with an empty
 * record store, and presses keys on its screen as the emulator does. Each test class runs in a
 * JVM of its own.
 */
public abstract class MidletHost {
    /**
     * These are the key codes the emulator passes to keyPressed.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    static GameScreen screen;
    static GameEngine world;
    /** The emulator's record store: kept in memory, or in files under user.home. */
    static String rms = "memory";

    @BeforeClass
    public static void startMidlet() throws Exception {
        // Loading with the system class loader makes the test read the same static fields the
        // MIDlet writes.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", rms, "ZhengCheng"});
        // The loop waits up to 200 * 20 ms for the game screen to appear.
        for (int i = 0; i < 200 && !(current() instanceof GameScreen); i++) {
            Thread.sleep(20);
        }
        screen = (GameScreen)current();
        world = (GameEngine)get(screen, "world");
    }

    static Object current() {
        return ZhengCheng.instance == null ? null : Display.getDisplay(ZhengCheng.instance).getCurrent();
    }

    static Object get(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static void waitState(int state) throws InterruptedException {
        waitUntil(() -> GameEngine.state == state);
        org.junit.Assert.assertEquals(state, GameEngine.state);
    }

    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // After 1000 * 20 ms it gives up without failing; callers assert afterwards.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
    }

    /** Holds each key until the game loop has run a whole frame with it, then lets it run a few more. */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            screen.keyPressed(key);
            // Waiting for two tick changes makes sure that at least one whole frame ran with the
            // key held.
            for (int frames = 0; frames < 2; frames++) {
                byte tick = screen.tick;
                for (int i = 0; i < 20 && screen.tick == tick; i++) {
                    Thread.sleep(5);
                }
            }
            screen.keyReleased(key);
            // The pause gives the step or menu that the key began time to finish.
            Thread.sleep(300);
        }
    }

    /** From the title: a new game, past the story and the floor popup. */
    static void newGame() throws InterruptedException {
        waitState(15);
        press(SELECT);
        waitState(17);
        press(SELECT);
        waitFloorPopup();
    }

    /** Waits until the floor just entered has shown its popup and gone back to the map. */
    static void waitFloorPopup() throws InterruptedException {
        // The popup has been shown once the map load is done and the event is 4; waitState then
        // waits for the map.
        waitUntil(() -> !world.mapLoaded && GameEngine.state == 0 && GameScreen.pendingEvent == 4);
        waitState(0);
    }

    /** Puts the hero on a cell of the current floor, as the teleport does. */
    static void place(int column, int row) throws InterruptedException {
        // Placing the hero during a step would let that step overwrite the new cell.
        waitUntil(() -> GameEngine.moveDir == 0);
        world.player.col = (byte)column;
        world.player.row = (byte)row;
        Thread.sleep(100);
    }

    static byte cell(int floor, int column, int row) {
        // The grid is indexed row first.
        return world.maps[floor].grid[row][column];
    }
}
