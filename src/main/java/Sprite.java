/*
 * Interprets a packed byte array of animations to draw a sprite from cached bitmap regions, step
 * its frames over time and expose its boxes, rects and anchors for collision. setAnimation or
 * loadFrame fixes the offsets of the current frame's parts, rects and anchors, and every reader
 * method goes through those offsets, so one of the two must run after data is set. nextFrame folds
 * per-tick motion into accumulated offsets that boxes, rects and anchors then add in. paint draws
 * and then advances, and every box and rect value is kept in 8.8 fixed point.
 */
import javax.microedition.lcdui.Graphics;

public class Sprite {
  
  
    public byte[] data = null;
    /**
     * Bit 1 marks a finished non-looping animation, bits 2 and 4 mark boxes A and B as present,
     * and bits 8 and 16 mark that those boxes follow accumulated motion.
     */
    public int flags;
    public int transform;
    /**
     * Offset of the current animation record in data, or -1 when none is selected.
     */
    public int animOffset;
    private int frameHeader;
    public int frameInfo;
    public int frameIndex;
    public int frameTick;
    /**
     * Packs the frame's delay in ticks in the top byte, the byte setAnimation compares next, and
     * signed per-tick x and y motion in the two low bytes.
     */
    public int frameDuration;
    /**
     * Raw motion summed over the current frame; accumX and accumY hold the same sums mirrored by
     * transform.
     */
    private int accumOffsetX;
    private int accumOffsetY;
    public int accumX;
    public int accumY;
    private int partsOffset;
    private int rectsOffset;
    private int anchorsOffset;
    private int boxesOffsetA;
    private int boxesOffsetB;
    public int[] boxes = new int[14];
    /**
     * After drawParts, minX and minY hold the drawn area's top-left screen corner and maxX and
     * maxY its width and height.
     */
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public int partMask;
    public int mapX;
    public int mapY;
  
    public int swayX;
    public int jumpY;
    public int heading;
    public int posX;
    public int posY;
    public int moveSpeedX;
    public int moveSpeedY;
    public byte dirBit;
    public int renderFlags;
    public int contactFlags;
    public int hitPoints;
    public int stateTimer;
    public byte state;
    public int kind;
    public int actorSlot;
    public int loopMode;
    public int spawnId;
    public int drawOffsetX;
    public int drawOffsetY;
  	
  public Sprite() {
    resetState();
  }
 
  
  public void init(int[] args) {}
 
  
  public void dispose() {}
 
  
  public void onActive(boolean dropData) {}
  
 
  
  /**
   * Keeps only the flag bits set in mask; animOffset of -1 marks that no animation is selected,
   * which makes updateBoxes return early.
   */
  public void reset(int mask) {
    flags &= mask;
    transform = 0;
    animOffset = -1;
    frameHeader = 0;
    frameInfo = 0;
    frameIndex = 0;
    frameTick = 1;
    partMask = -1;
    frameDuration = 0x01000000;
    accumOffsetY = 0;
    accumOffsetX = 0;
    accumY = 0;
    accumX = 0;
    rectsOffset = 0;
    anchorsOffset = 0;
    partsOffset = 0;
  }
  
  
  public void release() {
    data = null;
    boxes = null;
  }
  
  
  
