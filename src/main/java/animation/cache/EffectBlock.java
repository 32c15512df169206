/*
 * Models an 88-byte effect record: four single bytes, two unsigned shorts, a 24-byte in-effect
 * block, a 24-byte out-effect block and 32 bytes kept as read. readFrom and toBytes walk the same
 * order, and each nested EffectSettings handles its own 24 bytes. readFrom also derives
 * hasOutEffect from bit 0 of flags. The pages array is not part of the record;
 * TextBitmapFrame.applyLayout fills it, and getPageList and getBitmapList flatten it for callers
 * that count or walk the frames.
 */
package animation.cache;

import app.codec.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.util.LinkedList;

/**
 * 效果模块(88)
 *
 */
public class EffectBlock {
    public int flags;
    public int layerType;
    public int blendMode;
    public int mask;
    public int offsetX;
    public int offsetY;
    public EffectSettings inSettings;
    public EffectSettings outSettings;
    public int reserved1;
    public int reserved2;
    public boolean isLooped;
    public boolean isHidden;
    public boolean enabledFlag;
    public boolean hasOutEffect;
    public BitmapPage[] pages;
    /**
     * Always 32 bytes; readFrom reads into it and toBytes writes it back unchanged, so the tail of
     * a read record survives a round trip.
     */
    public byte[] paddingBytes;

    public EffectBlock() {
        this.flags = 0;
        this.layerType = 0;
        this.blendMode = 0;
        this.mask = 0;
        this.offsetX = 0;
        this.offsetY = 0;
        this.inSettings = new EffectSettings();
        this.outSettings = new EffectSettings();
        this.reserved1 = 0;
        this.reserved2 = 0;
        this.isLooped = false;
        this.isHidden = false;
        this.enabledFlag = false;
        this.hasOutEffect = false;
        this.pages = null;
        this.paddingBytes = new byte[32];
    }

    /**
     * Reads 4 + 4 + 24 + 24 + 32 = 88 bytes and returns 88. A non-positive result from either
     * settings block is returned at once, and a short padding read returns -1.
     */
    public int readFrom(final RandomFile randomFile) {
        int result = -1;
        try {
            this.flags = randomFile.readUnsignedByte();
            this.layerType = randomFile.readUnsignedByte();
            this.blendMode = randomFile.readUnsignedByte();
            this.mask = randomFile.readUnsignedByte();
            this.offsetX = randomFile.readUnsignedShort();
            this.offsetY = randomFile.readUnsignedShort();
            result = this.inSettings.readFrom(randomFile);
            if (result <= 0) {
                return result;
            }
            result = this.outSettings.readFrom(randomFile);
            if (result <= 0) {
                return result;
            }
            // read may deliver fewer bytes than asked for, so any count other than exactly 32
            // counts as a failure.
            if (randomFile.read(this.paddingBytes, 0, 32) != 32) {
                return -1;
            }
            // Cleared first so that a reused block does not keep a true value from an earlier
            // record.
            this.hasOutEffect = false;
            if ((this.flags & 0x1) == 0x1) {
                this.hasOutEffect = true;
            }
            result = 88;
        }
        catch (final Exception ex) {}
        return result;
    }

