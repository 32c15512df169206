/*
 * Models a 120-byte record header: five unsigned shorts, six flag bytes, five ints, four single
 * bytes (two of them ignored), three ints, a 60-byte nested block and two trailing ints. readFrom
 * fills the fixed fields and hands the nested block to one of two parser classes. toBytes writes
 * the same layout back. It picks the nested writer from hasInnerNode and the two object fields
 * rather than from flagsC, so those fields must match the flag byte for the record to read back
 * the same way.
 */
package animation.cache;

import app.codec.ByteUtil;

import java.io.ByteArrayOutputStream;

/**
 * 子数据头
 */
public class RecordHeader {
    public String label;
    public int formatVersion;
    public int trackId;
    public int posX;
    public int posY;
    public int zOrder;
    public int flagsA;
    public int flagsB;
    public int flagsC;
    public int flagsD;
    public int flagsE;
    public int flagsF;
    public int timeIn;
    public int timeOut;
    public int fadeIn;
    public int fadeOut;
    public int duration;
    public int alpha;
    public int delay;
    public int speedIn;
    public int speedOut;
    public int speedMid;
    /**
     * True only when the nested block was read as a BackgroundEffectManager; toBytes writes
     * through innerContainer only if this is set and the container is not null.
     */
    public boolean hasInnerNode;
    public boolean dirty;
    public BorderEffect innerTransform;
    public BackgroundEffectManager innerContainer;
    public ProgramSender extraData;
    public int extraLength;

    public RecordHeader() {
        this.formatVersion = 0;
        this.trackId = 0;
        this.posX = 0;
        this.posY = 0;
        this.zOrder = 0;
        this.flagsA = 0;
        this.flagsB = 0;
        this.flagsC = 0;
        this.flagsD = 0;
        this.flagsE = 0;
        this.flagsF = 0;
        this.timeIn = 0;
        this.timeOut = 0;
        this.fadeIn = 0;
        this.fadeOut = 0;
        this.duration = 0;
        this.alpha = 0;
        this.delay = 0;
        this.speedIn = 0;
        this.speedOut = 0;
        this.speedMid = 0;
        this.hasInnerNode = false;
        this.dirty = false;
        this.innerTransform = null;
        this.innerContainer = null;
        this.extraData = null;
        this.extraLength = 0;
    }

    /**
     * Returns 120 on success. Tally: 5 shorts (10) + 6 bytes (6) + 5 ints (20) + 4 bytes (4) + 3
     * ints (12) + nested 60 + 2 ints (8) = 120. A non-positive result from the nested reader is
     * returned at once, and -1 is returned if a read throws.
     */
    public int readFrom(final RandomFile randomFile) {
        int result = -1;
        try {
            this.formatVersion = randomFile.readUnsignedShort();
            this.trackId = randomFile.readUnsignedShort();
            this.posX = randomFile.readUnsignedShort();
            this.posY = randomFile.readUnsignedShort();
            this.zOrder = randomFile.readUnsignedShort();
            this.flagsA = randomFile.readUnsignedByte();
            this.flagsB = randomFile.readUnsignedByte();
            this.flagsC = randomFile.readUnsignedByte();
            this.flagsD = randomFile.readUnsignedByte();
            this.flagsE = randomFile.readUnsignedByte();
            this.flagsF = randomFile.readUnsignedByte();
            this.timeIn = randomFile.readInt();
            this.timeOut = randomFile.readInt();
            this.fadeIn = randomFile.readInt();
            this.fadeOut = randomFile.readInt();
            this.duration = randomFile.readInt();
            this.alpha = randomFile.readUnsignedByte();
            // The bytes after alpha and after delay are read and dropped; toBytes writes 0 at both
            // positions.
            randomFile.readUnsignedByte();
            this.delay = randomFile.readUnsignedByte();
            randomFile.readUnsignedByte();
            this.speedIn = randomFile.readInt();
            this.speedOut = randomFile.readInt();
            this.speedMid = randomFile.readInt();
            // Both nested references, and hasInnerNode below, are reset first so a reused header
            // does not keep the object from an earlier read beside the new one.
            this.innerContainer = null;
            this.innerTransform = null;
            // flagsC 的 0x10 位决定随后的 60 字节是 BackgroundEffectManager 还是 BorderEffect
            if ((this.flagsC & 0x10) != 0x10) {
                this.innerTransform = new BorderEffect();
                result = this.innerTransform.readFrom(randomFile);
                if (result <= 0) {
                    return result;
                }
            }
            this.hasInnerNode = false;
            if ((this.flagsC & 0x10) == 0x10) {
                this.hasInnerNode = true;
                final BackgroundEffectManager innerContainer = new BackgroundEffectManager();
                this.innerContainer = innerContainer;
                // The back link is set before readState, so the container already points to this
                // header while it reads.
                innerContainer.layout = this;
                result = innerContainer.readState(randomFile);
                if (result <= 0) {
                    return result;
                }
            }
            // The two trailing ints are skipped here and written as 0 by toBytes.
            randomFile.readInt();
            randomFile.readInt();
            result = 120;
        }
        catch (final Exception ex) {}
        return result;
    }

    public byte[] toBytes() {
        byte[] byteArray = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            // Writes the fields in readFrom's order. The short casts make values above 65535 wrap,
            // and single-byte fields keep only their low 8 bits.
            byteArrayOutputStream = new ByteArrayOutputStream(120);
            byteArrayOutputStream.write(ByteUtil.shortToBytes((short)this.formatVersion));
            byteArrayOutputStream.write(ByteUtil.shortToBytes((short)this.trackId));
            byteArrayOutputStream.write(ByteUtil.shortToBytes((short)this.posX));
            byteArrayOutputStream.write(ByteUtil.shortToBytes((short)this.posY));
            byteArrayOutputStream.write(ByteUtil.shortToBytes((short)this.zOrder));
            byteArrayOutputStream.write(this.flagsA);
            byteArrayOutputStream.write(this.flagsB);
            byteArrayOutputStream.write(this.flagsC);
            byteArrayOutputStream.write(this.flagsD);
            byteArrayOutputStream.write(this.flagsE);
            byteArrayOutputStream.write(this.flagsF);
            byteArrayOutputStream.write(ByteUtil.intToBytes(this.timeIn));
            byteArrayOutputStream.write(ByteUtil.intToBytes(this.timeOut));
            byteArrayOutputStream.write(ByteUtil.intToBytes(this.fadeIn));
            byteArrayOutputStream.write(ByteUtil.intToBytes(this.fadeOut));
            byteArrayOutputStream.write(ByteUtil.intToBytes(this.duration));
            byteArrayOutputStream.write(this.alpha);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(this.delay);
            byteArrayOutputStream.write(0);
            byteArrayOutputStream.write(ByteUtil.intToBytes(this.speedIn));
            byteArrayOutputStream.write(ByteUtil.intToBytes(this.speedOut));
            byteArrayOutputStream.write(ByteUtil.intToBytes(this.speedMid));
            // Nested block order: the container when hasInnerNode is set and it exists, else the
            // BorderEffect, else 60 zero bytes. In the last case the header still comes out at 52
            // + 60 + 8 = 120 bytes.
            if (this.hasInnerNode && this.innerContainer != null) {
                byteArrayOutputStream.write(this.innerContainer.writeState());
            }
            else if (this.innerTransform != null) {
                byteArrayOutputStream.write(this.innerTransform.toBytes());
            }
            else {
                byteArrayOutputStream.write(new byte[60]);
            }
            byteArrayOutputStream.write(ByteUtil.intToBytes(0));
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
