/*
 * Holds the display parameters as fields and serializes them one by one. toBytes writes a fixed
 * sequence of bytes, shorts, ints and one long, ending in six zero pad bytes. readFrom walks the
 * same sequence from a DataInputStream and passes each multi-byte value through ByteUtil's swap
 * helpers. Four settings are private behind duplicate accessors. Extension carries the trailing
 * address block, and BitFlags packs and tests option bits inside the 64-bit scanType, so flags set
 * through BitFlags travel in that value.
 */
package R;

import app.codec.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.Serializable;

/**
 * The display parameters sent to the card (commands 15, 25, 27) and read back by reply 31.
 * toBytes gives 60 bytes; readFrom reads the same layout.
 */
public class Packet implements Serializable {
    public int cardType;
    public int mode;
    /**
     * This is a signed byte: readFrom takes it with readByte, so values above 127 come back
     * negative, while toBytes writes its low 8 bits either way.
     */
    public byte headerByte;
    public int shiftBits;
    public int dataType;
    public int unitFlag;
    public int sizeIndex;
    public int customSize;
    public int width;
    public int height;
    public long scanType;
    public int colorType;
    public int dataBits;
    public int dataPolarity;
    public int oePolarity;
    public int linePolarity;
    public int lockPort;
    public int ckPolarity;
    public int scanDot;
    public int lineClearShadow;
    public int flowBits;
    /**
     * These four are private and have three accessors each, but toBytes and readFrom use the
     * fields directly, so the accessors play no part in serialization.
     */
    private int grayLevel;
    private int colorBytes;
    private int changeRG;
    private int displayMode;
    public Extension extension = new Extension();

    /**
     * The address block at the tail of the record holds mode and reserved as bytes, three ints and
     * a short port; in toBytes the six pad bytes follow it.
     */
    public static class Extension implements Serializable {
        public int mode;
        public int reserved;
        public int ipAddress;
        public int subnetMask;
        public int gateway;
        public int port;
    }

    public void setGrayLevel(int v){ grayLevel = v; }
    public int getGrayLevel(){ return grayLevel; }
    public int grayLevel(){ return grayLevel; }
    public void setColorBytes(int v){ colorBytes = v; }
    public int getColorBytes(){ return colorBytes; }
    public int colorBytes(){ return colorBytes; }
    public void setChangeRG(int v){ changeRG = v; }
    public int getChangeRG(){ return changeRG; }
    public int changeRG(){ return changeRG; }
    public void setDisplayMode(int v){ displayMode = v; }
    public int getDisplayMode(){ return displayMode; }
    public int displayMode(){ return displayMode; }

    public byte[] toBytes(){
        // Values wider than their slot are truncated: write(int) keeps the low 8 bits and the
        // (short) casts keep the low 16, so a width of 70000 is sent as 4464.
        ByteArrayOutputStream out = new ByteArrayOutputStream(64);
        try{
            out.write(ByteUtil.shortToBytes((short)cardType));
            out.write(mode);
            out.write(headerByte);
            out.write(shiftBits);
            out.write(dataType);
            out.write(unitFlag);
            out.write(sizeIndex);
            out.write(ByteUtil.shortToBytes((short)customSize));
            out.write(ByteUtil.shortToBytes((short)width));
            out.write(ByteUtil.shortToBytes((short)height));
            // These two zero bytes are reserved after height, and readFrom skips the same two.
            out.write(ByteUtil.shortToBytes((short)0));
            // The 60-byte total in the class comment counts eight bytes here, and readFrom reads
            // them back as two ints with the low word first.
            out.write(ByteUtil.longToBytes(scanType));
            out.write(colorType);
            out.write(dataBits);
            out.write(dataPolarity);
            out.write(oePolarity);
            out.write(linePolarity);
            out.write(lockPort);
            out.write(ckPolarity);
            out.write(scanDot);
            out.write(lineClearShadow);
            out.write(flowBits);
            out.write(grayLevel);
            out.write(colorBytes);
            out.write(changeRG);
            out.write(displayMode);
            out.write(extension.mode);
            out.write(extension.reserved);
            out.write(ByteUtil.intToBytes(extension.ipAddress));
            out.write(ByteUtil.intToBytes(extension.subnetMask));
            out.write(ByteUtil.intToBytes(extension.gateway));
            out.write(ByteUtil.shortToBytes((short)extension.port));
            // The six zero pad bytes bring the record to 60 bytes, within the 64 the buffer was
            // sized for.
            out.write(new byte[6]);
        }catch(Exception ex){
        }
        return out.toByteArray();
    }