  /**
   * Frame entries are 16-bit little-endian offsets relative to animOffset, two bytes per frame
   * after the flag byte and frame count.
   */
  public void loadFrame(int index) {
    int frameCount = data[animOffset + 1] & 0xFF;
    
    // With animOffset 15 and index 2 the entry sits at 21, and its little-endian value is added to
    // animOffset to give the frame header.
    int entry = animOffset + 2 + (index << 1);
    frameHeader = animOffset + ((data[entry + 1] & 0xFF) << 8) + (data[entry] & 0xFF);

    
    // Header bytes are frame info, part count, rect count and anchor count.
    frameInfo = data[frameHeader + 0];
    int parts = data[frameHeader + 1] & 0xFF;
    int rects = data[frameHeader + 2] & 0xFF;
    int anchors = data[frameHeader + 3] & 0xFF;
    int cursor = frameHeader + 4;
    partsOffset = cursor;
    // Each frame header is followed by parts of 7 bytes, rects of 5 bytes and anchors of 3 bytes,
    // in that order.
    cursor += parts * 7;
    rectsOffset = cursor;
    cursor += rects * 5;
    anchorsOffset = cursor;
    cursor += anchors * 3;
    
    // Info bit 2 means a four-byte duration word follows the anchors; otherwise the delay is one
    // tick with no motion. With 2 parts, 1 rect and 1 anchor the word starts at header + 26.
    if ((frameInfo & 2) != 0) {
      frameDuration = (data[cursor] << 24) + (data[cursor + 1] << 16) + ((data[cursor + 2] & 0xFF) << 8) + (data[cursor + 3] & 0xFF);
      cursor += 4;
    } else {
      frameDuration = 0x01000000;
    }
    
    frameIndex = index;
    frameTick = 1;
    accumOffsetY = 0;
    accumOffsetX = 0;
    accumY = 0;
    accumX = 0;
    // Clears the finished flag so a restarted animation plays again.
    flags &= ~1;
    // The entry just past the last frame holds an offset measured from that entry itself, and the
    // 5-byte box records start two bytes after its target.
    int nextEntry = animOffset + 2 + (frameCount << 1);
    int nextFrame = nextEntry + (((data[nextEntry + 1] & 0xFF) << 8) + (data[nextEntry] & 0xFF));
    int bbox = nextFrame + 2;
    // Animation flag bit 2 gives box A and bit 4 box B; a box whose first byte has bit 4 or 8
    // follows accumulated motion, recorded in flags bits 8 and 16 so nextFrame rebuilds it every
    // tick.
    if ((data[animOffset] & 2) != 0) {
      boxesOffsetA = bbox;
      flags |= 2;
      if ((data[bbox] & 4) != 0 || (data[bbox] & 8) != 0) {
        flags |= 8;
      }
      bbox += 5;
    } else {
      flags &= ~10;
    }
    if ((data[animOffset] & 4) != 0) {
      boxesOffsetB = bbox;
      flags |= 4;
      if ((data[bbox] & 4) != 0 || (data[bbox] & 8) != 0) {
        flags |= 16;
      }
      bbox += 5;
    } else {
      flags &= ~20;
    }
  }
  
  
  public boolean setAnimation(int index) {
    // Animation records are 4 bytes apart after the leading table; with data[0] of 3, index 2
    // gives 1 + 6 + 8 = 15.
    int framesBase = 1 + (data[0] << 1);
    // Selecting the current animation again restarts it only when it does not loop, so a looping
    // one keeps playing.
    if (animOffset == framesBase + (index << 2)) {
      if ((data[animOffset] & 1) == 0) {
        loadFrame(0);
      }
    } else {
      animOffset = framesBase + (index << 2);
      loadFrame(0);
    }
    updateBoxes(true);
    // True when the current frameTick equals the second-highest byte of frameDuration; right after
    // a load frameTick is 1.
    return (((frameDuration >> 16) & 0xFF) == frameTick);
  }
  
  
  
