import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: it creates the game screen once and runs its loop on a thread of its own.
 */
public final class ZhengCheng extends MIDlet {
    public static ZhengCheng instance;
    private GameScreen screen;

    public ZhengCheng() {
        instance = this;
    }

    protected void startApp() {
        // startApp can be called again after a pause, and the null check keeps it to one screen
        // and one loop thread.
        if (this.screen == null) {
            // A GameCanvas made with true would swallow the game keys the handlers read.
            this.screen = new GameScreen(Display.getDisplay(this), false);
            // running is set before the thread starts, so the loop does not end on its first
            // check.
            GameScreen.running = true;
            this.screen.show();
            new Thread(this.screen).start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // Clearing running lets the loop thread leave its loop.
        GameScreen.running = false;
    }

    public final void exit() {
        this.destroyApp(true);
        this.notifyDestroyed();
    }
}
