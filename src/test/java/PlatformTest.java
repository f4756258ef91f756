import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** Device's rules that the jobs rest on: palette swaps, bit reading, keys, tile layers. */
public class PlatformTest {

    @BeforeClass
    public static void phone() {
        Phone.start();
    }

    private static int argb(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0];
    }

    @Test
    public void aPaletteSwapRedrawsEachColourAndMakesColourZeroClear() {
        // Test image 900: one pixel of its colour 0, one of its colour 1.
        byte[] palette = new byte[48];
        Device.putColor(palette, 0, 0x123456);
        Device.putColor(palette, 1, 0xFF00C000);
        Bitmap swapped = Device.applyPalette(Device.loadBitmap(900, 0), palette, -1);
        // Colour 0 comes out with alpha 0 whatever colour was put there; >>> keeps the alpha
        // unsigned.
        assertEquals(0, argb(swapped.images[0], 0, 0) >>> 24);
        assertEquals(0xFF00C000, argb(swapped.images[0], 1, 0));

        // In play the monster sheet comes through palette 10; the item sheet beside it does not.
        Phone.newGame();
        byte[] data = (byte[]) GameUi.getCached(Game.spriteSlots[4]);
        // data[1] is the monster sheet and data[3] the item sheet.
        assertEquals(0xFFA040E0, argb(((Bitmap) GameUi.getCached(data[1])).images[0], 5, 5));
        assertEquals(0xFFE6B428, argb(((Bitmap) GameUi.getCached(data[3])).images[0], 5, 5));
        // The item sheet is kept under its own id, so a lookup without a palette finds it.
        assertEquals(data[3], GameUi.findCached(27, -1));
    }

    @Test
    public void releasingOneAnimationKeepsWhatAnotherStillLists() {
        Phone.newGame();
        byte[] hero = (byte[]) GameUi.getCached(Game.spriteSlots[0]);
        byte[] monsters = (byte[]) GameUi.getCached(Game.spriteSlots[4]);
        // Both files list region table 296, which the hero's file, loaded first, put in a later slot.
        assertEquals(hero[2], monsters[2]);
        // Releasing the hero's file frees what only it lists, like its sheet, while the table the
        // monsters' file shares stays.
        GameUi.releaseCached(Game.spriteSlots[0], 3);
        assertNull(GameUi.getCached(hero[1]));
        assertNotNull(GameUi.getCached(monsters[2]));
    }

    @Test
    public void aWaveStripCutsItsLastBandAtTheBitmapBottom() {
        // Sheet 23 is 24 high, so bands of 5 leave 4 rows for the last one.
        Image img = Image.createImage(32, 32);
        GameUi.drawWaveStrip(img.getGraphics(), 0, 0, Device.loadBitmap(23, 0), 5, 0, 1, 1);
        // 24 = 4 * 5 + 4: row 23 is the last drawn, and row 24 keeps the white of a new mutable
        // image.
        assertEquals(0xFF285AE6, argb(img, 0, 23));
        assertEquals(0xFFFFFFFF, argb(img, 0, 24));
    }

    @Test
    public void bitsAreReadMostSignificantFirstLikeGameUiReadBit() {
        byte[] buf = {(byte) 0xB4, (byte) 0x5A};
        Device.startBits(buf);
        Device.bitPos = 2;
        // 0xB4 is 10110100: from bit 2, 110 is 6; then 100 and 01011 from 0x5A make 10001011,
        // 0x8B.
        assertEquals(6, Device.readBits(3));
        assertEquals(0x8B, Device.readBits(8));
        Device.startBits(buf);
        for (int i = 0; i < 16; i++) {
            assertEquals(GameUi.readBit(buf, 16, i, 0, 0) ? 1 : 0, Device.readBits(1));
        }
    }

    @Test
    public void keysGiveTheActionsAndKeyBitsTheGameReads() {
        Canvas c = GameCanvas.instance;
        int[][] actions = {{Canvas.UP, 1}, {Canvas.LEFT, 2}, {Canvas.RIGHT, 5}, {Canvas.DOWN, 6}, {Canvas.FIRE, 8}};
        for (int i = 0; i < actions.length; i++) {
            // Action keys turn into small codes; the number keys and pound pass through as their
            // own codes, and star gives 0.
            assertEquals(actions[i][1], Device.mapKey(c, c.getKeyCode(actions[i][0])));
        }
        int[] own = {Canvas.KEY_NUM1, Canvas.KEY_NUM3, Canvas.KEY_NUM5, Canvas.KEY_NUM7, Canvas.KEY_NUM9, Canvas.KEY_POUND};
        for (int i = 0; i < own.length; i++) {
            assertEquals(own[i], Device.mapKey(c, own[i]));
        }
        assertEquals(0, Device.mapKey(c, Canvas.KEY_STAR));

        // Through the canvas: 9 is down and right, 5 is fire.
        Phone.press(Canvas.KEY_NUM9);
        // A diagonal key sets two bits at once.
        assertEquals(0x28, GameUi.keyBits);
        Phone.release(Canvas.KEY_NUM9);
        Phone.press(Canvas.KEY_NUM5);
        assertEquals(0x01, GameUi.keyBits);
        Phone.release(Canvas.KEY_NUM5);
        assertEquals(0, GameUi.keyBits);
    }

    @Test
    public void aTileLayerDrawsOnlyItsWindowAndLeavesEmptyCells() {
        Bitmap sheet = Device.loadBitmap(18, 0);
        int tile = argb(sheet.images[0], 0, 0) & 0xFFFFFF;
        TileLayer t = new TileLayer(4, 3, sheet, 16, 16);
        for (int i = 0; i < 12; i++) {
            // Cell 6 is (2, 1) and is left empty; cell 5 gets transform 2.
            Device.setTile(t, i % 4, i / 4, i == 6 ? 0 : 1, i == 5 ? 2 : 0, false);
        }
        Device.setTileBounds(t, 8, 8, 32, 16);
        Image img = Image.createImage(64, 64);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 64, 64);
        Device.paintTileLayer(t, g, 10, 20);
        // The window (8, 8, 32, 16) lands at 10..41 x 20..35; cell (2, 1) is empty.
        assertEquals(tile, argb(img, 10, 20) & 0xFFFFFF);
        assertEquals(tile, argb(img, 33, 35) & 0xFFFFFF);
        // Cell (2, 1) covers layer x 32..47 and y 16..31, and its visible part lands at 34..41 x
        // 28..35.
        assertEquals(0, argb(img, 36, 30) & 0xFFFFFF);
        // One past the window on the right, below it and on its left.
        assertEquals(0, argb(img, 42, 25) & 0xFFFFFF);
        assertEquals(0, argb(img, 20, 36) & 0xFFFFFF);
        assertEquals(0, argb(img, 9, 25) & 0xFFFFFF);
        // The clip is given back as it was.
        assertEquals(64, g.getClipWidth());

        // Releasing twice or releasing null must not throw.
        Device.release(t);
        Device.release(t);
        Device.release(sheet);
        Device.release(sheet);
        Device.release((Bitmap) null);
        Device.release((TileLayer) null);
        assertNull(sheet.images[0]);
        // A resource that is not there gives no reader, and loadLayer says no.
        assertNull(Device.openReader(999));
        assertFalse(GameUi.loadLayer(999, 0, -1));
    }
}
