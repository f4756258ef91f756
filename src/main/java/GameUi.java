/*
 * Static toolkit for a J2ME game screen. It keeps key and screen state and draws aligned bitmaps,
 * multi-piece sprite frames and gradients. It renders text from bitmap fonts with word wrap, and
 * runs a paged dialog box with two answer labels and choices. A keyed resource cache loads
 * bitmaps, palettes and animation data, rewriting each animation's resource ids into cache slot
 * numbers that drawSpriteFrame later reads. Tile layers are read one chunk per loadLayer call from
 * a kept file blob, and their rectangle entries feed hit queries and a per-cell passability grid.
 * All state lives in shared static fields, so allocateSlots must run before text drawing and
 * allocateCache before any cache call.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameUi {
    
    
    public static int displayWidth;
    public static int displayHeight;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Added to every drawn position by drawAligned, drawSpriteFrame, drawGlyph, drawChars and
     * drawNumber. drawChars and drawNumber subtract offsetX again from the x they return, so
     * callers keep working in unshifted coordinates.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * Written by drawSpriteFrame. During its piece loop boundsWidth and boundsHeight hold the
     * right and bottom edges, and they become sizes only after the loop subtracts boundsLeft and
     * boundsTop.
     */
    public static int boundsLeft;
    public static int boundsTop;
    public static int boundsWidth;
    public static int boundsHeight;
    /**
     * Held-key mask built by setKeyState: 0x01 fire, 0x04 up, 0x08 down, 0x10 left, 0x20 right.
     * handleDialogInput tests these bits.
     */
    public static byte keyBits;
    public static boolean keyActive;
    /**
     * -1 after clearKeyState; otherwise the code of the latest press, kept across releases.
     */
    public static int lastKey;
    /**
     * Animation clock read by drawWaveStrip, by the blinking page marker in paintDialog and by the
     * swaying cursor in drawDialogPage.
     */
    public static int frameTick;
    
    public static int elapsedTicks = 0;
    
    /**
     * Ten chars filled by drawNumber with digits least significant first; fillPlaceholders reads
     * them back from the end.
     */
    public static char[]     digitBuffer;
    /**
     * Sheet of 24-pixel-square icons picked by an '@' plus a letter in text. While it is null,
     * such icons neither draw nor take width in drawChars and measureLine.
     */
    public static Bitmap      iconSheet;
    /**
     * Decoded text ending in a 0 char. Lines are located through lineIndex rather than by
     * scanning.
     */
    public static char[]      textChars;
    /**
     * One int per line: length in the upper 16 bits and start offset into textChars in the lower
     * 16, as packed by parseLines.
     */
    public static int[]       lineIndex;
    /**
     * Reveal counter for drawChars. Each visible glyph bumps charsDrawn; once it reaches a
     * non-zero charLimit, later glyphs are skipped and textTruncated is set.
     */
    public static int         charsDrawn;
    public static int         charLimit;
    public static boolean     textTruncated;
    
    /**
     * Per-slot font sheet and font table. In each table, byte 1 is the cell width, byte 2 the cell
     * height and byte 3 the cells per sheet row. From byte 4 each char code has two bytes: its
     * cell index, then its advance width plus one, where 0 marks an absent glyph.
     */
    public static Bitmap[]    fontSheets;
    public static Object[]    fontData;
    
    
    /**
     * Dialog step: 30 loads the text, 32 passes to 34, 34 shows pages and takes input, 33 waits
     * for pendingAction, 35 closes. updateDialog has no case for 31 or 36, so it leaves those
     * unchanged.
     */
    public static int     state;
    /**
     * Bit 0x01 is set whenever the dialog content changes and cleared by paintDialog. 0x10 starts
     * the cursor on the left answer instead of the right. 0x20 switches answers to
     * confirm-per-side input and hides the labels. 0x40 is set when a page changed currentColor.
     */
    public static int     flags;
    public static int     textId;
    public static int     singleLine;
    /**
     * Bits 0-7 hold the choice count and bits 8-15 the selected choice counted from 1, with 0
     * while the intro shows. Bits 16-23 hold the cursor side (0 left, 1 right). Bit 24 is set
     * while a branch is shown, so drawDialogPage ignores the choice header.
     */
    public static int     packedCursor;
    public static int     currentPage;
    public static int     pageCount;
    public static int     currentColor;
    /**
     * Bit n allows line n to be shown by drawWrappedLines; 0 allows all lines.
     */
    public static int     shownLinesMask;
    /**
     * Read in state 33: 1 closes, 2 moves to the next choice, 3 and 4 show the first or second
     * branch, and 5 moves to state 36.
     */
    public static int     pendingAction;
    public static int     boxWidth;
    public static int     boxHeight;
    public static int     lineSpacing;
    public static int     fontIndex;
    public static int     markFontIndex;
    /**
     * Glyph budget for the typing effect. drawWrappedLines copies it into charLimit, paintDialog
     * adds 2 per paint, and 0 means show everything.
     */
    public static int     revealLimit;
    /**
     * currentColor as it stood when drawWrappedLines began; it is compared at the end to raise
     * flag 0x40.
     */
    public static int     previousColor;
    
    /**
     * The dialog's own text arrays. They are put back into textChars and lineIndex before each
     * updateDialog and paintDialog, so other text use in between does not disturb the dialog.
     */
    public static char[] savedChars;
    public static int[]  savedLineIndex;
    
    /**
     * Parallel arrays: a slot is free when its key is -1 and its value null. A key is the short
     * resource id, plus extra << 16 for palette-swapped variants.
     */
    private static int[]    cacheKeys = null;
    private static Object[] cacheValues = null;
    
    public static int      layerCount;
    /**
     * 19 ints per layer: 0 flags, 1 columns, 2 rows, 3 cell count, 4 and 5 map size in pixels, 6
     * and 7 tile size, 8 and 9 the largest view position, 10 and 11 the view position, 12 and 13
     * the view size. Index 14 holds tiles per sheet row, 17 the sheet resource id and 18 a byte
     * copied from the map header.
     */
    public static int[]    layerData;
    public static TileLayer[] layers;
    /**
     * Two images per layer: index 2 * layer is the drawn sheet, and 2 * layer + 1 an
     * alternate-palette image built only when the map has mark bits and no palette was applied.
     */
    public static Bitmap[] layerImages;
    public static int      gridWidthHint;
    public static int      gridHeightHint;
    /**
     * Whole layer file, kept between loadLayer calls. readCursor packs the next layer number in
     * its upper 16 bits and the read position in the lower 16.
     */
    public static byte     dataBlob[];
    public static int      readCursor;
    public static int      entryCount;
    /**
     * Five shorts per entry from loadEntries: a type word (top three bits the type, 0x1000 a flag,
     * low 13 bits an id), then left, top, right and bottom in pixels.
     */
    public static short    entries[];
    
    /**
     * Results of queryEntries; each is -1 when nothing of that kind overlapped.
     */
    public static int      hitEntry;
    public static int      hitTrigger;
    public static int      hitMarker;
    
    public static Object[] lazyObjects;
    /**
     * One byte per map cell, built by buildCellFlags. The low two bits give passability (0 open, 1
     * and 2 closed, 3 open only for strict checks), and higher bits may carry an id.
     */
    public static byte     cellFlags[];
    
    

    
    /**
     * Vertical bits: 1 top, 4 bottom, both together centre; horizontal bits: 8 left, 2 right, both
     * together centre; no bit leaves 0. With screenHeight 320, an image 100 high and align 5, ty
     * is (320 - 100) >> 1 = 110. Only the first image of the bitmap is drawn, shifted by the
     * screen offset.
     */
    public static void drawAligned(Graphics g, Bitmap bmp, byte align) {
        int w = bmp.images[0].getWidth();
        int h = bmp.images[0].getHeight();
        int tx = 0;
        int ty = 0;
        
        if ((align & 5) == 5) {
            ty = (screenHeight - h) >> 1;
        } else if ((align & 1) != 0) {
            ty = 0;
        } else if ((align & 4) != 0) {
            ty = screenHeight - h;
        }
        
        if ((align & 0xA) == 10) {
            tx = (screenWidth - w) >> 1;
        } else if ((align & 8) != 0) {
            tx = 0;
        } else if ((align & 2) != 0) {
            tx = screenWidth - w;
        }
        
        tx += offsetX;
        ty += offsetY;
        
        g.drawImage(bmp.images[0], tx, ty, Graphics.LEFT | Graphics.TOP);
    }
    
    public static void clearKeyState() {
        keyBits  = 0;
        lastKey   = -1;
        keyActive = false;
    }
    
    /**
     * Maps a key code to direction/fire bits in keyBits; the diagonal codes set two bits at once,
     * so releasing one clears both. Unknown codes give mask 0 and leave keyBits as it was, though
     * a press still records keyActive and lastKey.
     */
    public static void setKeyState(int keyCode, boolean isPress) {
        int mask;
        byte old = keyBits;
        
        if      (keyCode == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) mask = 0x01; // fire
        else if (keyCode == Canvas.UP)                                 mask = 0x04; // up
        else if (keyCode == Canvas.DOWN)                               mask = 0x08; // down
        else if (keyCode == Canvas.LEFT)                               mask = 0x10; // left
        else if (keyCode == Canvas.RIGHT)                              mask = 0x20; // right
        else if (keyCode == Canvas.KEY_NUM1)                           mask = 0x14; // up + left
        else if (keyCode == Canvas.KEY_NUM3)                           mask = 0x24; // up + right
        else if (keyCode == Canvas.KEY_NUM7)                           mask = 0x18; // down + left
        else if (keyCode == Canvas.KEY_NUM9)                           mask = 0x28; // down + right
        else                                                           mask = 0x00;

        byte bits;
        // Presses OR the mask in and releases clear only its bits, so other held keys stay.
        // Holding UP (0x04) and then pressing 1 gives 0x14, and releasing LEFT afterwards leaves
        // 0x04.
        if (isPress) {
            keyActive = true;
            lastKey   = keyCode;
            bits      = (byte)(old |  mask);
        } else {
            bits      = (byte)(old & ~mask);
        }

        keyBits = bits;
    }
    
    public static int randomInt(int min, int max) {
        // The modulus max - min + 1 makes both ends reachable: randomInt(3, 5) adds a remainder of
        // 0, 1 or 2 to 3.
        return min + Math.abs(Device.random.nextInt()) % (max - min + 1);
    }
    
    /**
     * Renders a single frame of a sprite from serialized animation data.
     *
     * Locates the animation block and frame within the data, then draws every
     * piece of that frame, resolving the source sheet, the sub-region and the
     * flip transform from the embedded resource tables. Pieces flagged for
     * doubling are drawn a second time mirrored next to (or below) themselves.
     * The covered area is stored in boundsLeft, boundsTop, boundsWidth and
     * boundsHeight.
     *
     * @param g Graphics context to draw into.
     * @param spriteX Sprite origin X; pieces are placed relative to this.
     * @param spriteY Sprite origin Y; pieces are placed relative to this.
     * @param animIdx Animation block index.
     * @param frameIdx Requested frame index; clamped to the last valid frame.
     * @param blockId Piece filter; -1 draws all pieces, otherwise only pieces whose block-id byte matches.
     * @param applyOffsets If true, each piece's stored offset is applied (mirrored according to flip).
     * @param flip Flip flags (bit 1 horizontal, bit 0 vertical) combined with each piece's own transform.
     * @param data The packed animation file bytes.
     * @return True if frameIdx reached or exceeded the last frame of the animation.
     */
    public static boolean drawSpriteFrame(Graphics g, int spriteX, int spriteY, int animIdx, int frameIdx, int blockId, boolean applyOffsets, int flip, byte[] data) {

        int headerSize;
        int animBase;
        int frameBase;
        int frameCount;
        int pieceCount;
        int ptrOff;
        int pieceOff;
        int sheetIdx;
        int regionIdx;
        int flipMode;
        int srcX;
        int srcY;
        int regionOff;
        int ox;
        int oy;
        int pieceW;
        int pieceH;
        boolean outOfRange;
        int transform;
        int offX;
        int offY;
        int ex;
        int ey;
        int ew;
        int eh;
        Bitmap sheet;
        byte[] regions;

        // Header layout: data[0] holds the count of resource pairs and data[1..] holds the cache
        // slots they refer to. A count of 3 gives headerSize 7, and the animation table starts at
        // that offset with 4 bytes per animation.
        headerSize = 1 + ((data[0] & 0xFF) << 1);
        // Each animation entry is four bytes. Byte 1 holds the frame count, and two-byte frame
        // pointers begin at byte 2.
        animBase = headerSize + (animIdx << 2);
        frameCount = data[animBase + 1] & 0xFF;
        frameBase = animBase + 2;

        // Any request at or past the last frame draws the last one and reports true. With 4
        // frames, frameIdx 3 and frameIdx 9 both draw frame 3 and return true, while frameIdx 2
        // returns false.
        if (frameIdx >= frameCount - 1) {
            frameIdx = frameCount - 1;
            outOfRange = true;
        } else {
            outOfRange = false;
        }

        ptrOff = frameBase + (frameIdx << 1);
        // The frame pointer is a little-endian 16-bit offset counted from animBase, not from the
        // file start.
        pieceOff = animBase + ((data[ptrOff + 1] & 0xFF) << 8) + (data[ptrOff] & 0xFF);
        // A frame record has a 4-byte header whose byte 1 is the piece count, followed by 7-byte
        // pieces: sheet pair, region pair, flag byte, x offset, y offset, region index and block
        // id.
        pieceCount = data[pieceOff + 1] & 0xFF;
        pieceOff += 4;

        // An empty frame returns before the bounds are touched, so their previous values remain.
        if (pieceCount == 0) {
            return outOfRange;
        }

        // Extreme starting values let the first drawn piece set every edge.
        boundsLeft = 0x7FFFFFFF;
        boundsTop = 0x7FFFFFFF;
        boundsWidth = -1;
        boundsHeight = -1;

        for (int i = 0; i < pieceCount; i++) {

            if (blockId == -1
                    || blockId == (data[pieceOff + 6] & 0xFF)) {

                sheetIdx = data[pieceOff + 0] & 0xFF;
                regionIdx = data[pieceOff + 1] & 0xFF;
                // loadCached type 3 rewrote these header bytes from resource ids into cache slot
                // numbers, so the lookups take slots directly.
                sheet = (Bitmap) getCached(data[1 + sheetIdx]);
                regions = (byte[]) getCached(data[1 + regionIdx]);

                // Region records are four bytes of halved values. Shifting left doubles them, so a
                // stored width of 10 gives a 20-pixel piece.
                regionOff = (data[pieceOff + 5] & 0xFF) << 2;
                srcX = (regions[regionOff] & 0xFF) << 1;
                srcY = (regions[regionOff + 1] & 0xFF) << 1;
                pieceW = (regions[regionOff + 2] & 0xFF) << 1;
                pieceH = (regions[regionOff + 3] & 0xFF) << 1;

                flipMode = 0;
                // Piece flag bits: 0x10 flips horizontally and 0x20 flips vertically. They are
                // translated to the drawRegion transform values 2 (mirror) and 1 (mirror rotated
                // 180). XOR with flip combines the sprite-wide flip with the piece's own.
                if ((data[pieceOff + 2] & 0x10) != 0) {
                    flipMode |= 2;
                }
                if ((data[pieceOff + 2] & 0x20) != 0) {
                    flipMode |= 1;
                }
                transform = flipMode ^ flip;

                // The origin is saved so each piece's offsets and twin shifts start from the same
                // sprite position; it is restored when the piece is done.
                ox = spriteX;
                oy = spriteY;
                spriteX += offsetX;
                spriteY += offsetY;

                if (applyOffsets) {
                    // Flag bits 0x01 and 0x02 make the unsigned x and y offsets negative.
                    offX = (data[pieceOff + 2] & 1) != 0
                            ? -(data[pieceOff + 3] & 0xFF)
                            : data[pieceOff + 3] & 0xFF;
                    offY = (data[pieceOff + 2] & 2) != 0
                            ? -(data[pieceOff + 4] & 0xFF)
                            : data[pieceOff + 4] & 0xFF;

                    // Under a sprite flip the piece is mirrored about the origin, so its far edge
                    // lands where its near edge was. offX 5 with pieceW 20 places it from -25 to
                    // -5 instead of 5 to 25.
                    if ((flip & 2) != 0) {
                        spriteX -= offX + pieceW;
                    } else {
                        spriteX += offX;
                    }
                    if ((flip & 1) != 0) {
                        spriteY -= offY + pieceH;
                    } else {
                        spriteY += offY;
                    }
                }

                g.drawRegion(sheet.images[0], srcX, srcY, pieceW, pieceH,
                        transform, spriteX, spriteY, Graphics.LEFT | Graphics.TOP);

                ex = 0;
                ey = 0;
                ew = pieceW;
                eh = pieceH;

                // Flag 0x40 draws a horizontally mirrored twin beside the piece. The side depends
                // on the piece's own flip bit and the sprite flip, and the covered width doubles.
                if ((data[pieceOff + 2] & 0x40) != 0) {
                    if ((flip & 2) != 0) {
                        ex = (data[pieceOff + 2] & 0x10) != 0 ? pieceW : -pieceW;
                    } else {
                        ex = (data[pieceOff + 2] & 0x10) != 0 ? -pieceW : pieceW;
                    }
                    ew = pieceW << 1;
                    g.drawRegion(sheet.images[0], srcX, srcY, pieceW, pieceH,
                            transform ^ 2, spriteX + ex, spriteY,
                            Graphics.LEFT | Graphics.TOP);
                }

                // Flag 0x80 adds a vertically mirrored twin above or below in the same way.
                if ((data[pieceOff + 2] & 0x80) != 0) {
                    if ((flip & 1) != 0) {
                        ey = (data[pieceOff + 2] & 0x20) != 0 ? pieceH : -pieceH;
                    } else {
                        ey = (data[pieceOff + 2] & 0x20) != 0 ? -pieceH : pieceH;
                    }
                    eh = pieceH << 1;
                    g.drawRegion(sheet.images[0], srcX, srcY, pieceW, pieceH,
                            transform ^ 1, spriteX, spriteY + ey,
                            Graphics.LEFT | Graphics.TOP);
                }

                // With both twin flags, a fourth copy flipped both ways fills the diagonal corner.
                if ((data[pieceOff + 2] & 0xC0) == 0xC0) {
                    g.drawRegion(sheet.images[0], srcX, srcY, pieceW, pieceH,
                            transform ^ 3, spriteX + ex, spriteY + ey,
                            Graphics.LEFT | Graphics.TOP);
                }

                // When a twin lies left or above, the covered area starts at the twin rather than
                // at the piece.
                if (ex < 0) spriteX += ex;
                if (ey < 0) spriteY += ey;

                if (spriteX < boundsLeft)  boundsLeft   = spriteX;
                if (spriteY < boundsTop)   boundsTop    = spriteY;
                if (spriteX + ew > boundsWidth)  boundsWidth  = spriteX + ew;
                if (spriteY + eh > boundsHeight) boundsHeight = spriteY + eh;

                spriteX = ox;
                spriteY = oy;
            }
            // The step also happens for filtered-out pieces, keeping pieceOff on record
            // boundaries.
            pieceOff += 7;
        }

        // Right and bottom edges become width and height here.
        boundsWidth -= boundsLeft;
        boundsHeight -= boundsTop;

        return outOfRange;
    }

    /**
     * Little-endian: bytes 78 56 34 12 give 0x12345678; writeInt32 stores in the same order.
     */
    public static int readInt32(byte[] buf, int index) {
        return ((buf[index + 3] & 0xFF) << 24)
             + ((buf[index + 2] & 0xFF) << 16)
             + ((buf[index + 1] & 0xFF) << 8)
             +  (buf[index    ] & 0xFF);
    }

    /**
     * Little-endian and unsigned, 0 to 65535.
     */
    public static int readUInt16(byte[] buf, int index) {
        return ((buf[index + 1] & 0xFF) << 8) + (buf[index] & 0xFF);
    }

    public static void writeInt32(byte[] buf, int index, int val) {
        buf[index + 3] = (byte)((val >> 24) & 0xFF);
        buf[index + 2] = (byte)((val >> 16) & 0xFF);
        buf[index + 1] = (byte)((val >>  8) & 0xFF);
        buf[index    ] = (byte)( val        & 0xFF);
    }

    public static void writeInt16(byte[] buf, int index, short val) {
        buf[index + 1] = (byte)((val >> 8) & 0xFF);
        buf[index    ] = (byte)( val       & 0xFF);
    }

    /**
     * Row-major bitmap with the most significant bit first. stride is the row length in bits,
     * e.g. col 3, row 2 with stride 10 gives bit 23: byte 2, mask 0x01.
     */
    public static boolean readBit(byte[] buf, int stride, int col, int row, int mapOffset) {
        int bit = row * stride + col;
        return (buf[mapOffset + (bit >> 3)] & (1 << (7 - bit % 8))) != 0;
    }

    /**
     * Only sets the bit, using the same addressing as readBit; nothing here clears one.
     */
    public static void setBit(byte[] buf, int stride, int col, int row, int mapOffset) {
        int bit = row * stride + col;
        buf[mapOffset + (bit >> 3)] |= (1 << (7 - bit % 8));
    }

    /**
     * Linearly interpolates between two packed RGB colors.
     *
     * @param color1 First color in packed 0x00RRGGBB format.
     * @param color2 Second color in packed 0x00RRGGBB format.
     * @param pos Blend position; 0 returns color1, 256 returns color2.
     * @return Blended color in packed 0x00RRGGBB format.
     */
    public static int blendColor(int color1, int color2, int pos) {
        // Out-of-range positions are pinned, so callers may step past 256 without colours
        // wrapping.
        if (pos < 0) {
            pos = 0;
        } else if (pos > 256) {
            pos = 256;
        }
        // Each channel is weighted separately, and the two parts together cannot exceed 255, so
        // nothing carries into the next channel. 0xFF0000 and 0x0000FF at pos 128 give red 255 *
        // 128 >> 8 = 127 and blue 127, that is 0x7F007F.
        return ((((color1 >> 16) & 0xFF) * (256 - pos) >> 8) + (((color2 >> 16) & 0xFF) * pos >> 8)) << 16
                | ((((color1 >> 8) & 0xFF) * (256 - pos) >> 8) + (((color2 >> 8) & 0xFF) * pos >> 8)) << 8
                | ( ((color1       & 0xFF) * (256 - pos) >> 8) + ( (color2       & 0xFF) * pos >> 8));
    }

    /**
     * Renders a vertically animated wavy strip by drawing horizontal bands of
     * a bitmap, each band horizontally offset by a sine value that advances
     * over time (driven by frameTick).
     *
     * @param g Graphics context to draw into.
     * @param destX Destination X origin.
     * @param destY Destination Y origin.
     * @param bmp Source bitmap whose contents are drawn in bands.
     * @param bandHeight Height in pixels of each horizontal band.
     * @param amplitude Peak horizontal displacement in pixels (fixed-point, >>16).
     * @param speed Animation speed multiplier applied to frameTick.
     * @param frequency Spatial frequency; higher values produce more wave cycles.
     */
    public static void drawWaveStrip(Graphics g, int destX, int destY,
            Bitmap bmp, int bandHeight, int amplitude, int speed, int frequency) {

        // offset grows with frameTick, so each call draws the wave further along.
        int offset = speed * frameTick;
        // bandHeight must be positive, since the band loop advances by it.
        int bmpW = bmp.images[0].getWidth();
        int bmpH = bmp.images[0].getHeight();

        // The last band is cut at the bitmap bottom when bmpH is not a multiple of bandHeight;
        // drawRegion on J2ME throws IllegalArgumentException for a source region outside the image.
        for (int bandY = 0; bandY < bmpH; bandY += bandHeight) {
            // bandY is mapped to 0..255 over the bitmap height, the time offset is added, and the
            // sum is scaled by frequency / 256. bmpH 64, bandY 32, offset 0 and frequency 512 give
            // sample 256.
            int sample = (((bandY << 8) / bmpH) + offset) * frequency >> 8;
            // The sine lookup times amplitude is shifted down 16 bits to give this band's pixel
            // shift.
            int xOff = (Device.sineOffset(sample) * amplitude) >> 16;
            g.drawRegion(bmp.images[0], 0, bandY, bmpW, Math.min(bandHeight, bmpH - bandY),
                    0, destX + xOff, destY + bandY, Graphics.LEFT | Graphics.TOP);
        }
    }

    /**
     * Fills a horizontal gradient by stepping (x, colorPos) across bands,
     * interpolating between matColor1 and matColor2 at each step.
     *
     * @param g     Graphics context to draw into.
     * @param x     Left X coordinate of the gradient area.
     * @param y     Top Y coordinate of the gradient area.
     * @param w     Total width of the gradient area.
     * @param h     Height of the gradient area.
     * @param matColor1  First color in packed 0x00RRGGBB format.
     * @param matColor2  Second color in packed 0x00RRGGBB format.
     * @param nsteps Number of gradient steps (blending bands).
     */
    public static void drawHorizontalGradient(Graphics g, int x, int y, int w, int h,
            int matColor1, int matColor2, int nsteps) {

        // nsteps must be positive, or the divisions throw. The loop runs nsteps + 1 times: w 100
        // and nsteps 4 give bands 25 wide at offsets 0, 25, 50, 75 and 100, with blend positions
        // 0, 63, 126, 189 and 252. Positions never reach 256, so matColor2 is not drawn exactly.
        int bandWidth = w / nsteps;
        int colorStep = 255 / nsteps;
        int colorPos = 0;
        int i = 0;
        int off = 0;

        while (i <= nsteps) {
            g.setColor(blendColor(matColor1, matColor2, colorPos));
            g.fillRect(x + off, y, bandWidth, h);
            i++;
            off += bandWidth;
            colorPos += colorStep;
        }
    }

    /**
     * Fills a vertical gradient by stepping (y, colorPos) across bands of
     * equal height, interpolating between matColor1 and matColor2 at each
     * step. Any pixel rows left over by integer division are filled at the
     * final color position as a remainder band.
     *
     * @param g     Graphics context to draw into.
     * @param x     Left X coordinate of the gradient area.
     * @param y     Top Y coordinate of the gradient area.
     * @param w     Width of the gradient area.
     * @param h     Total height of the gradient area.
     * @param matColor1  First color in packed 0x00RRGGBB format.
     * @param matColor2  Second color in packed 0x00RRGGBB format.
     * @param nsteps Number of gradient steps (blending bands) along the Y axis.
     */
    public static void drawVerticalGradient(Graphics g, int x, int y, int w, int h,
            int matColor1, int matColor2, int nsteps) {

        // h 100 and nsteps 16 give bands of 6 rows covering 96, with positions stepping by 15 from
        // 0 to 225. The remaining 4 rows are drawn at position 240.
        int bandHeight = h / nsteps;
        int covered = bandHeight * nsteps;
        int colorStep = 255 / nsteps;
        int colorPos = 0;
        int y0 = 0;

        while (y0 < covered) {
            g.setColor(blendColor(matColor1, matColor2, colorPos));
            g.fillRect(x, y + y0, w, bandHeight);
            y0 += bandHeight;
            colorPos += colorStep;
        }

        int remainder = h - covered;
        // This loop runs at most once, since y0 jumps by remainder straight to h. With no
        // remainder, covered equals h and it does not run.
        for (y0 = covered; y0 < h; y0 += remainder) {
            g.setColor(blendColor(matColor1, matColor2, colorPos));
            g.fillRect(x, y + y0, w, remainder);
        }
    }

    /**
     * Paints the frame colour over the whole rectangle, then covers the inside. Thickness 2 on a
     * 40 by 20 box leaves a 36 by 16 fill.
     */
    public static void drawFramedRect(Graphics g, int frameColor, int fillColor,
            int x, int y, int w, int h, int thickness) {

        g.setColor(frameColor);
        g.fillRect(x, y, w, h);
        g.setColor(fillColor);
        g.fillRect(x + thickness, y + thickness, w - (thickness << 1), h - (thickness << 1));
    }

    /**
     * Must run before loadSlot, releaseSlot or any text drawing. Resetting charLimit lets
     * drawChars draw without a reveal limit.
     */
    public static void allocateSlots(int count) {
        fontSheets = new Bitmap[count];
        fontData = new Object[count];
        digitBuffer = new char[10];
        charLimit = 0;
    }

    /**
     * releaseSlot(-1) walks the slot arrays, so this must follow allocateSlots.
     */
    public static void releaseAll() {
        releaseSlot(-1);
        fontSheets = null;
        fontData = null;
        digitBuffer = null;
        if (iconSheet != null) {
            Device.release(iconSheet);
            iconSheet = null;
        }
        clearTextData();
    }

    public static void loadSlot(int slot, int bmpId, int binId) {
        fontSheets[slot] = Device.loadBitmap(bmpId, 0);
        
        ByteReader r = Device.openReader(binId);
        // The font table is prefixed by its length as a little-endian 32-bit value.
        int len = (r.data[r.pos++] & 0xFF)
                + ((r.data[r.pos++] & 0xFF) << 8)
                + ((r.data[r.pos++] & 0xFF) << 16)
                + ((r.data[r.pos++] & 0xFF) << 24);

        fontData[slot] = Device.readBytes(r, len);
        r.data = null;

        byte[] fb = (byte[]) fontData[slot];
        fb[69] = 6;
        fb[435] = 6;
    }

    /**
     * slot -1 releases every slot and any other value only that one; the current text is cleared
     * either way.
     */
    public static void releaseSlot(int slot) {
        for (int i = 0; i < fontSheets.length; i++) {
            if (slot != -1 && slot != i) continue;

            if (fontSheets[i] != null) {
                Device.release(fontSheets[i]);
                fontSheets[i] = null;
            }
            if (fontData[i] != null) {
                fontData[i] = null;
            }
        }
        clearTextData();
    }

    public static void clearTextData() {
        textChars = null;
        lineIndex = null;
    }

    /**
     * Stores the given arrays themselves, so later edits through fillPlaceholders change the
     * caller's arrays too.
     */
    public static void setTextData(char[] chars, int[] lines) {
        textChars = chars;
        lineIndex = lines;
    }

    /**
     * Returns the line count from parseLines, which rebuilds lineIndex for the new text.
     */
    public static int loadText(int resId) {
        ByteReader r = Device.openReader(resId);
        byte[] buf = Device.readBytes(r, Device.readLength(r));
        r.data = null;
        
        textChars = decodeText(buf, buf.length);
        
        return parseLines();
    }

    public static int parseLines() {
        // lineIndex is dropped first, so with no text it stays null and 0 lines are reported.
        lineIndex = null;

        if (textChars == null) {
            return 0;
        }

        int len = textChars.length;
        int p = 0;
        int count = 0;

        // The first pass only counts lines. Each '\n' closes one, and a 0 char or the last array
        // element closes the final one, so "ab\ncd" followed by 0 has two lines.
        while (p < len) {
            char c = textChars[p++];
            if (c == 0 || p >= len) {
                count++;
                break;
            } else if (c == '\n') {
                count++;
            }
        }

        if (count > 0) {
            lineIndex = new int[count];
            int line = 0;
            p = 0;
            lineIndex[line] = 0;

            while (p < len) {
                char c = textChars[p++];
                if (c == '\n' || c == 0 || p >= len) {
                    // upper 16 bits: line length, lower 16 bits: start offset
                    lineIndex[line] |= (p - lineIndex[line] - 1) << 16;
                    if (++line < count) {
                        // Start offsets must fit the lower 16 bits, so text longer than 65535
                        // chars cannot be indexed.
                        lineIndex[line] = p;
                    }
                    if (c == 0) {
                        return count;
                    }
                }
            }
        }

        return count;
    }

    public static int getGlyphHeight(int slot) {
        byte[] fb = (byte[]) fontData[slot];
        return fb[2];
    }

    /**
     * Returns 0 without text or for a line past the end. An '@' skips its letter and adds 23 only
     * when iconSheet is loaded. Any other char adds its advance width minus one, and a 0 width
     * adds nothing; drawTextBlock's wrapping counts 24 per icon instead.
     */
    public static int measureLine(int slot, int lineIdx) {
        if (textChars == null || lineIdx >= lineIndex.length) {
            return 0;
        }

        int len = lineIndex[lineIdx] >> 16;
        int pos = lineIndex[lineIdx] & 0xFFFF;
        byte[] fb  = (byte[]) fontData[slot];
        int total = 0;

        for (int i = 0; i < len; i++) {
            int ch = textChars[pos + i] & 0xFF;

            if (ch == '@') {
                i++;
                if (iconSheet != null) total += 23;
            } else {
                byte w = fb[4 + ch * 2 + 1];
                if (w != 0) total += w - 1;
            }
        }

        return total;
    }

    /**
     * Draws one glyph and returns the next pen x. With g null it only measures; centreW other than
     * -1 centres the glyph in a cell of that width.
     */
    public static int drawGlyph(Graphics g, char ch, int x, int y, int slot, int centreW) {
        int code = ch & 0xFF;
        byte[] fb  = (byte[]) fontData[slot];
        byte  fw  = fb[4 + code * 2 + 1];

        if (fw > 0) {
            if (centreW != -1) {
                // centreW 12 with a glyph width of 7 shifts x by 2.
                x += (centreW - fw) >> 1;
            }

            if (ch != ' ' && ch != '\u00d7' && ch != '\u00b6' && g != null) {
                byte cellW = fb[1];
                byte cellH = fb[2];
                int idx  = fb[4 + code * 2] & 0xFF;
                // The cell index is split by cells per sheet row: index 13 with 10 per row is row
                // 1, column 3.
                int row  = idx / fb[3];
                int col  = idx - row * fb[3];

                g.drawRegion(fontSheets[slot].images[0],
                        col * cellW, row * cellH, cellW, cellH,
                        0, offsetX + x, offsetY + y, Graphics.LEFT | Graphics.TOP);
            }

            x += fw - 1;
        }
        return x;
    }

    /**
     * limit packs a line count (bits 24+), a drawn-row budget (bits 16-23) and the wrap width
     * (low 16). mode packs alignment (low byte: 11 centre, 15 centre both ways), extra line gap
     * (byte 1) and, in byte 2, whether to return the final y (0) or the x reached.
     */
    public static int drawTextBlock(Graphics g, int lineIdx, int x, int y,
            int mode, int limit, int skipRows, int slot) {

        int lineCount = limit >> 24;
        int maxRows = (limit >> 16) & 0xFF;
        int maxW = limit & 0xFFFF;
        int endLine;
        byte gap;
        int pos;
        int endX;

        if (textChars == null) {
            return 0;
        }

        // rowH is one more than the cell height, and every drawn row also adds the gap byte from
        // mode.
        byte[] fb = (byte[]) fontData[slot];
        int rowH = fb[2] + 1;

        // An explicit line count is honoured only when it stays inside the text; otherwise drawing
        // runs to the last line.
        if (lineCount > 0 && lineIdx + lineCount <= lineIndex.length) {
            endLine = lineCount + lineIdx;
        } else {
            endLine = lineIndex.length;
        }

        gap = (byte)((mode >> 8) & 0xFF);
        // The first line comes from lineIdx; the wrapping loop reloads len and pos for each later
        // line.
        int len = lineIndex[lineIdx] >> 16;
        pos = lineIndex[lineIdx] & 0xFFFF;
        int rowCount = 0;

        // A wrap width selects the wrapping branch, which walks every line from lineIdx up to
        // endLine. A width of 0 draws just the one line without wrapping.
        if (maxW != 0) {
            while (true) {
                int k = 0;
                endX = x;

                if (len == 0) {
                    // Empty lines still take up a row; rows are only painted once rowCount has
                    // reached skipRows, which lets the caller skip rows already scrolled away.
                    if (g != null && (endLine == 0 || rowCount >= skipRows)) {
                        y += rowH + gap;
                        if (endLine != 0 && maxRows != 0 && --maxRows <= 0) {
                            return (mode >> 16 & 0xFF) == 0 ? y : endX;
                        }
                    }
                    rowCount++;
                }

                // k walks the current line one wrapped row at a time.
                while (k < len) {
                    int oy = y;
                    int w = 0;
                    int lineW = 0;
                    endX = 0;
                    int bp = k;
                    int pi;

                    // find where the wrapped row ends
                    for (pi = k; pi < len; pi++) {
                        char ch = textChars[pos + pi];
                        if (ch != '\u00a7' && ch != '~') {
                            if (ch == '@') {
                                pi++;
                                w += 24;
                            } else {
                                if (ch == '\u00b6') {
                                    bp = pi - 1;
                                    lineW = w;
                                    break;
                                }
                                if (ch == ' ') {
                                    lineW = w;
                                    bp = pi - 1;
                                }
                                w += fb[4 + ((ch & 0xFF) << 1) + 1] - 1;
                            }
                            if (w >= maxW) {
                                break;
                            }
                        }
                    }

                    // Reaching the line end takes the rest of the line; if no space was found
                    // after k, the row is cut at pi + 1 instead. With "aa bb" too wide for both
                    // words, the space at 2 sets bp 1, so "aa" is drawn and k moves to 3.
                    if (pi >= len) {
                        bp = len - 1;
                        lineW = w;
                    } else if (bp == k) {
                        bp = pi + 1;
                        lineW = w;
                    }

                    if (g != null && (endLine == 0 || rowCount >= skipRows)) {
                        int lineLen = bp - k + 1;
                        int nx = x;

                        // Mode 11 centres the row on x using its measured width; 15 also lifts it
                        // half a row so it centres on y.
                        switch (mode & 0xFF) {
                            case 11:
                                nx = x - (lineW >> 1);
                                break;
                            case 15:
                                nx = x - (lineW >> 1);
                                oy = y - ((rowH + gap) >> 1);
                                break;
                            default:
                                break;
                        }

                        endX = drawChars(g, textChars, pos + k, lineLen, nx, oy, slot);
                        y += rowH + gap;

                        // Each drawn row uses up one unit of the row budget. Reaching 0 ends
                        // drawing early with y or the pen x.
                        if (endLine != 0 && maxRows != 0 && --maxRows <= 0) {
                            return (mode >> 16 & 0xFF) == 0 ? y : endX;
                        }
                    }
                    // bp + 2 steps over the char after the break, the space that ended the row.
                    k = bp + 2;
                    rowCount++;
                }

                if (++lineIdx >= endLine) {
                    break;
                }

                len = lineIndex[lineIdx] >> 16;
                pos = lineIndex[lineIdx] & 0xFFFF;
            }

        } else {

            // Without wrapping, the line is measured with measureLine for centring, so icons count
            // 23 here.
            endX = x;
            int lineW = measureLine(slot, lineIdx);

            switch (mode & 0xFF) {
                case 11:
                    x -= lineW >> 1;
                    break;
                case 15:
                    x -= lineW >> 1;
                    y -= rowH >> 1;
                    break;
                default:
                    break;
            }

            if (g != null) {
                endX = drawChars(g, textChars, pos, len, x, y, slot);
            }

            y += rowH + gap;
        }

        // With a Graphics context the result is y or the pen x, chosen by byte 2 of mode. Without
        // one it is the number of wrapped rows, which stays 0 in the unwrapped branch.
        if (g != null) {
            return (mode >> 16 & 0xFF) == 0 ? y : endX;
        }

        return rowCount;
    }

    public static int drawChars(Graphics g, char[] arr, int start, int len,
            int x, int y, int slot) {

        // Works in shifted coordinates and subtracts offsetX from the returned pen x.
        x += offsetX;
        y += offsetY;
        int end = len + start;

        // textTruncated reflects this call only.
        textTruncated = false;
        byte[] fb = (byte[]) fontData[slot];
        byte cellW = fb[1];
        byte cellH = fb[2];

        for (int i = start; i < end; i++) {
            int ch = arr[i] & 0xFF;

            // The icon letter picks a 24-pixel column: 'a' is 0 and 'c' the strip at x 48. Without
            // iconSheet the pair draws nothing and does not move the pen.
            if (ch == '@') {
                i++;
                int icon = arr[i] - 'a';
                if (iconSheet != null) {
                    g.drawRegion(iconSheet.images[0], icon * 24, 0, 24, 24,
                            0, x, y, Graphics.LEFT | Graphics.TOP);
                    x += 23;
                }
            } else if (ch != '\u00a7' && ch != '~') {
                byte fw = fb[4 + ch * 2 + 1];
                if (fw != 0) {
                    if (ch != ' ' && ch != '\u00d7') {
                        int idx  = fb[4 + ch * 2] & 0xFF;
                        int row  = idx / fb[3];
                        int col  = idx - row * fb[3];
                        int tY = row * cellH;

                        if (charLimit != 0 && charsDrawn >= charLimit) {
                            textTruncated = true;
                        } else {
                            g.drawRegion(fontSheets[slot].images[0],
                                    col * cellW, tY, cellW, cellH,
                                    0, x, y, Graphics.LEFT | Graphics.TOP);
                        }
                        charsDrawn++;
                    }
                    x += fw - 1;
                }
            }
        }

        return x - offsetX;
    }

    /**
     * Digits are built least-significant first and drawn in reverse. centreW -2 only fills
     * digitBuffer and returns its length; centreW -1 draws without centring.
     */
    public static int drawNumber(Graphics g, int num, int x, int y,
            int minWidth, boolean padZeros, int centreW, int slot) {

        int len = 0;
        boolean negative = false;
        x += offsetX;
        y += offsetY;

        // The number is made positive, and the sign is appended after the digits because the
        // buffer is drawn backwards.
        if (num < 0) {
            negative = true;
            num = -num;
        }

        if (num == 0) {
            digitBuffer[len++] = '0';
        } else {
            while (num > 0) {
                digitBuffer[len++] = (char)('0' + num % 10);
                num /= 10;
            }
            if (negative) {
                digitBuffer[len++] = '-';
            }
        }

        // The padding zeros go after the minus sign in the buffer, so they are drawn before it.
        // For -5 with minWidth 3, the output is "0-5".
        if (minWidth > 0 && minWidth - len - (negative ? 1 : 0) > 0) {
            // At most 10 pad zeros are added.
            for (int i = 0; i < Math.min(minWidth - len - (negative ? 1 : 0), 10); i++) {
                digitBuffer[len++] = '0';
            }
        }

        if (centreW == -2) {
            return len;
        }

        byte[] fb = (byte[]) fontData[slot];

        // The summed advances, each minus one, centre the number: totalW 14 in centreW 20 shifts x
        // by 3.
        if (centreW != -1) {
            int totalW = 0;
            for (int i = len; --i >= 0; ) {
                byte w = fb[4 + digitBuffer[i] * 2 + 1];
                if (w != 0) totalW += w - 1;
            }
            x += (centreW - totalW) >> 1;
        }

        // Drawing from the end of the buffer puts the most significant char first.
        while (--len >= 0) {
            char ch = digitBuffer[len];
            byte fw = fb[4 + ch * 2 + 1];
            if (fw != 0) {
                // A null Graphics only measures, returning the end x.
                if (g != null) {
                    byte cellW = fb[1];
                    byte cellH = fb[2];
                    int idx  = fb[4 + ch * 2] & 0xFF;
                    int row  = idx / fb[3];
                    int col  = idx - row * fb[3];

                    g.drawRegion(fontSheets[slot].images[0],
                            col * cellW, row * cellH, cellW, cellH,
                            0, x, y, Graphics.LEFT | Graphics.TOP);
                }
                x += fw - 1;
            }
        }

        return x - offsetX;
    }

    /**
     * Writes a number (text null) or a string into a run of '~' marks: run counts the runs from 0,
     * starting at line firstLine. Unused marks become 0xA7 so they stay invisible; extra
     * characters beyond the run are dropped.
     */
    public static void fillPlaceholders(int firstLine, int run, int number, String text) {

        int n = 0;
        boolean done = false;
        boolean inGroup = false;
        char[] chars = null;

        if (text == null) {
            n = drawNumber(null, number, 0, 0, 0, true, -2, 0);
        } else {
            chars = text.toCharArray();
        }

        int runNo = 0;

        for (int lineNo = firstLine; lineNo < lineIndex.length; lineNo++) {
            
            int len = lineIndex[lineNo] >> 16;
            int start = lineIndex[lineNo] & 0xFFFF;
            
            for (int pos = 0; pos < len; pos++) {

                
                // A non-'~' char ends the current run: after the target run it stops the search,
                // and before it the run is counted.
                if (textChars[start + pos] != '~') {

                    if (done) {
                        break;
                    }
                    if (inGroup) {
                        runNo++;
                        inGroup = false;
                    }
                    
                } else {

                    if (runNo == run) {
                        done = true;
                        if (text == null) {
                            if (--n >= 0) {
                                textChars[start + pos] = digitBuffer[n];
                            } else {
                                textChars[start + pos] = '\u00a7';
                            }
                        } else {
                            if (n < text.length()) {
                                textChars[start + pos] = chars[n++];
                            } else {
                                textChars[start + pos] = '\u00a7';
                            }
                        }
                    } else if (!inGroup) {
                        inGroup = true;
                    }
                    
                }
            }
            // inGroup is not reset between lines. Once the run is written the method returns at
            // the end of that line, so marks continuing on the next line are left.
            if (done) {
                return;
            }
        }
    }

    /**
     * The box is sized for three text rows plus 8 pixels of padding, rounded up to an even height
     * so the box can be centred.
     */
    public static void initDialog(int txtId, int line, int width, int font, int markFont, int flags) {
        fontIndex = font;
        // A font 12 high gives lineSpacing 10 and boxHeight 8 + 11 * 3 = 41, rounded to 42.
        lineSpacing = getGlyphHeight(font) - 2;
        boxWidth = width;
        boxHeight = 8 + (lineSpacing + 1) * 3;
        if ((boxHeight & 1) != 0) {
            boxHeight++;
        }
        // -1 shows the whole text, any other value shows that single line.
        singleLine = line;
        textId = txtId;
        // State 30 makes the next updateDialog load the text.
        state = 30;
        // The colour-change flag 0x40 starts clear.
        GameUi.flags = flags & ~0x40;
        previousColor = -1;
        currentColor = -1;
        pendingAction = 0;
        markFontIndex = markFont;
        packedCursor = 0;
        // revealLimit 1 starts the typing effect with one char.
        revealLimit = 1;
    }

    public static void closeDialog() {
        // Also clears the per-line mask, so the next dialog shows all lines.
        shownLinesMask = 0;
        savedChars = null;
        savedLineIndex = null;
        clearTextData();
    }

    public static void handleDialogInput(int key) {
        // Only the page-and-input state takes keys.
        if (state != 34) {
            return;
        }
        int choices = packedCursor & 0xFF;
        int selected = packedCursor >> 8 & 0xFF;
        // Answer handling applies while a choice is shown: count and selection are non-zero, and
        // packedCursor is neither 0 nor just the branch bit. Otherwise fire or down (bits 0x01 and
        // 0x08) page through the text.
        if (packedCursor != 0 && packedCursor != 0x1000000 && choices != 0 && selected > 0) {
            if ((flags & 0x20) == 0) {
                // With flag 0x20 clear, left/right move the cursor between the two answers and
                // fire confirms. The confirmation arrives as currentPage going past pageCount.
                if (keyBits == 16) {
                    // Exactly left alone (keyBits 16) keeps side 0 by clearing bits 16 and up. Any
                    // combined key, such as left with fire, fails the exact compare.
                    packedCursor &= 0xFFFF;
                    flags |= 1;
                } else if (keyBits == 32) {
                    packedCursor = 0x10000 | packedCursor & 0xFFFF;
                    flags |= 1;
                } else if ((keyBits & 1) != 0) {
                    currentPage++;
                    flags |= 1;
                }
            } else if ((keyBits & 1) != 0) {
                // With flag 0x20, fire confirms side 0 at once and key code 21 confirms side 1.
                packedCursor &= 0xFFFF;
                currentPage++;
                flags |= 1;
            } else if (key == 21) {
                packedCursor |= 0x10000;
                currentPage++;
                flags |= 1;
            }
        } else if ((keyBits & 9) != 0) {
            // The first fire press completes the current page at once (revealLimit 0 lifts the
            // character limit); the next one advances to the next page.
            if (revealLimit != 0) {
                revealLimit = 0;
            } else {
                revealLimit = 1;
                currentPage++;
            }
            flags |= 1;
        }
    }

    /**
     * Advances the dialog state machine.
     *
     * @return True once the dialog has been closed.
     */
    public static boolean updateDialog() {
        // Restores the dialog's own arrays before any step reads textChars or lineIndex.
        setTextData(savedChars, savedLineIndex);
        switch (state) {
            case 30:
                loadText(textId);
                savedChars = textChars;
                savedLineIndex = lineIndex;
                packedCursor = 0;
                currentPage = 0;
                // With a null graphics context, drawDialogPage returns the page count.
                pageCount = drawDialogPage(null, 0, 0, 0);
                flags |= 1;
                state = 31;
                break;
            case 32:
                // State 32 only passes on to 34, where pages are shown.
                state = 34;
                break;
            case 33:
                if (pendingAction != 0) {
                    int choices = packedCursor & 0xFF;
                    int selected = packedCursor >> 8 & 0xFF;
                    // Header letters give counts; | 0x20 lowercases them, so 'C' and 'c' both mean
                    // 2.
                    int firstBranchLines = (textChars[2] | 0x20) - 'a';
                    int secondBranchLines = (textChars[3] | 0x20) - 'a';
                    // Action 1, or a text without branches, closes the dialog.
                    if (pendingAction != 1 && (firstBranchLines != 0 || secondBranchLines != 0)) {
                        if (pendingAction == 5) {
                            state = 36;
                            break;
                        }
                        if (pendingAction == 2) {
                            // Action 2 selects the next choice, with the cursor back on its
                            // starting side, and shows it from page 0.
                            selected++;
                            packedCursor = ((flags & 0x10) != 0 ? 0 : 1) << 16 | (selected & 0xFF) << 8 | choices & 0xFF;
                        } else {
                            packedCursor = 0x1000000;
                            if (pendingAction == 3 && firstBranchLines > 0) {
                                singleLine = 3;
                            } else if (pendingAction == 4 && secondBranchLines > 0) {
                                singleLine = 3 + firstBranchLines;
                            } else {
                                state = 35;
                                break;
                            }
                        }
                        pageCount = drawDialogPage(null, 0, 0, 0);
                        currentPage = 0;
                        flags |= 1;
                        state = 34;
                        pendingAction = 0;
                        break;
                    }
                    state = 35;
                }
                break;
            case 34:
                // Once all pages are seen with choices pending, a selection of 0 moves to choice
                // 1. A selection within the count waits in state 33 for pendingAction; no choices,
                // or a selection past the count, closes.
                if (currentPage >= pageCount) {
                    int choices = packedCursor & 0xFF;
                    if (choices != 0) {
                        int selected = packedCursor >> 8 & 0xFF;
                        if (selected <= choices) {
                            if (selected == 0) {
                                selected++;
                                packedCursor = ((flags & 0x10) != 0 ? 0 : 1) << 16 | (selected & 0xFF) << 8 | choices & 0xFF;
                                pageCount = drawDialogPage(null, 0, 0, 0);
                                currentPage = 0;
                                flags |= 1;
                                break;
                            }
                            state = 33;
                            break;
                        }
                    }
                    state = 35;
                }
                break;
            case 35:
                // Returns true only in the step that closes.
                closeDialog();
                return true;
            default:
                break;
        }
        return false;
    }

    public static boolean paintDialog(Graphics g, int mode, int x, int y) {
        // Nothing is drawn once closing. While loading or waiting, only the empty box is drawn.
        if (state == 35) {
            return false;
        }
        // A white 2-pixel frame around a 16-band gradient from dark blue to light blue.
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, boxWidth, boxHeight);
        drawVerticalGradient(g, x + 2, y + 2, boxWidth - 4, boxHeight - 4, 0x000080, 0x00BBFF, 16);
        setTextData(savedChars, savedLineIndex);
        if (state != 34) {
            return true;
        }
        // Clearing bit 0x01 marks the changed content as drawn.
        flags &= ~1;
        int page = currentPage;
        // Capped to the last page.
        if (page >= pageCount) {
            page = pageCount - 1;
        }
        // drawDialogPage reaches drawChars and drawGlyph, which add offsetX and offsetY, so those
        // are taken off here first.
        drawDialogPage(g, x - offsetX, y - offsetY, page);
        // Adding 2 on each paint reveals two more characters.
        if (revealLimit != 0) {
            revealLimit += 2;
        }
        // blinking "more" marker while further pages follow
        if (pageCount > 1 && currentPage < pageCount - 1 && frameTick % 20 != 0) {
            // Hidden when frameTick is a multiple of 20. The glyph is placed flush with the lower
            // right corner using its own measured advance.
            drawGlyph(g, '\u00b0',
                    x + boxWidth - 2 - drawGlyph(null, '\u00b0', 0, 0, fontIndex, -1) - offsetX - 1,
                    y + boxHeight - lineSpacing - offsetY - 1, fontIndex, -1);
        }
        return true;
    }

    public static int drawDialogPage(Graphics g, int x, int y, int page) {
        int choiceCount = 0;
        int selected = 0;
        int cursorSide = 0;
        int lineCount;
        int firstLine;

        // a header "@z" followed by line counts marks a text with choices
        if ((packedCursor & 0x1000000) == 0 && lineIndex[0] >> 16 >= 7 && textChars[0] == '@'
                && (textChars[1] | 0x20) == 'z') {
            int firstBranchLines = (textChars[2] | 0x20) - 'a';
            int secondBranchLines = (textChars[3] | 0x20) - 'a';
            lineCount = (textChars[4] | 0x20) - 'a';
            choiceCount = (textChars[5] | 0x20) - 'a';
            selected = packedCursor >> 8 & 0xFF;
            cursorSide = packedCursor >> 16 & 0xFF;
            // With no intro, choice 1 is selected at once.
            if (selected == 0 && lineCount == 0) {
                selected++;
                packedCursor = ((flags & 0x10) != 0 ? 0 : 1) << 16 | (selected & 0xFF) << 8 | choiceCount & 0xFF;
            }
            // Selection 0 shows the intro and records the choice count with nothing selected.
            if (selected == 0) {
                firstLine = 3 + firstBranchLines + secondBranchLines;
                packedCursor = ((flags & 0x10) != 0 ? 0 : 1) << 16 | choiceCount;
            } else {
                if (selected > choiceCount) {
                    // -1 marks a selection past the last choice.
                    return -1;
                }
                firstLine = 3 + lineCount + firstBranchLines + secondBranchLines + (selected - 1);
                // When the header has no length char for this choice, one line is assumed.
                if (6 + selected >= lineIndex[0] >> 16) {
                    lineCount = 1;
                } else {
                    lineCount = (textChars[6 + selected] | 0x20) - 'a';
                }
            }
        } else if (singleLine == -1) {
            firstLine = 0;
            lineCount = -1;
        } else {
            firstLine = singleLine;
            lineCount = 1;
        }
        // The text area is inset 4 pixels on each side.
        int result = drawWrappedLines(g, x + 4, y + 4, page, boxWidth - 8, firstLine, lineCount);
        // The answer labels appear on the last page while a choice is active, unless flag 0x20 is
        // set.
        if ((flags & 0x20) == 0 && g != null && choiceCount != 0 && selected > 0 && currentPage >= pageCount - 1) {
            int markW = drawGlyph(null, '\u00b1', 0, 0, markFontIndex, -1) * 2;
            int answerW = measureLine(fontIndex, 2);
            // result moves halfway from the text end toward the bottom text row of the box.
            result += (y + boxHeight - lineSpacing - 1 - result) >> 1;
            if (cursorSide == 0) {
                // The cursor sits beside the selected label, offset by the sine lookup of
                // frameTick * 32 scaled by 3 >> 16.
                drawGlyph(g, '\u00b1', x + 6 + (Device.sineOffset(frameTick * 32) * 3 >> 16), result, markFontIndex, -1);
            }
            drawChars(g, textChars, lineIndex[1] & 0xFFFF, lineIndex[1] >> 16, x + markW, result, fontIndex);
            if (cursorSide == 1) {
                drawGlyph(g, '\u00b1', x + boxWidth - answerW - markW - 6 + (Device.sineOffset(frameTick * 32) * 3 >> 16),
                        result, markFontIndex, -1);
            }
            // The right label ends 12 pixels inside the box edge, using its measured width.
            drawChars(g, textChars, lineIndex[2] & 0xFFFF, lineIndex[2] >> 16, x + boxWidth - answerW - 12, result, fontIndex);
        }
        return result;
    }

    /**
     * Word-wraps the given lines into pages of three rows and draws the rows
     * of one page. Without a graphics context only the page count is
     * returned.
     */
    public static int drawWrappedLines(Graphics g, int x, int y, int page, int width,
            int firstLine, int lineCount) {
        int rowClosed = 0;
        int hitLimit = 0;
        int line = firstLine;
        // lastLine -1 means run to the last line of the text.
        int lastLine = lineCount == -1 ? -1 : firstLine + lineCount - 1;
        // previousColor is taken here, so a colour change during this pass raises flag 0x40 at the
        // end.
        previousColor = currentColor;
        byte[] fb = (byte[]) fontData[fontIndex];
        charsDrawn = 0;
        // A revealLimit of 0 means draw everything.
        charLimit = revealLimit;
        int pageNo = 0;
        int pageBreak = 0;
        int rowInPage = 0;
        do {
            int len = lineIndex[line] >> 16;
            int start = lineIndex[line] & 0xFFFF;
            int segStart = 0;
            int segEnd = 0;
            // When shownLinesMask is set, only lines whose bit is set are shown; the mask covers
            // lines 0-31.
            if (shownLinesMask != 0 && (shownLinesMask & 1 << line) == 0) {
                segStart = len;
            }
            wrap: while (segStart < len) {
                rowClosed = 0;
                int rowW = 0;
                int p = segStart;
                while (true) {
                    if (p < len) {
                        // An '@' and its colour letter take no width. At the top of a page the
                        // letter sets currentColor when drawing ('a' gives 0); lower down, the
                        // mark forces a page break first.
                        if (textChars[start + p] == '@') {
                            p++;
                            int iconW = 0;
                            if (rowW + iconW < width) {
                                rowW += iconW;
                                if (rowInPage == 0) {
                                    if (g != null) {
                                        currentColor = (textChars[start + p] | 0x20) - 'a';
                                    }
                                    p++;
                                    continue;
                                }
                                pageBreak = 1;
                            }
                        } else {
                            // A space marks the char before it as the latest break point segEnd.
                            if (textChars[start + p] == ' ') {
                                segEnd = p - 1;
                            }
                            // Advance width from the font table, minus one. The row must stay
                            // strictly below width.
                            int charW = (fb[4 + ((textChars[start + p] & 0xFF) << 1) + 1] & 0xFF) - 1;
                            if (rowW + charW < width) {
                                rowW += charW;
                                p++;
                                continue;
                            }
                        }
                    }
                    // At the line end, the whole remainder forms the row.
                    if (p >= len) {
                        segEnd = len - 1;
                    }
                    // A pending page break draws nothing, so the interrupted row is laid out again
                    // at the top of the next page.
                    if (pageBreak == 0) {
                        if (g != null && pageNo == page) {
                            drawChars(g, textChars, start + segStart, segEnd - segStart + 1, x, y, fontIndex);
                            if (textTruncated) {
                                hitLimit = 1;
                            }
                            y += lineSpacing + 1;
                        }
                        // segEnd + 2 steps over the space that ended the row.
                        segStart = segEnd + 2;
                    }
                    // Three rows fill a page; then the page number advances.
                    if (++rowInPage < 3 && pageBreak == 0) {
                        continue wrap;
                    }
                    rowInPage = 0;
                    pageBreak = 0;
                    pageNo++;
                    rowClosed = 1;
                    // When drawing, the scan stops once the requested page is finished; when
                    // counting, it runs to the end.
                    if (g != null && pageNo > page) {
                        break;
                    }
                    continue wrap;
                }
                break;
            }
            if (g != null && pageNo > page) {
                break;
            }
            line++;
        } while (lastLine == -1 && line < lineIndex.length || lastLine != -1 && line <= lastLine);
        // If no glyph was held back, the reveal is over and revealLimit drops to 0, so the next
        // fire press turns the page.
        if (g != null && hitLimit == 0) {
            revealLimit = 0;
        }
        // A partly filled last page still counts. Four rows close page 0 after three and leave one
        // open, so 2 pages are reported.
        if (rowClosed == 0) {
            pageNo++;
        }
        // The reveal limit is lifted so other text drawing is not cut short.
        charsDrawn = 0;
        charLimit = 0;
        if (previousColor != -1 && previousColor != currentColor) {
            flags |= 0x40;
        }
        // Counting mode returns the page count; drawing mode returns the y below the last drawn
        // row.
        return g == null ? pageNo : y;
    }

    public static void releaseCache() {
        cacheKeys = null;
        if (cacheValues != null) {
            for (int i = 0; i < cacheValues.length; i++) {
                cacheValues[i] = null;
            }
        }
        cacheValues = null;
    }

    /**
     * Every slot starts free, with key -1 and value null. The size bounds how many resources can
     * be held, including sheets and tables pulled in by animation data.
     */
    public static void allocateCache(int size) {
        cacheKeys = new int[size];
        cacheValues = new Object[size];
        for (int i = 0; i < size; i++) {
            cacheKeys[i] = -1;
            cacheValues[i] = null;
        }
    }

    public static int findCached(int resId, int extra) {
        // resId 40 with extra 3 gives key 0x30028, and with a negative extra the key is just 40.
        // Only slots holding a value match.
        int key = extra < 0 ? (short) resId : (extra << 16) + (short) resId;
        for (int i = 0; i < cacheKeys.length; i++) {
            if (cacheKeys[i] == key && cacheValues[i] != null) return i;
        }
        return -1;
    }

    /**
     * Returns the existing slot when the same key is loaded. Types: 0 plain bitmap, 1 bitmap
     * recoloured with palette resource extra, 3 animation data, 4 open reader, 5 palette. Any
     * other type returns -1 without storing.
     */
    public static int loadCached(int resId, int extra, int type) {
        int key = extra < 0 ? (short) resId : (extra << 16) + (short) resId;
        for (int i = 0; i < cacheKeys.length; i++) {
            if (cacheKeys[i] == key && cacheValues[i] != null) return i;
        }

        // A free slot must exist. With none, findFreeSlot gives -1 and the store below throws
        // ArrayIndexOutOfBoundsException.
        int slot = findFreeSlot();

        switch (type) {
            case 0:
                cacheValues[slot] = Device.loadBitmap(resId, 0);
                break;

            case 1: {
                Bitmap plain = Device.loadBitmap(resId, 0);
                cacheValues[slot] = Device.applyPalette(plain, loadPalette(extra), -1);
                // The unrecoloured bitmap is released once applyPalette has built the cached one.
                Device.release(plain);
                break;
            }

            case 3: {
                ByteReader r = Device.openReader(resId);
                byte[] buf = Device.readBytes(r, Device.readLength(r));
                r.data = null;

                // Setting the value before the loads below keeps findFreeSlot from handing this
                // slot out again.
                cacheValues[slot] = buf;
                cacheKeys[slot] = key;

                int count = buf[0] & 0xFF;
                // Each pair names a sheet and a region table. The sheet id is 23 plus the low
                // seven bits, and bit 7 asks for the palette of extra; the table id is 296 plus
                // the byte. Shared sheets and tables are reused through findCached, and both bytes
                // are overwritten with slot numbers for drawSpriteFrame.
                for (int i = 1; i < 1 + count * 2; i += 2) {
                    boolean palSwap = (buf[i] & 0x80) != 0;
                    int sheetId = 23 + (buf[i] & 0x7F);
                    int subSlot;

                    if (palSwap) {
                        subSlot = findCached(sheetId, extra);
                    } else {
                        subSlot = findCached(sheetId, -1);
                    }

                    if (subSlot == -1) {
                        subSlot = findFreeSlot();
                        Bitmap plain = Device.loadBitmap(sheetId, 0);

                        if (palSwap && extra != -1) {
                            cacheValues[subSlot] = Device.applyPalette(plain, loadPalette(extra), -1);
                            Device.release(plain);
                        } else {
                            cacheValues[subSlot] = plain;
                        }

                        // The key takes the same form as the lookup above, so later animations
                        // find this sheet.
                        cacheKeys[subSlot] = !palSwap || extra < 0 ? (short) sheetId : (extra << 16) + (short) sheetId;
                    }
                    // Slot numbers go into signed bytes, so only slots 0 to 127 read back
                    // unchanged.
                    buf[i] = (byte) subSlot;

                    int tableId = 296 + (buf[i + 1] & 0xFF);
                    subSlot = findCached(tableId, -1);

                    if (subSlot == -1) {
                        subSlot = findFreeSlot();
                        cacheValues[subSlot] = loadRawBytes(tableId);
                        cacheKeys[subSlot] = (short) tableId;
                    }
                    buf[i + 1] = (byte) subSlot;

                }
                return slot;
            }

            case 4:
                cacheValues[slot] = Device.openReader(resId);
                break;

            case 5:
                cacheValues[slot] = loadPalette(resId);
                break;

            default:
                return -1;
        }

        cacheKeys[slot] = key;
        return slot;
    }

    /**
     * No bounds or type check is made; the caller casts to the type it loaded.
     */
    public static Object getCached(int slot) {
        return cacheValues[slot];
    }

    /**
     * The type must match the type the slot was loaded with. For animation data, shared sheets and
     * tables are freed only when their slot number is above the owner's and no other animation in
     * the cache lists them. Lower slots are assumed to belong to an earlier owner and are kept.
     */
    public static void releaseCached(int slot, int type) {
        if (slot < 0) return;

        if (type == 0 || type == 1) {
            Device.release((Bitmap) cacheValues[slot]);
        } else if (type == 4) {
            ((ByteReader) cacheValues[slot]).data = null;
        } else if (type == 3) {

            byte[] buf = (byte[]) cacheValues[slot];
            int count  = 1 + ((buf[0] & 0xFF) * 2);
            for (int i = 1; i < count; i += 2) {
                byte sheetSlot = buf[i];

                byte tableSlot = buf[i + 1];

                if (sheetSlot > slot && !listedElsewhere(slot, sheetSlot)) {
                    Device.release((Bitmap) cacheValues[sheetSlot]);
                    cacheKeys[sheetSlot]   = -1;
                    cacheValues[sheetSlot] = null;
                }
                if (tableSlot > slot && !listedElsewhere(slot, tableSlot)) {
                    cacheKeys[tableSlot]   = -1;
                    cacheValues[tableSlot] = null;
                }
            }
        }

        cacheKeys[slot] = -1;
        cacheValues[slot] = null;
    }

    /**
     * True when an animation other than the one in slot owner lists sub among its sheet and table
     * slots. Every byte array in the cache but the region tables (ids from 296) is read as one; a
     * palette read so can only keep a slot that was free to go.
     */
    private static boolean listedElsewhere(int owner, int sub) {
        for (int k = 0; k < cacheValues.length; k++) {
            if (k != owner && cacheValues[k] instanceof byte[] && (short) cacheKeys[k] < 296) {
                byte[] other = (byte[]) cacheValues[k];
                // Only the header pairs are compared, and the array length bounds the scan for
                // short arrays.
                for (int i = 1; i < 1 + (other[0] & 0xFF) * 2 && i < other.length; i++) {
                    if (other[i] == sub) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static int findFreeSlot() {
        // Returns the lowest free slot, or -1 when all are taken.
        for (int i = 0; i < cacheKeys.length; i++) {
            if (cacheKeys[i] == -1 && cacheValues[i] == null) return i;
        }

        return -1;
    }

    public static byte[] loadBytes(int resId) {
        ByteReader r = Device.openReader(resId);
        // After the reader header, a little-endian 32-bit length gives the byte count.
        Device.skipHeader(r);

        byte[] buf = Device.readBytes(r,
                (r.data[r.pos++] & 0xFF)
                + ((r.data[r.pos++] & 0xFF) << 8)
                + ((r.data[r.pos++] & 0xFF) << 16)
                + ((r.data[r.pos++] & 0xFF) << 24));
        r.data = null;
        return buf;
    }

    public static short[] loadShortArray(int resId) {
        ByteReader r = Device.openReader(resId);
        Device.skipHeader(r);
        
        // The value count is a little-endian 32-bit number.
        int count = (r.data[r.pos++] & 0xFF)
                + ((r.data[r.pos++] & 0xFF) << 8)
                + ((r.data[r.pos++] & 0xFF) << 16)
                + ((r.data[r.pos++] & 0xFF) << 24);
        
        short[] arr = new short[count];
        
        for (int i = 0; i < count; i++) {
            // Each pair of bytes is a little-endian 16-bit two's-complement value.
            arr[i] = (short)(r.data[r.pos++] & 0xFF);
            arr[i] += (r.data[r.pos++] & 0xFF) << 8;
        }
        
        r.data = null;
        return arr;
    }

    public static int[] loadIntArray(int resId) {
        ByteReader r = Device.openReader(resId);
        Device.skipHeader(r);
        
        int count = (r.data[r.pos++] & 0xFF)
                + ((r.data[r.pos++] & 0xFF) << 8)
                + ((r.data[r.pos++] & 0xFF) << 16)
                + ((r.data[r.pos++] & 0xFF) << 24);
        
        int[] arr = new int[count];
        
        for (int i = 0; i < count; i++) {
            // Four bytes per value, least significant first.
            arr[i] = r.data[r.pos++] & 0xFF;
            arr[i] += (r.data[r.pos++] & 0xFF) << 8;
            arr[i] += (r.data[r.pos++] & 0xFF) << 16;
            arr[i] += (r.data[r.pos++] & 0xFF) << 24;
        }
        
        r.data = null;
        return arr;
    }

    public static byte[] loadPalette(int resId) {
        ByteReader r   = Device.openReader(resId);
        Device.skipHeader(r);
        // Sixteen 3-byte RGB entries, 48 bytes in all, are repacked by Device.putColor into a new
        // 48-byte array.
        byte[] loaded = Device.readBytes(r, 48);

        byte[] pal = new byte[48];

        // Entry 0 is stored as plain RGB like the others; applyPalette makes pixels of index 0
        // transparent instead of using this colour.
        Device.putColor(pal, 0, ((loaded[0] & 0xFF) << 16)
                | ((loaded[1] & 0xFF) << 8)
                |  (loaded[2] & 0xFF));
        
        for (int i = 1; i < 16; i++) {
            Device.putColor(pal, i, ((loaded[i * 3] & 0xFF) << 16)
                    | ((loaded[i * 3 + 1] & 0xFF) << 8)
                    |  (loaded[i * 3 + 2] & 0xFF));
        }

        r.data = null;
        return pal;
    }

    public static byte[] loadRawBytes(int resId) {
        ByteReader r = Device.openReader(resId);
        // Seven leading bytes are read and discarded, and the length from readLength is reduced by
        // the same seven.
        for (int i = 0; i < 7; i++) {
            byte b = r.data[r.pos++];
        }

        byte[] buf = Device.readBytes(r, Device.readLength(r) - 7);
        r.data = null;
        return buf;
    }

    public static char[] decodeText(byte[] raw, int len) {
        char[] result  = null;
        int     pos = 0;
        int     tableStart = 4;
        byte    tableSize;

        // Byte 0 selects the format: 0 means plain bytes, and any other value is the symbol table
        // size.
        tableSize = raw[pos++];

        if (tableSize == 0) {
            // Plain text copies the len - 1 bytes after the format byte. The array has two spare
            // chars, both 0, so len 4 gives three chars followed by zeros at 3 and 4.
            result = new char[len + 1];
            for (int i = 0; i < len - 1; i++) {
                result[i] = (char)(raw[pos++] & 0xFF);
            }
            result[len] = 0;
        } else {
            // Packed header: byte 1 is the index width in bits, and bytes 2 and 3 are the char
            // count, big-endian. The symbol table starts at byte 4.
            byte maxBits = raw[pos++];
            int  count   = ((raw[pos++] & 0xFF) << 8) + (raw[pos++] & 0xFF);
            result = new char[count + 1];
            Device.startBits(raw);
            // The bit stream starts after the 4-byte header and the tableSize-byte symbol table.
            Device.bitPos = (tableStart + tableSize) << 3;

            int i = 0;
            while (i < count) {
                // A 1 bit is followed by a table index maxBits wide. A 0 bit starts a count of
                // further 0 bits, ended by a 1 or by reaching maxBits, and that count is the
                // index. Bits 01 give entry 0 and 001 entry 1, so early entries get short codes.
                if (Device.readBits(1) != 0) {
                    result[i] = (char)(raw[tableStart + Device.readBits(maxBits)] & 0xFF);
                } else {
                    int nbits = 0;
                    while (nbits < maxBits && Device.readBits(1) == 0) {
                        nbits++;
                    }
                    result[i] = (char)(raw[tableStart + nbits] & 0xFF);
                }
                i++;
            }
            // A 0 terminator follows the chars, as parseLines expects.
            result[i] = 0;
        }

        return result;
    }

    /**
     * Drops every layer array and marks the hits and grid hints as absent (-1).
     */
    public static void resetLayers() {
        layerData    = null;
        layers       = null;
        layerImages  = null;
        dataBlob     = null;
        entries      = null;
        cellFlags    = null;
        layerCount   = 0;
        entryCount   = 0;
        readCursor   = 0;
        hitEntry     = -1;
        hitTrigger   = -1;
        hitMarker    = -1;
        gridWidthHint  = -1;
        gridHeightHint = -1;
    }

    public static void reset() {
        clearLayers();
    }

    /**
     * Releases both images of every layer pair and each TileLayer before dropping the arrays;
     * lazyObjects is emptied too.
     */
    public static void clearLayers() {
        entries    = null;
        entryCount = 0;
        dataBlob   = null;
        cellFlags  = null;
        if (lazyObjects != null) {
            for (int i = 0; i < lazyObjects.length; i++) {
                lazyObjects[i] = null;
            }
        }
        lazyObjects = null;
        if (layerImages != null) {
            for (int i = 0; i < layerImages.length; i += 2) {
                for (int j = 0; j < 2; j++) {
                    Device.release(layerImages[i + j]);
                    layerImages[i + j] = null;
                }
            }
            layerImages = null;
        }
        if (layers != null) {
            for (int i = 0; i < layers.length; i++) {
                if (layers[i] != null) {
                    Device.release(layers[i]);
                }
                layers[i] = null;
            }
            layers = null;
        }
        layerData  = null;
        layerCount = 0;
    }

    /**
     * Sets the view size and the largest view position: a map 320 pixels wide with clipW 240
     * allows x from 0 to 80. Only layer 0 has its view capped to the map size.
     */
    public static void setLayerClip(int layer, int clipW, int clipH) {
        int base = layer * 19;
        if (layer == 0) {
            if (clipW > layerData[base + 4]) clipW = layerData[base + 4];
            if (clipH > layerData[base + 5]) clipH = layerData[base + 5];
        }
        layerData[base + 12] = clipW;
        layerData[base + 13] = clipH;
        layerData[base + 8]  = layerData[base + 4]  - layerData[base + 12];
        layerData[base + 9]  = layerData[base + 5]  - layerData[base + 13];
    }

    /**
     * Unless noCentre is set, x and y give the view centre: x 200 with view width 240 gives left
     * 80. clamp keeps the view between 0 and the largest position from setLayerClip, which must
     * have run first.
     */
    public static void setLayerPosition(int layer, int x, int y, boolean noCentre, boolean clamp) {
        int base = layer * 19;

        layerData[base + 10] = x;
        layerData[base + 11] = y;

        if (!noCentre) {
            layerData[base + 10] -= layerData[base + 12] >> 1;
            layerData[base + 11] -= layerData[base + 13] >> 1;
        }

        if (clamp) {
            if (layerData[base + 10] < 0) {
                layerData[base + 10] = 0;
            } else if (layerData[base + 10] > layerData[base + 8]) {
                layerData[base + 10] = layerData[base + 8];
            }
            if (layerData[base + 11] < 0) {
                layerData[base + 11] = 0;
            } else if (layerData[base + 11] > layerData[base + 9]) {
                layerData[base + 11] = layerData[base + 9];
            }
        }

        Device.setTileBounds(layers[layer],
                layerData[base + 10], layerData[base + 11],
                layerData[base + 12], layerData[base + 13]);
    }

    public static void paintLayer(int layer, Graphics g, int x, int y, boolean centre) {
        int base = layer * 19;
        if (centre) {
            // With centre set, x and y give the area to centre in: x 320 with view width 240 gives
            // left 40.
            x = (x - layerData[base + 12]) >> 1;
            y = (y - layerData[base + 13]) >> 1;
        }
        Device.paintTileLayer(layers[layer], g, x, y);
    }

    public static int toLocalX(int layer, int x) { return x - layerData[layer * 19 + 10]; }
    public static int toLocalY(int layer, int y) { return y - layerData[layer * 19 + 11]; }
    /**
     * 8.8 fixed-point variant that drops the fraction; subtraction binds before the shift. 0x1280
     * with view x 10 gives (18 - 10) << 8 = 0x800.
     */
    public static int toLocalXFixed(int layer, int x) { return (x >> 8) - layerData[layer * 19 + 10] << 8; }
    public static int toLocalYFixed(int layer, int y) { return (y >> 8) - layerData[layer * 19 + 11] << 8; }

    /**
     * Snaps an 8.8 x to the centre of its tile: 37 pixels with 16-pixel tiles gives tile 2 and
     * centre 40, returned as 40 << 8.
     */
    public static int snapToGridX(int layer, int x) {
        int tw = layerData[layer * 19 + 6];
        return (((x >> 8) / tw) * tw + (tw >> 1)) << 8;
    }

    public static int snapToGridY(int layer, int y) {
        int th = layerData[layer * 19 + 7];
        return (((y >> 8) / th) * th + (th >> 1)) << 8;
    }

    public static boolean loadLayer(int resId, int flags, int paletteId) {
        byte[] pal = null;
        int  paletted = 0;
        int  layer, tag, paletteRes, pos;

        // Each call reads one chunk and returns true while more may follow. The first call, with
        // dataBlob null, reads the file header and sizes the layer arrays.
        if (dataBlob == null) {
            gridWidthHint  = -1;
            gridHeightHint = -1;

            ByteReader r = Device.openReader(resId);
            if (r == null) return false;

            dataBlob = Device.readBytes(r, Device.readLength(r));
            r.data = null;

            pos = 0;
            layer = 0;
            readCursor = 0;

            tag = readInt32(dataBlob, pos);
            pos += 4;
            // The file length that follows the tag is not used.
            pos += 4;

            // A wrong file tag drops the blob and fails.
            if (tag != 1280920903) {
                dataBlob = null;
                return false;
            }

            // The width hint is big-endian 16-bit, unlike the little-endian tags and lengths.
            int headerFlags = dataBlob[pos++] & 0xFF;
            layerCount = dataBlob[pos++] & 0xFF;

            if ((headerFlags & 0x01) != 0) {
                gridWidthHint = ((dataBlob[pos] & 0xFF) << 8) | (dataBlob[pos + 1] & 0xFF);
                pos += 2;
            }
            if ((headerFlags & 0x02) != 0) {
                gridHeightHint = dataBlob[pos++] & 0xFF;
            }
            if (layerCount == 0) {
                dataBlob = null;
                return false;
            }

            layers      = new TileLayer[layerCount];
            layerImages = new Bitmap[layerCount * 2];
            layerData   = new int[layerCount * 19];

        } else {
            // Later calls resume where readCursor points. Positions over 65535 do not fit its
            // 16-bit field.
            pos = readCursor & 0xFFFF;
            layer = readCursor >> 16;
        }

        tag = readInt32(dataBlob, pos);
        // The end tag drops the blob and returns false, which ends the load sequence.
        if (tag == 1162757152) {
            dataBlob = null;
            return false;
        } else if (tag == 1279351122) {
            // The chunk length is measured from the tag, so pos + length is the next chunk.
            int blockEnd = pos + readInt32(dataBlob, pos + 4);
            pos += 8;

            // Layer chunk body: a flag byte, the map resource id (big-endian), the sheet resource
            // id, and a big-endian palette id when flag 0x01 is set. A paletteId argument other
            // than -1 overrides the stored one.
            int     layerFlags = dataBlob[pos++] & 0xFF;
            int     mapResId   = ((dataBlob[pos] & 0xFF) << 8) | (dataBlob[pos + 1] & 0xFF);
            pos += 2;
            int     sheetResId = dataBlob[pos++] & 0xFF;
            Bitmap  sheet      = Device.loadBitmap(sheetResId, 0);

            if ((layerFlags & 0x01) != 0 || paletteId != -1) {
                paletteRes = paletteId != -1
                      ? paletteId
                      : ((dataBlob[pos] & 0xFF) << 8) | (dataBlob[pos + 1] & 0xFF);
                if ((layerFlags & 0x01) != 0) pos += 2;

                pal = loadPalette(paletteRes);
                layerImages[layer * 2] = Device.applyPalette(sheet, pal, flags);
                paletted = 1;
            } else {
                layerImages[layer * 2] = sheet;
            }

            // A map with a bad tag clears every layer and fails the whole load.
            if (!setupLayer(layer, mapResId, layerImages[layer * 2], flags)) {
                clearLayers();
                dataBlob = null;
                return false;
            }

            // Maps with mark bits (layer flag 0x02) and no palette get a second image built from
            // the sheet's own PNG palette.
            if ((layerData[layer * 19] & 0x02) != 0 && pal == null) {
                byte[] altPal = Device.readPngPalette(sheet.resourceId);
                layerImages[layer * 2 + 1] = Device.applyPalette(sheet, altPal, flags);
            }
            // The unrecoloured sheet is released only when a recoloured image replaced it.
            if (paletted != 0) {
                Device.release(sheet);
                sheet = null;
            }
            layerData[layer * 19 + 17] = sheetResId;

            // Sub-chunks are walked to the end of the layer chunk. Entry chunks are parsed, and
            // others are skipped by their length.
            while (pos < blockEnd) {
                tag = readInt32(dataBlob, pos);
                if (tag == 1515146821) {
                    pos = loadEntries(layer, dataBlob, pos);
                } else {
                    pos += readInt32(dataBlob, pos + 4);
                }
            }
            layer++;

        } else {
            // Unknown top-level chunks are skipped without using up a layer number.
            pos += readInt32(dataBlob, pos + 4);
        }

        readCursor = (layer << 16) | (pos & 0xFFFF);
        return true;
    }

    private static boolean setupLayer(int layer, int mapResId, Bitmap sheet, int flags) {
        byte[] map;
        int    base = layer * 19;
        int    off  = 0;
        int    tileW;
        int    tileH;
        int    ch, markBit, skipBit, attrBits, mapFlags, rows, cols;

        ByteReader r = Device.openReader(mapResId);
        map = Device.readBytes(r, Device.readLength(r));
        r.data = null;

        // Map file: a tag, a skipped length, then seven header bytes. They hold columns, rows,
        // attribute bits per cell, flags, tile width, tile height, and one more byte kept in
        // layerData slot 18.
        if (readInt32(map, off) != 1347174745) return false;
        off += 8;

        cols     = map[off + 0] & 0xFF;
        rows     = map[off + 1] & 0xFF;
        attrBits = map[off + 2];
        mapFlags = map[off + 3] & 0xFF;
        tileW    = map[off + 4] & 0xFF;
        tileH    = map[off + 5] & 0xFF;
        ch       = map[off + 6] & 0xFF;
        off     += 7;

        layerData[base + 18] = ch;

        // Map flag 0x01 stores the tile sizes as powers of two: 4 means 16 pixels.
        if ((mapFlags & 0x01) != 0) {
            tileW = 1 << tileW;
            tileH = 1 << tileH;
        }

        layerData[base + 1] = cols;
        layerData[base + 2] = rows;
        layerData[base + 6] = tileW;
        layerData[base + 7] = tileH;
        layerData[base + 3] = cols * rows;
        layerData[base + 4] = cols * tileW;
        layerData[base + 5] = rows * tileH;
        // Tiles per sheet row, taken from the sheet image width.
        layerData[base + 14] = sheet.images[0].getWidth() / tileW;
        layerData[base + 16] = 0;
        layerData[base + 10] = 0;
        layerData[base + 11] = 0;

        layers[layer] = new TileLayer(cols, rows, sheet, tileW, tileH);

        // Flag 0x04 makes the two low attribute bits flips and moves the mark and skip bits up to
        // 0x04 and 0x08.
        if ((mapFlags & 0x04) != 0) {
            layerData[base] |= 0x04;
            markBit = 0x04;
            skipBit = 0x08;
        } else {
            markBit = 0x01;
            skipBit = 0x02;
        }

        // Without flag 0x02 there is no mark bit, and bit 0x01 means skip.
        if ((mapFlags & 0x02) != 0) {
            layerData[base] |= 0x02;
        } else {
            skipBit = 0x01;
        }

        Device.startBits(map);
        // Attribute bits start right after the one-byte-per-cell tile numbers.
        Device.bitPos = (off + cols * rows) * 8;

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // The stored tile number is passed on plus one. The byte is read before any skip,
                // so tile numbers and attribute bits stay in step.
                int mapVal = 1 + (map[off++] & 0xFF);
                int transform = 0;

                if (attrBits != 0) {
                    int attrs = Device.readBits(attrBits);
                    // With map flag 0x08, a cell whose skip bit is set gets no setTile call.
                    if ((mapFlags & 0x08) != 0 && (attrs & skipBit) != 0) {
                        continue;
                    }
                    if ((mapFlags & 0x04) != 0) {
                        // Attribute bit 0x01 becomes transform 0x02 and bit 0x02 transform 0x01,
                        // the horizontal and vertical values drawSpriteFrame also uses.
                        if ((attrs & 0x01) != 0) transform |= 0x02;
                        if ((attrs & 0x02) != 0) transform |= 0x01;
                    }
                    if ((mapFlags & 0x02) != 0 && (attrs & markBit) != 0) {
                        transform |= 0x08;
                    }
                }

                Device.setTile(layers[layer], col, row, mapVal, transform, false);
            }
        }

        // The bit reader is detached once the map is read.
        Device.startBits(null);
        return true;
    }

    public static int loadEntries(int layer, byte[] buf, int pos) {
        int    s = pos;
        int    b = 0;
        int    tag;

        // Returns pos unchanged when the tag does not match; otherwise returns the position after
        // the chunk's entries.
        tag = readInt32(buf, s);
        if (tag != 1515146821) return s;
        s += 8;

        // The count is one byte, so there are at most 255 entries. A later non-empty entries chunk
        // replaces this array.
        entryCount = buf[s++] & 0xFF;
        if (entryCount == 0) return s;

        // Layer flag 0x01 records that entries exist.
        layerData[layer * 19] |= 0x01;
        entries    = new short[entryCount * 5];

        for (int i = 0; i < entryCount; i++) {
            // Each record is 8 bytes: a big-endian type word, left and top as halved big-endian
            // values, then width and height as halved bytes. Right and bottom are left plus width,
            // so a stored left of 10 and width of 8 give 20 and 36.
            entries[b] = (short)(((buf[s] & 0xFF) << 8) | (buf[s + 1] & 0xFF));
            s += 2;
            entries[b + 1] = (short)(((((buf[s] & 0xFF) << 8) | (buf[s + 1] & 0xFF))) << 1);
            s += 2;
            entries[b + 2] = (short)(((((buf[s] & 0xFF) << 8) | (buf[s + 1] & 0xFF))) << 1);
            s += 2;
            entries[b + 3] = (short)(entries[b + 1] + ((buf[s++] & 0xFF) << 1));
            entries[b + 4] = (short)(entries[b + 2] + ((buf[s++] & 0xFF) << 1));
            b += 5;
        }

        return s;
    }

    public static int queryEntries(int left, int top, int right, int bottom) {
        // The query box is in 8.8 fixed point and compared in whole pixels, with inclusive edges.
        int l  = left   >> 8;
        int rr = right  >> 8;
        int t  = top    >> 8;
        int bb = bottom >> 8;
        int type, id, el, et, er, eb, b, i;
        int count = 0;

        hitEntry   = -1;
        hitTrigger = -1;
        hitMarker  = -1;
        b      = 0;

        for (i = 0; (i < entryCount); i++) {
            type = entries[b] & 0xE000;

            // Types 0x0000, 0x2000, 0x8000 and 0xE000 are never hit; 0xC000 is read but matches no
            // case.
            if (type == 0x0000 || type == 0x2000
                    || type == 0xE000 || type == 0x8000) {
                b += 5;
                continue;
            }

            id = entries[b++] & 0x1FFF;
            el = entries[b++];
            et = entries[b++];
            er = entries[b++];
            eb = entries[b++];

            if (rr >= el && bb >= et && l <= er && t <= eb) {
                switch (type) {
                    case 0x4000:
                        // Only the first overlapping entry of each kind is kept, and type 0x4000
                        // skips entries with the 0x1000 flag. Entry and marker hits pack the index
                        // in the upper 16 bits and the id in the lower; trigger hits keep only the
                        // id.
                        if (hitEntry == -1 && (id & 0x1000) == 0) {
                            hitEntry  = ((i & 0xFFFF) << 16) | (id & 0xFFFF);
                            count++;
                        }
                        break;

                    case 0x6000:
                        if (hitTrigger == -1) {
                            hitTrigger  = id;
                            count++;
                        }
                        break;

                    case 0xA000:
                        if (hitMarker == -1) {
                            hitMarker  = (i << 16) | (id & 0xFFFF);
                            count++;
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        // Counts the kinds hit, from 0 to 3.
        return count;
    }

    public static boolean buildCellFlags(int layer) {
        int base = layer * 19;
        cellFlags = new byte[layerData[base + 3]];
        int x1;
        int x2;
        int y1;
        int y2;
        int b;
        int rowStart;
        int type = 0;
        int id;
        int cellValue = 0;
        int pass;
        int i;

        // Every cell starts closed (1), and each later pass overwrites earlier ones.
        for (i = 0; (i < cellFlags.length); i++) cellFlags[i] = 1;

        // Pass order: type 0x0000 opens cells (0); type 0x2000 writes 1, or 3 when its low bit is
        // set; type 0x0000 with flag 0x1000 writes 4, open with bit 2 set. Last, type 0xC000 with
        // flag 0x1000 writes 2 plus id bits 6 to 11 moved to bits 2 to 7.
        for (pass = 0; pass < 4; pass++) {
            switch (pass) {
                case 0: type = 0x0000; cellValue = 0;            break;
                case 1: type = 0x2000; cellValue = 1;            break;
                case 2: type = 0x0000; cellValue = 4;            break;
                case 3: type = 0xC000; cellValue = 2;            break;
                default: break;
            }

            b = 0;
            for (i = 0; (i < entryCount); i++) {
                if ((entries[b] & 0xE000) != type) {
                    b += 5;
                    continue;
                }
                if ((pass == 2 && (entries[b] & 0x1000) == 0)
                        || (pass == 3 && (entries[b] & 0x1000) == 0)) {
                    b += 5;
                    continue;
                }
                if (pass == 1) {
                    cellValue = ((entries[b] & 0x01) == 0) ? 1 : 3;
                }

                id = entries[b++] & 0x1FFF;

                if (pass == 3) {
                    // id 0x0140 has bits 6 to 11 equal to 5, giving 2 | 5 << 2 = 22.
                    cellValue = (cellValue & 3) | (((id & 0x0FC0) >> 6) << 2);
                }

                // Left and top round down to cells. Right and bottom add half a tile first, so
                // they round to the nearest tile edge: with 16-pixel tiles, 20 to 36 covers only
                // column 1.
                x1 = (entries[b++] / layerData[base + 6]);
                y1 = (entries[b++] / layerData[base + 7]);
                x2 = ((entries[b++] + (layerData[base + 6] >> 1)) / layerData[base + 6]);
                y2 = ((entries[b++] + (layerData[base + 7] >> 1)) / layerData[base + 7]);

                // Ends are capped at the grid size, and the loops below fill the half-open range.
                if (x1 > layerData[base + 1]) x1 = layerData[base + 1];
                if (x2 > layerData[base + 1]) x2 = layerData[base + 1];
                if (y1 > layerData[base + 2]) y1 = layerData[base + 2];
                if (y2 > layerData[base + 2]) y2 = layerData[base + 2];

                for (int cy = y1; cy < y2; cy++) {
                    rowStart = (cy * layerData[base + 1]);
                    for (int cx = x1; cx < x2; cx++) {
                        cellFlags[(rowStart + cx)] = (byte) cellValue;
                    }
                }
            }
        }

        return true;
    }

    public static void setCellFlag(int layer, int x, int y, byte flag) {
        int base = layer * 19;
        // Coordinates are 8.8 fixed point; cells outside the grid are ignored.
        int cx = (x >> 8) / layerData[base + 6];
        int cy = (y >> 8) / layerData[base + 7];
        if (cx < 0 || cx >= layerData[base + 1]
                || cy < 0 || cy >= layerData[base + 2]) return;
        cellFlags[(cy * layerData[base + 1] + cx)] = flag;
    }

    public static int getCellFlag(int layer, int x, int y) {
        int base = layer * 19;
        int cx = (x >> 8) / layerData[base + 6];
        int cy = (y >> 8) / layerData[base + 7];
        // A cell outside the grid counts as closed (1), and the id bits are masked off.
        if (cx < 0 || cx >= layerData[base + 1]
                || cy < 0 || cy >= layerData[base + 2]) return 1;
        return cellFlags[(cy * layerData[base + 1] + cx)] & 3;
    }

    public static int getBlockedDirections(int layer, int x, int y, boolean strict) {
        int base  = layer * 19;
        // Starts with every bit set, where a set bit means blocked. A cell clears its bit when its
        // value is 0, or 3 with strict: 16 for the cell itself, 1 above, 4 below, 2 right, 8 left.
        // Cells off the grid stay blocked.
        int blocked = -1;
        int cx = (x >> 8) / layerData[base + 6];
        int cy = (y >> 8) / layerData[base + 7];
        int cell;
        int value;

        if (cx < layerData[base + 1] && cy < layerData[base + 2]) {
            cell  = cy * layerData[base + 1] + cx;
            value = cellFlags[cell] & 3;
            if (value == 0
                    || (value == 3 && strict)) {
                blocked &= ~16;
            }
        }
        if (--cy >= 0) {
            cell  = cy * layerData[base + 1] + cx;
            value = cellFlags[cell] & 3;
            if (value == 0
                    || (value == 3 && strict)) {
                blocked &= ~1;
            }
        }
        // cy += 2 jumps from the row above to the row below. The next steps return to the own row
        // and check right, then left.
        cy += 2;
        if (cy < layerData[base + 2]) {
            cell  = cy * layerData[base + 1] + cx;
            value = cellFlags[cell] & 3;
            if (value == 0
                    || (value == 3 && strict)) {
                blocked &= ~4;
            }
        }
        cy--;
        cx++;
        if (cy >= 0 && cx < layerData[base + 1]) {
            cell  = cy * layerData[base + 1] + cx;
            value = cellFlags[cell] & 3;
            if (value == 0
                    || (value == 3 && strict)) {
                blocked &= ~2;
            }
        }
        cx -= 2;
        if (cy >= 0 && cx >= 0 && cx < layerData[base + 1]) {
            cell  = cy * layerData[base + 1] + cx;
            value = cellFlags[cell] & 3;
            if (value == 0
                    || (value == 3 && strict)) {
                blocked &= ~8;
            }
        }
        return blocked;
    }
}