    /**
     * Returns false on any read failure, including a short stream, and fields read before the
     * failure stay overwritten. It consumes 54 bytes and leaves the six trailing pad bytes unread
     * for the caller.
     */
    public boolean readFrom(DataInputStream in){
        try{
            cardType = ByteUtil.swapUnsignedShort(in.readUnsignedShort());
            mode = in.readUnsignedByte();
            headerByte = in.readByte();
            shiftBits = in.readUnsignedByte();
            dataType = in.readUnsignedByte();
            unitFlag = in.readUnsignedByte();
            sizeIndex = in.readUnsignedByte();
            customSize = ByteUtil.swapUnsignedShort(in.readUnsignedShort());
            width = ByteUtil.swapUnsignedShort(in.readUnsignedShort());
            height = ByteUtil.swapUnsignedShort(in.readUnsignedShort());
            in.readUnsignedShort();
            // Masking with 0xFFFFFFFFL stops sign extension, so a low word of 0x80000000 cannot
            // set the high 32 bits.
            long low = ByteUtil.swapInt(in.readInt()) & 0xFFFFFFFFL;
            long high = ByteUtil.swapInt(in.readInt()) & 0xFFFFFFFFL;
            // For example, low 0x10000003 and high 0x00000300 give 0x0000030010000003: bit 28 is
            // the IC flag, and bits 40-47 hold decode type 3.
            scanType = (high << 32) | low;
            colorType = in.readUnsignedByte();
            dataBits = in.readUnsignedByte();
            dataPolarity = in.readUnsignedByte();
            oePolarity = in.readUnsignedByte();
            linePolarity = in.readUnsignedByte();
            lockPort = in.readUnsignedByte();
            ckPolarity = in.readUnsignedByte();
            scanDot = in.readUnsignedByte();
            lineClearShadow = in.readUnsignedByte();
            flowBits = in.readUnsignedByte();
            grayLevel = in.readUnsignedByte();
            colorBytes = in.readUnsignedByte();
            changeRG = in.readUnsignedByte();
            displayMode = in.readUnsignedByte();
            extension.mode = in.readUnsignedByte();
            extension.reserved = in.readUnsignedByte();
            extension.ipAddress = ByteUtil.swapInt(in.readInt());
            extension.subnetMask = ByteUtil.swapInt(in.readInt());
            extension.gateway = ByteUtil.swapInt(in.readInt());
            extension.port = ByteUtil.swapUnsignedShort(in.readUnsignedShort());
            return true;
        }catch(Exception ex){
            return false;
        }
    }

    /**
     * Flags carried in the scan type value beside the scan type itself (low nibble). Bits 22,
     * 23 and 26 are the line/option/mode flags of the scan type, bit 27 marks smart scan and
     * bit 28 an IC record following the parameters; the decode type is bits 40-47.
     */
    public static class BitFlags {
        /**
         * These are bit positions inside scanType; SMART backs three setter names, and LINE,
         * OPTION and MODE back three setters each.
         */
        static final long LINE = 1L << 22;
        static final long OPTION = 1L << 23;
        static final long MODE = 1L << 26;
        static final long SMART = 1L << 27;
        static final long IC = 1L << 28;

        /**
         * Returns a new value with the bit set when on is true and cleared otherwise, so set(0x3,
         * IC, true) gives 0x10000003.
         */
        static long set(long value, long bit, boolean on){
            return on ? (value | bit) : (value & ~bit);
        }

        public static long setIcEnabled(long value, boolean on){ return set(value, IC, on); }
        public static long setSmartEnabled(long value, boolean on){ return set(value, SMART, on); }
        public static long setSmartMode(long value, boolean on){ return set(value, SMART, on); }
        public static long setSmartBit(long value, boolean on){ return set(value, SMART, on); }
        public static long setSmartBit(long value, int on){ return set(value, LINE, on != 0); }
        /**
         * The int-taking setters treat any nonzero argument as on, so 2 sets the bit just as 1
         * does.
         */
        public static long setLineMode(long value, int on){ return set(value, LINE, on != 0); }
        public static long setLineBit(long value, int on){ return set(value, LINE, on != 0); }
        public static long setFlagA(long value, int on){ return set(value, OPTION, on != 0); }
        public static long setScanOption(long value, int on){ return set(value, OPTION, on != 0); }
        public static long setOptionBit(long value, int on){ return set(value, OPTION, on != 0); }
        public static long setFlagB(long value, int on){ return set(value, MODE, on != 0); }
        public static long setScanExtra(long value, int on){ return set(value, MODE, on != 0); }
        public static long setModeBit(long value, int on){ return set(value, MODE, on != 0); }

        /**
         * hasChipInfo and hasSmartInfo only delegate to these tests and give the same answers.
         */
        public static boolean hasFrame(long value){ return (value & IC) != 0; }
        public static boolean hasChipInfo(long value){ return hasFrame(value); }
        public static boolean isSmart(long value){ return (value & SMART) != 0; }
        public static boolean hasSmartInfo(long value){ return isSmart(value); }
        /**
         * Shifts right by 40 and keeps 8 bits, so the decode type is independent of the flag bits;
         * the mask removes any sign carried by the shift.
         */
        public static int decodeType(long value){ return (int)((value >> 40) & 0xFF); }
        public static int getDecodeType(long value){ return decodeType(value); }

        /** The display model's scan type value: the packet's value without the IC flag (kept when keepIc). */
        public static long encodeScanType(long value, boolean keepIc){
            // Clearing only bit 28 leaves the smart, line, option, mode and decode bits intact, so
            // 0x10000003 becomes 0x3 when keepIc is false.
            return keepIc ? value : (value & ~IC);
        }

        public static long toScanTypeValue(long value, boolean keepIc){
            return encodeScanType(value, keepIc);
        }
    }
}