  public void drawParts(Graphics graphics, int baseX, int baseY) {
    int cursor;
    int partCount;
    int idx;
    int bitmapIdx;
    int regionsIdx;
    Bitmap bitmap;
    byte[] regions;
    int slot;
    int srcX;
    int srcY;
    int w;
    int h;
    int partTransform;
    int offsetX;
    int offsetY;
    int screenX;
    int screenY;
    int flipX;
    int flipY;
    // Each part is 7 bytes: bitmap index, region-table index, flag byte, x, y, region slot and
    // layer. A frame with no parts leaves the bounds from the previous call untouched.
    partCount = data[frameHeader + 1] & 0xFF;
    if (partCount == 0) {
      return;
    }
    minX = Integer.MAX_VALUE;
    minY = Integer.MAX_VALUE;
    maxX = -1;
    maxY = -1;
    cursor = partsOffset;
    for (idx = 0; idx < partCount; ++idx) {
      if ((partMask & (1 << (data[cursor + 6] & 0xFF))) != 0) {
        bitmapIdx = data[cursor + 0] & 0xFF;
        regionsIdx = data[cursor + 1] & 0xFF;
        // Both indices go through data[1 + index] to a cache key; a region slot is 4 bytes of x,
        // y, width and height, each stored halved.
        bitmap = (Bitmap) GameUi.getCached(data[1 + bitmapIdx]);
        regions = (byte[]) GameUi.getCached(data[1 + regionsIdx]);
        slot = (data[cursor + 5] & 0xFF) << 2;
        srcX = (regions[slot] & 0xFF) << 1;
        srcY = (regions[slot + 1] & 0xFF) << 1;
        w = (regions[slot + 2] & 0xFF) << 1;
        h = (regions[slot + 3] & 0xFF) << 1;
        partTransform = 0;
        // Part flags 0x10 and 0x20 select drawRegion's mirror (2) and mirror-rotate-180 (1), a
        // horizontal and a vertical flip, and XOR with the sprite's own transform toggles them.
        if ((data[cursor + 2] & 0x10) != 0) {
          partTransform |= 2;
        }
        if ((data[cursor + 2] & 0x20) != 0) {
          partTransform |= 1;
        }
        partTransform ^= transform;
        // Flags 0x01 and 0x02 negate the stored offsets, and 0x04 and 0x08 add the frame's
        // accumulated motion.
        offsetX = (data[cursor + 2] & 0x01) != 0 ? -(data[cursor + 3] & 0xFF) : data[cursor + 3] & 0xFF;
        offsetY = (data[cursor + 2] & 0x02) != 0 ? -(data[cursor + 4] & 0xFF) : data[cursor + 4] & 0xFF;
        if ((data[cursor + 2] & 0x04) != 0) {
          offsetX += accumOffsetX;
        }
        if ((data[cursor + 2] & 0x08) != 0) {
          offsetY += accumOffsetY;
        }
        screenX = GameUi.offsetX + baseX;
        screenY = GameUi.offsetY + baseY;
        // A mirrored sprite places the part on the other side of the base: offset 10 and width 16
        // from base 100 draw at 74, so the right edge sits at 90.
        if ((this.transform & 2) != 0) {
          screenX -= offsetX + w;
        } else {
          screenX += offsetX;
        }
        if ((this.transform & 1) != 0) {
          screenY -= offsetY + h;
        } else {
          screenY += offsetY;
        }
        graphics.drawRegion(bitmap.images[0], srcX, srcY, w, h, partTransform, screenX, screenY, Graphics.TOP | Graphics.LEFT);
        flipX = 0;
        flipY = 0;
        int boxW = w;
        int boxH = h;
        // Flag 0x40 draws a horizontally flipped copy beside the part and 0x80 one above or below
        // it, on the side set by the part and sprite flips; both together add a diagonal copy. The
        // bounding box doubles in each such direction.
        if ((data[cursor + 2] & 0x40) != 0) {
          if ((this.transform & 2) != 0) {
            flipX = (data[cursor + 2] & 0x10) != 0 ? w : -w;
          } else {
            flipX = (data[cursor + 2] & 0x10) != 0 ? -w : w;
          }
          boxW <<= 1;
          graphics.drawRegion(bitmap.images[0], srcX, srcY, w, h, partTransform ^ 2, screenX + flipX, screenY, Graphics.TOP | Graphics.LEFT);
        }
        if ((data[cursor + 2] & 0x80) != 0) {
          if ((this.transform & 1) != 0) {
            flipY = (data[cursor + 2] & 0x20) != 0 ? h : -h;
          } else {
            flipY = (data[cursor + 2] & 0x20) != 0 ? -h : h;
          }
          boxH <<= 1;
          graphics.drawRegion(bitmap.images[0], srcX, srcY, w, h, partTransform ^ 1, screenX, screenY + flipY, Graphics.TOP | Graphics.LEFT);
        }
        if ((data[cursor + 2] & 0xC0) == 0xC0) {
          graphics.drawRegion(bitmap.images[0], srcX, srcY, w, h, partTransform ^ 3, screenX + flipX, screenY + flipY, Graphics.TOP | Graphics.LEFT);
        }
        // A copy on the negative side moves the box's start onto it.
        if (flipX < 0) {
          screenX += flipX;
        }
        if (flipY < 0) {
          screenY += flipY;
        }
        if (screenX < minX) {
          minX = screenX;
        }
        if (screenY < minY) {
          minY = screenY;
        }
        if (screenX + boxW > maxX) {
          maxX = screenX + boxW;
        }
        if (screenY + boxH > maxY) {
          maxY = screenY + boxH;
        }
      }
      cursor += 7;
    }
    maxX -= minX;
    maxY -= minY;
  }
  
  
  public void nextFrame() {
    int frameCount = data[animOffset + 1] & 0xFF;
    // With delay 3, frameTick goes to 2 and 3, applying motion each time, then to 4 on the third
    // call, which moves to the next frame.
    int delay = (frameDuration >> 24) & 0xFF;
    
    int dx;
    int dy;
    ++frameTick;
    if (frameTick > delay) {
      // At the end of the last frame accumulated motion is reset; a looping animation (animation
      // flag bit 1) wraps to frame 0, while any other sets the finished flag and pins frameTick at
      // the delay, so each later call lands here again and the last frame stays.
      if (frameIndex == frameCount - 1) {
        accumX = 0;
        accumY = 0;
        if ((data[animOffset] & 1) != 0) {
          frameIndex = 0;
          
          int entryPos = animOffset + 2;
          frameHeader = animOffset + ((data[entryPos + 1] & 0xFF) << 8) + (data[entryPos] & 0xFF);
          frameInfo = data[frameHeader + 0];
          partsOffset = frameHeader + 4;
          rectsOffset = partsOffset + (data[frameHeader + 1] & 0xFF) * 7;
          anchorsOffset = rectsOffset + (data[frameHeader + 2] & 0xFF) * 5;
          // frameDuration first holds the position of the duration word, then its value.
          frameDuration = anchorsOffset + (data[frameHeader + 3] & 0xFF) * 3;
          if ((frameInfo & 2) != 0) {
            frameDuration = (data[frameDuration] << 24) + (data[frameDuration + 1] << 16) + ((data[frameDuration + 2] & 0xFF) << 8) + (data[frameDuration + 3] & 0xFF);
          } else {
            frameDuration = 0x01000000;
          }
        } else {
          flags |= 1;
          frameTick = delay;
          return;
        }
      } else {
        ++frameIndex;
        int entryPos = animOffset + 2 + (frameIndex << 1);
        frameHeader = animOffset + ((data[entryPos + 1] & 0xFF) << 8) + (data[entryPos] & 0xFF);
        frameInfo = data[frameHeader + 0];
        partsOffset = frameHeader + 4;
        rectsOffset = partsOffset + (data[frameHeader + 1] & 0xFF) * 7;
        anchorsOffset = rectsOffset + (data[frameHeader + 2] & 0xFF) * 5;
        frameDuration = anchorsOffset + (data[frameHeader + 3] & 0xFF) * 3;
        if ((frameInfo & 2) != 0) {
          frameDuration = (data[frameDuration] << 24) + (data[frameDuration + 1] << 16) + ((data[frameDuration + 2] & 0xFF) << 8) + (data[frameDuration + 3] & 0xFF);
        } else {
          frameDuration = 0x01000000;
        }
      }
      frameTick = 1;
      accumOffsetY = 0;
      accumOffsetX = 0;
      updateBoxes(true);
    } else {
      
      // dx and dy are the signed low two bytes of frameDuration; accumX and accumY take them
      // mirrored by transform.
      if ((frameInfo & 2) != 0) {
        dx = (byte) (frameDuration >> 8);
        dy = (byte) frameDuration;
        accumOffsetX += dx;
        accumOffsetY += dy;
        accumX += (transform & 2) != 0 ? -dx : dx;
        accumY += (transform & 1) != 0 ? -dy : dy;
      }
      // Boxes are rebuilt on a plain tick only when one follows motion; the rect and anchor slots
      // are refreshed every call.
      updateBoxes((flags & 0x18) != 0);
    }
  }
  
  
  
  
  /**
   * Slots 0 to 3 and 4 to 7 hold the two boxes, 8 to 11 rect 0 and 12 to 13 anchor 0's
   * position, all in 8.8 fixed point.
   */
  public void updateBoxes(boolean apply) {
    int slot;
    int i;
    int x;
    int y;
    int dataOffset;
    int w;
    int h;
    
    int tmp;
    if (animOffset == -1) {
      return;
    }
    if (apply) {
      for (i = 0; i < 2; ++i) {
        x = 0;
        y = 0;
        
        if (i == 0) {
          slot = 0;
          dataOffset = boxesOffsetA;
          if ((flags & 2) != 0) {
            if ((data[dataOffset] & 4) != 0) {
              x = accumX;
            }
            if ((data[dataOffset] & 8) != 0) {
              y = accumY;
            }
          }
        } else {
          slot = 4;
          dataOffset = boxesOffsetB;
          if ((flags & 4) != 0) {
            if ((data[dataOffset] & 4) != 0) {
              x = accumX;
            }
            if ((data[dataOffset] & 8) != 0) {
              y = accumY;
            }
          }
        }
        
        if ((flags & (i == 0 ? 2 : 4)) != 0) {
          // A box record is a flag byte, x, y and halved width and height, with flag bits 1 and 2
          // negating x and y; accumX and accumY were already put in when flag bits 4 and 8 ask for
          // them.
          int b = data[dataOffset++];
          
          x += (b & 1) != 0 ? -(data[dataOffset++] & 0xFF) : data[dataOffset++] & 0xFF;
          y += (b & 2) != 0 ? -(data[dataOffset++] & 0xFF) : data[dataOffset++] & 0xFF;
          w = (data[dataOffset++] & 0xFF) << 1;
          h = (data[dataOffset] & 0xFF) << 1;
        } else {
          // A missing box becomes all zeros, which findCollidingRect treats as no box.
          x = y = w = h = 0;
        }
        boxes[slot + 0] = x << 8;
        boxes[slot + 1] = y << 8;
        boxes[slot + 2] = x + w << 8;
        boxes[slot + 3] = y + h << 8;
        // Mirroring negates and swaps the edges so the low edge stays below the high one: 4 to 14
        // becomes -14 to -4, each shifted by 8.
        if ((transform & 2) != 0) {
          tmp = boxes[slot + 2];
          boxes[slot + 2] = -boxes[slot + 0];
          boxes[slot + 0] = -tmp;
        }
        if ((transform & 1) != 0) {
          tmp = boxes[slot + 3];
          boxes[slot + 3] = -boxes[slot + 1];
          boxes[slot + 1] = -tmp;
        }
      }
    }
    copyRect(0, boxes, 8);
    int coord = getAnchor(0);
    // Unpacks getAnchor's result, x from the high half and signed y from the low half.
    boxes[12] = (coord >> 16) << 8;
    boxes[13] = (short) coord << 8;
  }
  
  
 
