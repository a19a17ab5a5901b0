import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames of one size cut from a single row of an image, shown two at a time: pair p is frames
 * 2p and 2p + 1, and frameIndex picks one of them.
 */
public final class SpriteSheet {
    private Image image;
    private int frameWidth;
    private int frameHeight;
    private int pair;
    public int frameIndex;
    public int screenX;
    public int screenY;

    public SpriteSheet(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    /**
     * Shows the first frame of pair p.
     */
    public final void setPair(int p) {
        this.pair = p;
        this.frameIndex = 0;
    }

    public final void setOffset(int x, int y) {
        this.screenX = x;
        this.screenY = y;
    }

    public final void nextFrame() {
        // The frame toggles between 0 and 1, and any other value returns to 0.
        this.frameIndex = this.frameIndex == 0 ? 1 : 0;
    }

    public final void drawCurrent(Graphics g, int w, int h) {
        this.drawFrame(g, this.screenX, this.screenY, w, h, this.pair, this.frameIndex);
    }

    /**
     * Draws the given frame of a pair at (x, y), then sets the clip back to (0, 0, w, h).
     */
    public final void drawFrame(Graphics g, int x, int y, int w, int h, int pair, int frame) {
        g.setClip(x, y, this.frameWidth, this.frameHeight);
        // The frame number is pair * 2 + frame, so pair 1, frame 1 at a width of 16 draws the
        // image at x - 48.
        g.drawImage(this.image, x - (pair * 2 + frame) * this.frameWidth, y, Graphics.TOP | Graphics.LEFT);
        // Setting the clip back to the whole screen keeps later drawing from being confined to
        // this frame.
        g.setClip(0, 0, w, h);
    }
}
