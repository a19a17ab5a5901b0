import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.microemu.app.Headless;

/**
 * Hosts the real MIDlet in the test's JVM, in MicroEmulator's headless mode with an empty
 * record store, and presses keys on its screen as the emulator does.
 */
public abstract class MidletHost {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22;
    static GameScreen screen;
    static GameEngine world;

    @BeforeClass
    public static void startMidlet() throws Exception {
        Headless.main(new String[] {"--usesystemclassloader", "ZhengCheng"});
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
        for (int i = 0; i < 500 && GameEngine.state != state; i++) {
            Thread.sleep(20);
        }
        org.junit.Assert.assertEquals(state, GameEngine.state);
    }

    /** Presses and releases a key, then lets the game loop run a few frames. */
    static void press(int... keys) throws InterruptedException {
        for (int key : keys) {
            screen.keyPressed(key);
            Thread.sleep(200);
            screen.keyReleased(key);
            Thread.sleep(100);
        }
    }
}
