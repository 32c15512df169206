package app.display;

/**
 * @fileoverview 位字段操作工具类
 * 用于处理long类型值中特定位段的读取和写入
 * 支持多种位操作模式
 */
public abstract class BitFields {

    /**
     * 读取第16-17位
     * @param value long值
     * @return 这2位组成的值（0-3）
     */
    public static int getField16(long value) {
        return (int) ((value & 0x30000L) >> 16);
    }

    /**
     * 读取第12-15位
     * @param value long值
     * @return 这4位组成的值（0-15）
     */
    public static int getField12(long value) {
        return (int) ((value & 0xF000L) >> 12);
    }

    /**
     * 读取第32-35位（作为高4位）和第8-11位（作为低4位）
     * @param value long值
     * @return 组合成的值（0-255）
     */
    public static int getSplitField8(long value) {
        // Example: bits 32-35 = 0xA and bits 8-11 = 0x5 give 0xA5 = 165.
        return (int) (value >> 32 & 15L) << 4 | (int) ((value & 0xf00L) >> 8);
    }

    /**
     * 读取第4-7位
     * @param value long值
     * @return 这4位组成的值（0-15）
     */
    public static int getField4(long value) {
        return (int) ((value & 0xf0L) >> 4);
    }

    /**
     * 读取第36-39位（作为高4位）和第0-3位（作为低4位）
     * @param value long值
     * @return 组合成的值（0-255）
     */
    public static int getSplitField0(long value) {
        // Example: bits 36-39 = 0x3 and bits 0-3 = 0xC give 0x3C = 60.
        return (int) (value >> 36 & 15L) << 4 | (int) (value & 15L);
    }

    /**
     * 读取第24-25位
     * @param value long值
     * @return 这2位组成的值（0-3）
     */
    public static int getField24(long value) {
        return (int) ((value & 0x3000000L) >> 24);
    }

    /**
     * 读取第26位
     * @param value long值
     * @return 这1位组成的值（0-1）
     */
    public static int getFlag26(long value) {
        return (int) ((value & 0x4000000L) >> 26);
    }

    /**
     * 读取第22位
     * @param value long值
     * @return 这1位组成的值（0-1）
     */
    public static int getFlag22(long value) {
        return (int) ((value & 0x400000L) >> 22);
    }

    /**
     * 读取第23位
     * @param value long值
     * @return 这1位组成的值（0-1）
     */
    public static int getFlag23(long value) {
        return (int) ((value & 0x800000L) >> 23);
    }

    /**
     * 读取第40-47位，为0时改为读取第20位
     * @param value long值
     * @return 读取到的值
     */
    public static byte getField40(long value) {
        // The byte cast makes stored values 128-255 come back negative, so 200 reads as -56.
        byte result = (byte) (int) (value >> 40 & 255L);
        // A zero byte falls back to bit 20, which setField40 sets only for the value 1.
        if (result == 0) {
            result = (byte) (int) ((value & 1048576L) >> 20);
        }
        return result;
    }

    /**
     * 更新器接口
     * 定义位操作更新方法
     */
    public interface BitUpdater {
        /**
         * 更新位操作
         * @param value long值
         * @param newValue 新值
         * @return 更新后的long值
         */
        long update(long value, int newValue);
    }

    /**
     * 更新第12-15位
     * @param value long值
     * @param newValue 新值
     * @return 更新后的long值
     */
    public static long setField12(long value, int newValue) {
        // Only the low 4 bits of newValue are kept, so 17 stores 1.
        return (long) (int) (value >> 32) << 32 | ((int) value & (~0xf000) | ((newValue & 15) << 12));
    }

