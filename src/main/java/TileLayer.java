/**
 * A grid of tiles cut from one sheet. Each cell holds a 1-based tile index (0 is empty) in its
 * low 16 bits and the transform bits in the high 16; Device sets the cells and the view window
 * and draws it.
 */
public class TileLayer {
    public int cols;
    public int rows;
    public Bitmap sheet;
    public int tileW;
    public int tileH;
    public int[] cells;
    public int viewX;
    public int viewY;
    public int viewW;
    public int viewH;

    public TileLayer(int cols, int rows, Bitmap sheet, int tileW, int tileH) {
        this.cols = cols;
        this.rows = rows;
        this.sheet = sheet;
        this.tileW = tileW;
        this.tileH = tileH;
        // Every cell starts at 0, the empty index, so a new layer draws nothing until its cells
        // are set.
        cells = new int[cols * rows];
    }
}
