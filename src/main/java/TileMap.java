/**
 * One floor: an 11 by 11 grid of cell codes, rows then columns, and the units standing on it.
 * ready stays true until the floor has been read from map.cbm.
 */
public final class TileMap {
    public byte[][] grid = new byte[11][11];
    public boolean ready = true;
    public UnitTemplate[] entities;

    /**
     * One unit for every cell whose code UnitTemplate.configure knows: the monsters (negative
     * codes), the keys 8 to 10 and the objects 61 to 89. The column and the row of the cell are
     * kept on the unit, which is how interactAt finds a unit by its cell.
     */
    public final void buildEntities() {
        // The first pass only counts, so the array is sized exactly. The second pass fills it in
        // the same row-major order.
        int n = 0;
        for (int row = 0; row < this.grid.length; row++) {
            for (int col = 0; col < this.grid[row].length; col++) {
                if (isUnit(this.grid[row][col])) {
                    n++;
                }
            }
        }
        this.entities = new UnitTemplate[n];
        n = 0;
        for (int row = 0; row < this.grid.length; row++) {
            for (int col = 0; col < this.grid[row].length; col++) {
                if (isUnit(this.grid[row][col])) {
                    this.entities[n] = new UnitTemplate();
                    this.entities[n++].configure(this.grid[row][col], (byte)col, (byte)row);
                }
            }
        }
    }

    private static boolean isUnit(byte code) {
        // Codes outside these ranges, such as 0 to 7 and 11 to 60, make no unit.
        return (code >= -25 && code <= -1) || (code >= 8 && code <= 10) || (code >= 61 && code <= 89);
    }

    public final void removeEntity(int i) {
        // The slot becomes null rather than being removed, so the other units keep their indexes
        // and readers must skip nulls.
        this.entities[i] = null;
    }
}
