import javax.microedition.lcdui.Image;

/**
 * An image loaded by Device; only images[0] is used. resourceId is the resource it came from,
 * so a palette-swapped copy can be made from the same source.
 */
public class Bitmap {
    /**
     * Only slot 0 is ever filled; release nulls it but keeps the Bitmap.
     */
    public Image[] images = new Image[1];
    public int resourceId;
}
