/**
 * A whole resource in memory with a read position; callers null data when they are done.
 */
public class ByteReader {
    public byte[] data;
    /**
     * Next byte to read; readBytes and skipHeader move it, readLength does not.
     */
    public int pos;
}