    /**
     * 更新第40-47位，并在新值等于1时置位第20位、大于1时置位第30位
     * @param value long值
     * @param newValue 新值
     * @return 更新后的long值
     */
    public static long setField40(long value, int newValue) {
        // Stores the low 8 bits of newValue in bits 40-47. It also sets bit 20 when newValue is
        // exactly 1 and bit 30 when it is above 1. Example: 256 stores 0 in bits 40-47 but sets
        // bit 30, and getField40 then reads 0.
        int highVal = (int) (value >> 32);
        long highBits = (long) ((highVal & ~(255 << 8)) | (((255 & newValue) << 8)));
        highBits <<= 32;
        int lowVal = (int) value;
        int lowMasked = (lowVal & ~(1 << 20)) | ((newValue == 1 ? 1 : 0) << 20);
        lowMasked = ((newValue > 1 ? 1 : 0) << 30) | (lowMasked & ~(1 << 30));
        return highBits | lowMasked;
    }

    /**
     * 更新第32-35位（新值的高4位）和第8-11位（新值的低4位）
     * @param value long值
     * @param newValue 新值
     * @return 更新后的long值
     */
    public static long setSplitField8(long value, int newValue) {
        int highVal = (int) (value >> 32);
        // The high nibble goes to bits 32-35 and the low nibble to bits 8-11, so 0xA5 writes 0xA
        // and 0x5. Bits of newValue above 255 are dropped.
        long highBits = (long) ((highVal & ~15) | ((newValue & 240) >> 4));
        highBits <<= 32;
        int lowVal = (int) value;
        int lowMasked = (lowVal & ~0xf00) | ((newValue & 15) << 8);
        long lowBits = (long) lowMasked;
        return highBits | lowBits;
    }

    /**
     * 更新第4-7位
     * @param value long值
     * @param newValue 新值
     * @return 更新后的long值
     */
    public static long setField4(long value, int newValue) {
        long highBits = (long) (int) (value >> 32) << 32;
        int lowVal = (int) value;
        lowVal = (lowVal & ~0xf0) | ((newValue & 15) << 4);
        return highBits | lowVal;
    }

    /**
     * 更新第24-25位
     * @param value long值
     * @param newValue 新值
     * @return 更新后的long值
     */
    public static long setField24(long value, int newValue) {
        long highBits = (long) (int) (value >> 32) << 32;
        int lowVal = (int) value;
        lowVal = (lowVal & ~(3 << 24)) | ((newValue & 3) << 24);
        return highBits | lowVal;
    }

    /**
     * 更新第26位
     * @param value long值
     * @param newValue 新值
     * @return 更新后的long值
     */
    public static long setFlag26(long value, int newValue) {
        return (long) (int) (value >> 32) << 32
                | (((int) value & (~(1 << 26))) | ((newValue & 1) << 26));
    }

    /**
     * 更新第23位
     * @param value long值
     * @param newValue 新值
     * @return 更新后的long值
     */
    public static long setFlag23(long value, int newValue) {
        long highBits = (long) (int) (value >> 32) << 32;
        int lowVal = (int) value;
        lowVal = (lowVal & ~(1 << 23)) | ((newValue & 1) << 23);
        return highBits | lowVal;
    }

    /**
     * 更新第36-39位（新值的高4位）和第0-3位（新值的低4位）
     * @param value long值
     * @param newValue 新值
     * @return 更新后的long值
     */
    public static long setSplitField0(long value, int newValue) {
        int highVal = (int) (value >> 32);
        // Unlike setSplitField8, the high nibble is not shifted, because its place 4-7 in the
        // upper int already is bits 36-39.
        long highBits = (long) (highVal & ~240 | newValue & 240);
        highBits <<= 32;
        int lowVal = (int) value;
        int lowMasked = lowVal & ~15 | newValue & 15;
        return highBits | lowMasked;
    }

    /**
     * 更新第16-17位
     * @param value long值
     * @param newValue 新值
     * @return 更新后的long值
     */
    public static long setField16(long value, int newValue) {
        // Only the low 2 bits of newValue are kept, so 5 stores 1.
        return (long) (int) (value >> 32) << 32
                | ((int) value & (~(3 << 16)) | ((newValue & 3) << 16));
    }
}