  /**
   * Writes rect index into out at offset; when there are no rects or index is out of
   * range it zeroes the four values and returns false.
   */
  public boolean copyRect(int index, int[] out, int offset) {
    // Frame info bit 4 means the frame has rects.
    if ((data[frameHeader + 0] & 4) == 0 || index >= (data[frameHeader + 2] & 0xFF)) {
      for (int k = offset; k < offset + 4; ++k) {
        out[k] = 0;
      }
      return false;
    }
    int pos = rectsOffset + index * 5;
    int b = data[pos++];
   
    int offX = (b & 4) != 0 ? accumOffsetX : 0;
    int offY = (b & 8) != 0 ? accumOffsetY : 0;
    // Rect bytes follow the box layout. With flag 0, x 3, y 5 and stored sizes 4 and 6, the output
    // is 768, 1280, 2816 and 4352: the far edges add the doubled size before the shift.
    out[offset] = offX + ((b & 1) != 0 ? -(data[pos++] & 0xFF) : data[pos++] & 0xFF);
    out[offset + 1] = offY + ((b & 2) != 0 ? -(data[pos++] & 0xFF) : data[pos++] & 0xFF);
    out[offset + 2] = out[offset] + ((data[pos++] & 0xFF) << 1) << 8;
    out[offset + 3] = out[offset + 1] + ((data[pos++] & 0xFF) << 1) << 8;
    out[offset] <<= 8;
    out[offset + 1] <<= 8;
    if ((transform & 2) != 0) {
      int tmp = out[offset + 2];
      
      out[offset + 2] = -out[offset];
      out[offset] = -tmp;
    }
    if ((transform & 1) != 0) {
      int tmp = out[offset + 3];
      
      out[offset + 3] = -out[offset + 1];
      out[offset + 1] = -tmp;
    }
    return true;
  }
  
  
  /**
   * Packs anchor index into one int, x in the high 16 bits and signed y in the low 16; returns 0
   * when there is no such anchor.
   */
  public int getAnchor(int index) {
    int pos;
    int b;
    int offX;
    int offY;
    int x, y;
    // Frame info bit 8 means the frame has anchors, each stored as a flag byte, x and y.
    if ((data[frameHeader + 0] & 8) == 0 || index >= (data[frameHeader + 3] & 0xFF)) {
      return 0;
    }
    pos = anchorsOffset + index * 3;
   
    b = data[pos++];
    
    offX = (b & 4) != 0 ? accumOffsetX : 0;
    offY = (b & 8) != 0 ? accumOffsetY : 0;
    x = (short) (offX + ((b & 1) != 0 ? -(data[pos++] & 0xFF) : data[pos++] & 0xFF));
    y = (short) (offY + ((b & 2) != 0 ? -(data[pos++] & 0xFF) : data[pos++] & 0xFF));

    if ((transform & 2) != 0) {
      x = -x;
    }
    if ((transform & 1) != 0) {
      y = -y;
    }
    // x -5 and y 7 pack to 0xFFFB0007; a missing anchor gives 0, the same value as an anchor at
    // 0,0.
    return (x << 16) | (y & 0xFFFF);
  }
  
  
  public void resetState() {
    loopMode = 2;
    state = 0;
    contactFlags = 0;
    stateTimer = 0;
    moveSpeedY = 0;
    moveSpeedX = 0;
    renderFlags = 1;
    dirBit = 2;
    transform = 0;
    // The mask keeps only the high 16 flag bits, dropping the finished and box bits.
    reset(0xFFFF0000);
  }
  
  
  public void setTransform(byte dirBit, byte transform) {
    this.dirBit = dirBit;
    this.transform = transform;
    // Boxes depend on the transform, so they are rebuilt at once.
    updateBoxes(true);
  }
  
  
  
