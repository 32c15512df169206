/*
 * Holds one page of frames as a page index, a frame count and a list of EffectFrame objects, and
 * converts the two numbers to and from an 8-byte record. readFrom and toBytes use the same layout:
 * two unsigned shorts, then a 4-byte int that is read and dropped on input and written as 0 on
 * output. The frame list is never part of the record.
 */
package animation.cache;

import app.codec.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

/**
 * 画面
 */
public class BitmapPage {
    public int index;
    public int count;
    public LinkedList<EffectFrame> bitmaps;

    public BitmapPage() {
        this.index = 0;
        this.count = 0;
        this.bitmaps = new LinkedList<EffectFrame>();
    }

    /**
     * Returns 8 on success and -1 if any read throws; a field read before the failure keeps its
     * new value.
     */
    public int readFrom(final RandomFile randomFile) {
        int result = -1;
        try {
            this.index = randomFile.readUnsignedShort();
            this.count = randomFile.readUnsignedShort();
            randomFile.readInt();
            result = 8;
        }
        catch (final Exception ex) {}
        return result;
    }

    public byte[] toBytes() {
        byte[] byteArray = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream(8);
            byteArrayOutputStream.write(ByteUtil.shortToBytes((short) this.index));
            byteArrayOutputStream.write(ByteUtil.shortToBytes((short) this.count));
            byteArrayOutputStream.write(ByteUtil.intToBytes(0));
        }
        catch (final Exception ex) {}
        if (byteArrayOutputStream != null) {
            try {
                byteArray = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.close();
            }
            catch (final Exception ex) {}
        }
        return byteArray;
    }
}
