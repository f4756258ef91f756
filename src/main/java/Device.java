import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The game's layer over MIDP: resources by id, images and palette swaps, a bit reader, tile
 * layers, keys and a few shared values; all state is static.
 */
public class Device {

    public static Canvas canvas;
    public static Random random;
    /** The global colour table from GameCanvas.init (resource 297); Game draws its UI with it. */
    public static int[] colors;
    public static int mode;
    public static int bitPos;
    private static byte[] bitBuffer;

    /**
     * The MIDlet and the logical screen size, then 12, 12 and 1 from GameCanvas: this device needs
     * none of them beyond starting its random numbers.
     */
    public static void init(MIDlet m, int w, int h, int a, int b, int c) {
        random = new Random();
    }

    /** GameCanvas passes null for both extra tables. */
    public static void setPalette(int[] table, Object a, Object b) {
        colors = table;
    }

    public static void shutdown() {
        canvas = null;
        colors = null;
        bitBuffer = null;
    }

    /** Mode 2 is set on entering each menu stage. */
    public static void setMode(int m) {
        mode = m;
    }

    /** Nothing can be redrawn before the canvas is bound. */
    public static boolean hasNoCanvas() {
        return canvas == null;
    }

    /** The # key asks for a fresh paint of the whole canvas. */
    public static void repaint() {
        if (canvas != null) {
            canvas.repaint();
        }
    }

    /**
     * Arrows and fire give their game actions (up 1, left 2, right 5, down 6, fire 8); the number
     * keys 1, 3, 5, 7, 9 and # keep their own codes; anything else gives 0.
     */
    public static int mapKey(Canvas c, int keyCode) {
        // Number keys return before the game-action lookup, so 5 stays KEY_NUM5 even where it also
        // means FIRE; Game accepts both.
        switch (keyCode) {
            case Canvas.KEY_NUM1:
            case Canvas.KEY_NUM3:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9:
            case Canvas.KEY_POUND:
                return keyCode;
            default:
                break;
        }
        int action;
        try {
            // getGameAction throws IllegalArgumentException for a code that is no key; such a code
            // gives 0.
            action = c.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case Canvas.UP:
            case Canvas.DOWN:
            case Canvas.LEFT:
            case Canvas.RIGHT:
            case Canvas.FIRE:
                return action;
            default:
                return 0;
        }
    }

    /** Sine of angle, 256 steps a turn, scaled by 65536. */
    public static int sineOffset(int angle) {
        // Only the low 8 bits of angle count, so -64 acts as 192. Angle 64 gives 65536, angle 192
        // gives -65536.
        return (int) (Math.sin((angle & 0xFF) * Math.PI / 128.0) * 65536.0);
    }

