/*
 * Parses the reply for code 83 into its 20-byte header fields. DataInputStream reads the ints
 * big-endian, and ByteUtil.swapInt restores the little-endian wire values. Any failure, such as a
 * short array, yields false rather than an exception.
 */
package app.codec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import app.error.Packet;

public class DataBlockPacket extends Reply {
  public int flags3;
  public int firstValue;
  public int secondValue;
  public int thirdValue;
  public int length2;

  @Override
  public boolean parse(Packet packet) {
    byte[] bytes = packet.getData();
    int len = packet.getLength();

    DataInputStream in = null;
    try {
      // The bytes[1] check runs inside the try, so an array with fewer than two bytes ends in the
      // catch and returns false.
      if (bytes[1] != 83 || len < 2) return false;

      in = new DataInputStream(new ByteArrayInputStream(bytes));
      setSource(in.readUnsignedByte());
      setType(in.readUnsignedByte());

      flags3 = in.readUnsignedByte();
      // Skips the padding byte that follows the channel byte in the header.
      in.readByte();

      firstValue = ByteUtil.swapInt(in.readInt());
      secondValue = ByteUtil.swapInt(in.readInt());
      thirdValue = ByteUtil.swapInt(in.readInt());
      // Reads run against the whole data array, not just len bytes; fewer than 20 bytes ends in
      // EOFException and false.
      length2 = ByteUtil.swapInt(in.readInt());

      in.close();
      return true;
    } catch (Exception ignored) {
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (Exception ignored) {
        }
      }
    }
    return false;
  }
}
