/*
 * Converts between Java integers and little-endian byte arrays, and reverses byte order for values
 * read big-endian by DataInputStream. The message classes in this package use the to-bytes methods
 * to build packet bodies. The reply parsers use the swap methods to turn big-endian reads back
 * into the little-endian values sent on the wire.
 */
package app.codec;

public abstract class ByteUtil
{
  public static int readIntLE(byte[] buffer, int offset)
  {
    // Byte at offset is the least significant; each byte is masked with 0xFF so sign extension
    // cannot leak into higher bits. Example: 0x01,0x02,0x00,0x00 gives 0x0201 = 513. Needs
    // offset+3 inside the array, else ArrayIndexOutOfBoundsException.
    return (buffer[offset] & 0xFF) | (buffer[(offset + 1)] & 0xFF) << 8 | (buffer[(offset + 2)] & 0xFF) << 16 | (buffer[(offset + 3)] & 0xFF) << 24;
  }
  
  public static byte[] intToBytes(int value) {
    byte[] result = new byte[4];
    result[0] = ((byte)(value & 0xFF));
    result[1] = ((byte)((value & 0xFF00) >> 8));
    result[2] = ((byte)((value & 0xFF0000) >> 16));
    // The shift on the masked int is arithmetic, but the byte cast keeps only the low 8 bits, so
    // result[3] still holds bits 24–31.
    result[3] = ((byte)((value & 0xFF000000) >> 24));
    return result;
  }
  
  public static byte[] longToBytes(long value) {
    byte[] result = new byte[8];
    result[0] = ((byte)(int)(value & 0xFF));
    result[1] = ((byte)(int)(value >> 8 & 0xFF));
    result[2] = ((byte)(int)(value >> 16 & 0xFF));
    result[3] = ((byte)(int)(value >> 24 & 0xFF));
    result[4] = ((byte)(int)(value >> 32 & 0xFF));
    result[5] = ((byte)(int)(value >> 40 & 0xFF));
    result[6] = ((byte)(int)(value >> 48 & 0xFF));
    result[7] = ((byte)(int)(value >> 56 & 0xFF));
    return result;
  }
  
  public static byte[] shortToBytes(short value) {
    byte[] result = new byte[2];
    result[0] = ((byte)(value & 0xFF));
    result[1] = ((byte)((value & 0xFF00) >> 8));
    return result;
  }
  
  // Reverses the byte order of a 32-bit value.
  public static int swapInt(int value) {
    return (value & 0xFF) << 24 | (value >> 8 & 0xFF) << 16 | (value >> 16 & 0xFF) << 8 | value >> 24 & 0xFF;
  }
  
  public static short swapShort(short value) {
    // value >> 8 sign-extends a negative short, so & 0xFF keeps only the old high byte; 0x1234
    // becomes 0x3412.
    return (short)((value & 0xFF) << 8 | value >> 8 & 0xFF);
  }
  
  // Reverses the byte order of a 32-bit value and returns it as an unsigned long.
  public static long swapIntToLong(int value) {
    // Widening to long keeps the result non-negative; 0x000000FF becomes 0xFF000000 = 4278190080
    // rather than a negative int.
    return (value >> 24 & 0xFFL) | (long)(value >> 16 & 0xFF) << 8 | (long)(value >> 8 & 0xFF) << 16 | (long)(value & 0xFF) << 24;
  }
  
  public static int swapUnsignedShort(int value) {
    // Only the low 16 bits of the input are used and the result stays in 0..65535; 0x0102 becomes
    // 0x0201 = 513.
    return (value & 0xFF) << 8 | value >> 8 & 0xFF;
  }
}
