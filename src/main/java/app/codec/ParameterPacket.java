/*
 * Parses a code-84 reply. The 20-byte header of source, type, flags byte, pad byte and four
 * little-endian ints is followed by dataLength data bytes. The declared length is checked against
 * the packet length before any allocation. A bad type, a bad length or a read failure returns
 * false, and the stream is closed on every path through the finally block.
 */
package app.codec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import app.error.Packet;

public class ParameterPacket extends Reply
{
  public int flags2;
  public int firstValue;
  public int secondValue;
  public int thirdValue;
  public int dataLength;
  public byte[] data = null;
  
  @Override
  public boolean parse(Packet packet) {
    byte[] rawData = packet.getData();
    int len = packet.getLength();
    DataInputStream stream = null;
    InputStream baseStream = null;
    try {
      // bytes[1] is read inside the try, so a shorter array is caught and gives false.
      if ((rawData[1] != 84) || (len < 2)) {
        return false;
      }
      stream = new DataInputStream(new ByteArrayInputStream(rawData));
      baseStream = stream;
      
      setSource(stream.readUnsignedByte());
      setType(stream.readUnsignedByte());
      flags2 = stream.readUnsignedByte();
      // Discards the pad byte between the flags and the first int.
      stream.readByte();
      
      // multi-byte fields are little-endian on the wire
      firstValue = ByteUtil.swapInt(stream.readInt());
      secondValue = ByteUtil.swapInt(stream.readInt());
      thirdValue = ByteUtil.swapInt(stream.readInt());
      
      dataLength = ByteUtil.swapInt(stream.readInt());
      // The 20 header bytes are subtracted, so a 28-byte packet allows at most 8 data bytes. The
      // negative check stops new byte[] from throwing on a negative size.
      if ((dataLength < 0) || (dataLength > len - 20)) {
        return false;
      }
      data = new byte[dataLength];
      for (int i = 0; i < dataLength; i++) {
        data[i] = stream.readByte();
      }
      
      stream.close();
      return true;
    } catch (Exception e) {}finally
    {
      // baseStream is the same object as stream, so this closes it even after the early return for
      // a bad length.
      if (baseStream != null) {
        try {
          baseStream.close();
        }
        catch (Exception localException1) {}
      }
    }
    return false;
  }
}