    /** Reads resource resId (the jar file /res/resId) whole; null when there is none. */
    public static ByteReader openReader(int resId) {
        InputStream in = Device.class.getResourceAsStream("/res/" + resId);
        if (in == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        try {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
        } catch (java.io.IOException e) {
            return null;
        }
        ByteReader r = new ByteReader();
        r.data = out.toByteArray();
        return r;
    }

    /** The whole length of the resource; pos does not move. */
    public static int readLength(ByteReader r) {
        return r.data.length;
    }

    public static byte[] readBytes(ByteReader r, int n) {
        byte[] out = new byte[n];
        // Throws when fewer than n bytes remain, before pos moves.
        System.arraycopy(r.data, r.pos, out, 0, n);
        r.pos += n;
        return out;
    }

    /** Table and palette resources start with a fixed 7-byte header. */
    public static void skipHeader(ByteReader r) {
        r.pos += 7;
    }

    /**
     * The PNG resource's own palette, 16 colours packed as putColor packs them; colours it lacks
     * stay black.
     */
    public static byte[] readPngPalette(int resId) {
        byte[] png = openReader(resId).data;
        byte[] pal = new byte[48];
        // Bytes 0-7 are the PNG signature. Each chunk is a 4-byte length, a 4-byte type, the data
        // and a 4-byte CRC, hence the step of 12 + len.
        int p = 8;
        while (p + 8 <= png.length) {
            int len = ((png[p] & 0xFF) << 24) | ((png[p + 1] & 0xFF) << 16) | ((png[p + 2] & 0xFF) << 8) | (png[p + 3] & 0xFF);
            if (png[p + 4] == 'P' && png[p + 5] == 'L' && png[p + 6] == 'T' && png[p + 7] == 'E') {
                // At most 48 bytes, 16 colours of three bytes; a longer palette is cut.
                System.arraycopy(png, p + 8, pal, 0, Math.min(len, 48));
                break;
            }
            p += 12 + len;
        }
        return pal;
    }

    /** Colour index 0..15 as three bytes R, G, B; the alpha is not kept, colour 0 is transparent. */
    public static void putColor(byte[] pal, int index, int argb) {
        pal[index * 3] = (byte) (argb >> 16);
        pal[index * 3 + 1] = (byte) (argb >> 8);
        pal[index * 3 + 2] = (byte) argb;
    }

    public static Bitmap loadBitmap(int resId, int flags) {
        ByteReader r = openReader(resId);
        Bitmap b = new Bitmap();
        b.images[0] = Image.createImage(r.data, 0, r.data.length);
        b.resourceId = resId;
        return b;
    }

    /**
     * A new Bitmap of src with each pixel of source colour i drawn in colour i of palette, and
     * colour 0 transparent; flags are not used.
     */
    public static Bitmap applyPalette(Bitmap src, byte[] palette, int flags) {
        Image img = src.images[0];
        int w = img.getWidth();
        int h = img.getHeight();
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        byte[] own = readPngPalette(src.resourceId);
        for (int p = 0; p < px.length; p++) {
            // Fully transparent pixels stay transparent whatever entry 0 of the palette is.
            if ((px[p] >>> 24) == 0) {
                continue;
            }
            int rgb = px[p] & 0xFFFFFF;
            // The first matching entry wins, and a pixel matching none keeps its colour. Entries
            // the PNG lacks read as black, so an opaque black pixel can match one of them.
            for (int i = 0; i < 16; i++) {
                if (rgb == color(own, i)) {
                    px[p] = i == 0 ? 0 : 0xFF000000 | color(palette, i);
                    break;
                }
            }
        }
        Bitmap b = new Bitmap();
        b.images[0] = Image.createRGBImage(px, w, h, true);
        b.resourceId = src.resourceId;
        return b;
    }

    private static int color(byte[] pal, int i) {
        return ((pal[i * 3] & 0xFF) << 16) | ((pal[i * 3 + 1] & 0xFF) << 8) | (pal[i * 3 + 2] & 0xFF);
    }

    public static void release(Bitmap b) {
        if (b != null) {
            b.images[0] = null;
        }
    }

    public static void release(TileLayer t) {
        if (t != null) {
            t.cells = null;
            t.sheet = null;
        }
    }

    public static void startBits(byte[] buf) {
        bitBuffer = buf;
        bitPos = 0;
    }

    /** The next n bits, most significant first. */
    public static int readBits(int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            // Bit 0 is the top bit of byte 0: with a buffer starting 0xA0, readBits(3) gives 5.
            // Reading past the buffer throws.
            v = (v << 1) | ((bitBuffer[bitPos >> 3] >> (7 - (bitPos & 7))) & 1);
            bitPos++;
        }
        return v;
    }

    /** tile is 1-based (0 empty); transform bits 1 and 2 flip the tile, bit 8 marks it. */
    public static void setTile(TileLayer t, int col, int row, int tile, int transform, boolean b) {
        // Tile in the low 16 bits, transform from bit 16. paintTileLayer uses only the two lowest
        // transform bits, so bit 8 is kept but never drawn.
        t.cells[row * t.cols + col] = tile | (transform << 16);
    }

    /** The window of the layer, in layer pixels, that paintTileLayer draws. */
    public static void setTileBounds(TileLayer t, int x, int y, int w, int h) {
        t.viewX = x;
        t.viewY = y;
        t.viewW = w;
        t.viewH = h;
    }

    /** Draws the view window with its top-left corner at x, y. */
    public static void paintTileLayer(TileLayer t, Graphics g, int x, int y) {
        Image sheet = t.sheet.images[0];
        int perRow = sheet.getWidth() / t.tileW;
        int cx = g.getClipX();
        int cy = g.getClipY();
        int cw = g.getClipWidth();
        int ch = g.getClipHeight();
        g.clipRect(x, y, t.viewW, t.viewH);
        // With viewX 20 and 16-pixel tiles, drawing starts at column 1, 4 pixels left of x, and
        // the clip hides that strip.
        int c0 = t.viewX / t.tileW;
        int r0 = t.viewY / t.tileH;
        // Only the far edges are clamped to the grid; a view starting left of or above the layer
        // is not.
        int c1 = Math.min(t.cols - 1, (t.viewX + t.viewW - 1) / t.tileW);
        int r1 = Math.min(t.rows - 1, (t.viewY + t.viewH - 1) / t.tileH);
        for (int row = r0; row <= r1; row++) {
            for (int col = c0; col <= c1; col++) {
                int cell = t.cells[row * t.cols + col];
                // Cell value 0 is empty and value 1 is the first tile of the sheet. With 16-pixel
                // tiles on a 128-pixel sheet, value 10 is drawn from 16, 16.
                int tile = (cell & 0xFFFF) - 1;
                if (tile < 0) {
                    continue;
                }
                // Transform values 0-3 are MIDP's none, mirror-rotate-180, mirror and rotate-180,
                // so bit 1 flips vertically and bit 2 horizontally.
                g.drawRegion(sheet, (tile % perRow) * t.tileW, (tile / perRow) * t.tileH, t.tileW, t.tileH,
                        (cell >> 16) & 3, x + col * t.tileW - t.viewX, y + row * t.tileH - t.viewY,
                        Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(cx, cy, cw, ch);
    }
}