  public void paint(Graphics graphics) {
    if ((renderFlags & 1) != 0) {
      // Positions are 8.8 fixed point, shifted to pixels after adding sway or jump; render bit 1
      // draws, and bit 2 or 4 stops the animation.
      drawParts(graphics, (posX + swayX >> 8) + drawOffsetX, (posY + jumpY >> 8) + drawOffsetY);
    }
    if ((renderFlags & 6) == 0) {
      nextFrame();
    }
  }
  
  
  /**
   * Returns the first rect that overlaps other's first box at the given offsets, or -1;
   * a zero-width box in other never collides.
   */
  public int findCollidingRect(Sprite other, int offsetX, int offsetY) {
    int pos;
    int b;
    int x, y, right, bottom;
    int tmp;
    int rectCount;
    if ((data[frameHeader + 0] & 4) == 0) {
      return -1;
    }
    if (other.boxes[0] == other.boxes[2]) {
      return -1;
    }
    pos = rectsOffset;
    rectCount = data[frameHeader + 2] & 0xFF;
    for (int i = 0; i < rectCount; ++i) {
      b = data[pos++];
      
      x = (b & 4) != 0 ? accumOffsetX : 0;
      y = (b & 8) != 0 ? accumOffsetY : 0;
      x += (b & 1) != 0 ? -(data[pos++] & 0xFF) : data[pos++] & 0xFF;
      y += (b & 2) != 0 ? -(data[pos++] & 0xFF) : data[pos++] & 0xFF;
      right = x + ((data[pos++] & 0xFF) << 1);
      bottom = y + ((data[pos++] & 0xFF) << 1);
      x <<= 8;
      y <<= 8;
      right <<= 8;
      bottom <<= 8;

      if ((transform & 2) != 0) {
        tmp = right;
        right = -x;
        x = -tmp;
      }
      if ((transform & 1) != 0) {
        tmp = bottom;
        bottom = -y;
        y = -tmp;
      }
      // Compares each rect, moved by offsetX and offsetY, with the other sprite's box A moved by
      // its mapX and mapY, all in 8.8; touching edges count as overlap.
      if (x + offsetX <= other.boxes[2] + other.mapX && y + offsetY <= other.boxes[3] + other.mapY && right + offsetX >= other.boxes[0] + other.mapX && bottom + offsetY >= other.boxes[1] + other.mapY) {
        return i;
      }
    }
    return -1;
  }
}
