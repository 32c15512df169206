/*
 * Serializes one IC record. toBytes writes four single bytes, then the chip type id, width and
 * height as shorts, then sixteen ints from colors, 76 bytes in all. readFrom reads back in the
 * same order, and only when the given frame type equals TYPE.
 */
package R;

import app.codec.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.Serializable;

/**
 * The IC (driver chip) record sent after the display parameters and read back by reply 86.
 * Layout of frame type 1: enabled, oneToN, decodeType, 0 u8; icTypeId i32; width, height u16;
 * 16 register values i32 (76 bytes).
 */
public class Frame implements Serializable {
    /**
     * This is the only frame type readFrom accepts; any other value returns false before a byte is
     * read.
     */
    public static final int TYPE = 1;

    public int enabled;
    public int icTypeId;
    public int oneToN;
    public int width;
    public int height;
    public int decodeType;
    public int[] colors = new int[16];

    public void setColor(int index, int value){
        colors[index] = value;
    }

    public byte[] toBytes(){
        ByteArrayOutputStream out = new ByteArrayOutputStream(76);
        try{
            out.write(enabled);
            out.write(oneToN);
            out.write(decodeType);
            // This padding byte keeps icTypeId at offset 4, and readFrom discards it.
            out.write(0);
            out.write(ByteUtil.intToBytes(icTypeId));
            out.write(ByteUtil.shortToBytes((short)width));
            out.write(ByteUtil.shortToBytes((short)height));
            for(int i = 0; i < colors.length; i++){
                out.write(ByteUtil.intToBytes(colors[i]));
            }
        }catch(Exception ex){
        }
        return out.toByteArray();
    }

    public boolean readFrom(DataInputStream dis, int frameType){
        if(frameType != TYPE) return false;
        try{
            enabled = dis.readUnsignedByte();
            oneToN = dis.readUnsignedByte();
            decodeType = dis.readUnsignedByte();
            dis.readUnsignedByte();
            // Each multi-byte value passes through ByteUtil's swap helpers after the stream's
            // big-endian read.
            icTypeId = ByteUtil.swapInt(dis.readInt());
            width = ByteUtil.swapUnsignedShort(dis.readUnsignedShort());
            height = ByteUtil.swapUnsignedShort(dis.readUnsignedShort());
            for(int i = 0; i < colors.length; i++){
                colors[i] = ByteUtil.swapInt(dis.readInt());
            }
            return true;
        }catch(Exception ex){
            // A short or failing stream ends here with false, but fields read before the failure
            // keep their new values.
            return false;
        }
    }
}