    public byte[] toBytes() {
        byte[] byteArray = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            byteArrayOutputStream = new ByteArrayOutputStream(88);
            // write(int) keeps only the low 8 bits, so a field holding 0x1FF is written as 0xFF.
            // flags is written as stored, and hasOutEffect is not folded back in, so a reader
            // derives its out-effect bit from flags alone.
            byteArrayOutputStream.write(this.flags);
            byteArrayOutputStream.write(this.layerType);
            byteArrayOutputStream.write(this.blendMode);
            byteArrayOutputStream.write(this.mask);
            byteArrayOutputStream.write(ByteUtil.shortToBytes((short)this.offsetX));
            byteArrayOutputStream.write(ByteUtil.shortToBytes((short)this.offsetY));
            byteArrayOutputStream.write(this.inSettings.toBytes());
            byteArrayOutputStream.write(this.outSettings.toBytes());
            byteArrayOutputStream.write(this.paddingBytes);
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

    /**
     * Skips null slots, so the size is the number of pages actually present; TextBitmapFrame
     * passes this size on as the image count.
     */
    public LinkedList<BitmapPage> getPageList() {
    	final LinkedList<BitmapPage> list = new LinkedList<BitmapPage>();
        if (this.pages != null) {
            for (int i = 0; i < this.pages.length; ++i) {
            	final BitmapPage bitmapPage = this.pages[i];
                if (bitmapPage != null) {
                    list.add(bitmapPage);
                }
            }
        }
        return list;
    }

    /**
     * Concatenates the pages' frame lists in page order; a page with an empty or null list adds
     * nothing.
     */
    public LinkedList getBitmapList() {
    	final LinkedList<Object> list = new LinkedList<Object>();
        if (this.pages != null) {
            for (int i = 0; i < this.pages.length; ++i) {
            	final LinkedList bitmaps = this.pages[i].bitmaps;
                if (bitmaps != null && bitmaps.size() > 0) {
                    list.addAll(this.pages[i].bitmaps);
                }
            }
        }
        return list;
    }

    /**
     * 动画效果参数块(24)
     *
     */
    public class EffectSettings {
        /**
         * effectType and effectIndex form an effect code as (effectType << 16) | effectIndex; type
         * 5 with index 3 gives 0x50003.
         */
        public int effectType;
        public int effectIndex;
        public int reserved;
        public int speedValue;
        public int stopValue;
        /**
         * TextBitmapFrame.readEffects sets these to 1, or the two repeat counts to 8 when
         * effectType is 5.
         */
        public int colRepeat;
        public int rowRepeat;
        public int stepX;
        public int stepY;

        public EffectSettings() {
            this.effectType = 0;
            this.effectIndex = 0;
            this.reserved = 0;
            this.speedValue = 0;
            this.stopValue = 0;
            this.colRepeat = 0;
            this.rowRepeat = 0;
            this.stepX = 0;
            this.stepY = 0;
        }

        /**
         * Reads four single bytes, two unsigned shorts and four ints, 4 + 4 + 16 = 24 bytes, and
         * returns 24, or -1 if a read throws. The third byte is read and dropped, and toBytes
         * writes 0 in its place.
         */
        public int readFrom(final RandomFile randomFile) {
            int result = -1;
            try {
                this.effectType = randomFile.readUnsignedByte();
                this.effectIndex = randomFile.readUnsignedByte();
                randomFile.readUnsignedByte();
                this.reserved = randomFile.readUnsignedByte();
                this.speedValue = randomFile.readUnsignedShort();
                this.stopValue = randomFile.readUnsignedShort();
                this.colRepeat = randomFile.readInt();
                this.rowRepeat = randomFile.readInt();
                this.stepX = randomFile.readInt();
                this.stepY = randomFile.readInt();
                result = 24;
            }
            catch (final Exception ex) {}
            return result;
        }

        public byte[] toBytes() {
            byte[] byteArray = null;
            ByteArrayOutputStream byteArrayOutputStream = null;
            try {
                // Mirrors readFrom byte for byte; the short casts make values above 65535 wrap.
                byteArrayOutputStream = new ByteArrayOutputStream(24);
                byteArrayOutputStream.write(this.effectType);
                byteArrayOutputStream.write(this.effectIndex);
                byteArrayOutputStream.write(0);
                byteArrayOutputStream.write(this.reserved);
                byteArrayOutputStream.write(ByteUtil.shortToBytes((short)this.speedValue));
                byteArrayOutputStream.write(ByteUtil.shortToBytes((short)this.stopValue));
                byteArrayOutputStream.write(ByteUtil.intToBytes(this.colRepeat));
                byteArrayOutputStream.write(ByteUtil.intToBytes(this.rowRepeat));
                byteArrayOutputStream.write(ByteUtil.intToBytes(this.stepX));
                byteArrayOutputStream.write(ByteUtil.intToBytes(this.stepY));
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
}
