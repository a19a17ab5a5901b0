import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tiled layer in the engine's own tile numbering. Tiles 1 to 10 come from one sheet; from 11
 * on, each slot of an image cache gives as many tiles as its frame count, so a cache of frame
 * counts {2, 2, 1} gives tiles 11-12, 13-14 and 15. Cache slots are looked up when drawing, and
 * an empty slot draws nothing. A negative cell value -i shows animated slot i.
 */
public final class MapRenderer {
    private byte[][] cells;
    private int originX;
    private int originY;
    private Image tiles;
    private Image[] cache;
    private byte[] frames;
    private int[] firstTile;
    private int tileWidth;
    private int tileHeight;
    private Vector slots = new Vector();
    /**
     * This is the number of animated slots, so the lowest cell value that can be drawn is -count.
     */
    public int count;

    public MapRenderer(int columns, int rows) {
        this.cells = new byte[rows][columns];
    }

    public final void setImage(Image image, int width, int height) {
        this.tiles = image;
        this.tileWidth = width;
        this.tileHeight = height;
    }

    /**
     * frameCounts must be as long as images, and build must run after this call.
     */
    public final void setImages(Image[] images, int width, int height, byte[] frameCounts) {
        this.cache = images;
        this.frames = frameCounts;
    }

    /**
     * Works out the first tile number of every cache slot.
     */
    public final void build() {
        // build must run before any tile above 10 is drawn, because until then firstTile is null.
        this.firstTile = new int[this.frames.length];
        int tile = 11;
        for (int i = 0; i < this.frames.length; i++) {
            this.firstTile[i] = tile;
            tile += this.frames[i];
        }
    }

    /**
     * Adds animated slot -count, showing tile.
     */
    public final void addSlot(int tile) {
        this.slots.addElement(new Integer(tile));
        this.count = this.slots.size();
    }

    public final int getSlot(int index) {
        // A cell value of -i reads element i - 1, so cell -3 reads the third slot added.
        return ((Integer)this.slots.elementAt(-index - 1)).intValue();
    }

    public final void setSlot(int index, int tile) {
        this.slots.setElementAt(new Integer(tile), -index - 1);
    }

    public final void setCell(int column, int row, int value) {
        // The value is stored as a byte, so it must lie in -128 to 127.
        this.cells[row][column] = (byte)value;
    }

    public final void setOrigin(int x, int y) {
        this.originX = x;
        this.originY = y;
    }

    /**
     * Draws every cell from the origin; column and row name the cell the view is centred on,
     * which the origin already places.
     */
    public final void drawMap(Graphics g, int column, int row) {
        for (int y = 0; y < this.cells.length; y++) {
            for (int x = 0; x < this.cells[y].length; x++) {
                // Zero is an empty cell and is skipped.
                if (this.cells[y][x] != 0) {
                    this.drawSpecial(g, this.cells[y][x], this.originX + x * this.tileWidth, this.originY + y * this.tileHeight);
                }
            }
        }
    }

    /**
     * Draws tile id at (x, y), or for a negative id the tile its animated slot shows. The clip is
     * left on that cell.
     */
    public final void drawSpecial(Graphics g, int id, int x, int y) {
        if (id < 0) {
            id = this.getSlot(id);
        }
        Image image = null;
        int frame = 0;
        if (id >= 1 && id <= 10) {
            image = this.tiles;
            frame = id - 1;
        } else {
            // An id outside 1 to 10 that falls past the last slot matches nothing, so nothing is
            // drawn.
            for (int i = 0; i < this.firstTile.length; i++) {
                // build makes the slot ranges back to back, so at most one slot matches. A slot
                // with 0 frames matches none.
                if (id >= this.firstTile[i] && id < this.firstTile[i] + this.frames[i]) {
                    image = this.cache[i];
                    frame = id - this.firstTile[i];
                }
            }
        }
        if (image != null) {
            // The clip limits drawing to one tile. Shifting the sheet left puts the wanted frame
            // in it: frame 2 at a width of 16 is drawn at x - 32.
            g.setClip(x, y, this.tileWidth, this.tileHeight);
            g.drawImage(image, x - frame * this.tileWidth, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
