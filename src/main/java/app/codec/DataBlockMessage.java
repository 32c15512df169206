/*
 * Builds a packet that carries a copied slice of a byte array. A 20-byte header holds group, code,
 * channel byte, a zero byte and four little-endian ints, with length last, just before the
 * payload.
 */
package app.codec;

import app.error.Packet;

public class DataBlockMessage extends Message2
{
  private int firstValue;
  private int secondValue;
  private int thirdValue;
  private int length;
  private byte[] payload = null;
  private int channel;
  
  @Override
  public Packet toPacket()
  {
    Packet packet = new Packet();
    packet.appendByte(getGroup());
    packet.appendByte(getCode());
    
    packet.appendByte((byte)channel);
    packet.appendByte((byte)0);
    
    packet.appendAll(ByteUtil.intToBytes(firstValue));
    packet.appendAll(ByteUtil.intToBytes(secondValue));
    packet.appendAll(ByteUtil.intToBytes(thirdValue));
    packet.appendAll(ByteUtil.intToBytes(length));
    packet.appendPrefix(payload, length);
    return packet;
  }
  
  public DataBlockMessage(int channel, int firstValue, int secondValue, int thirdValue, int length, byte[] data, int offset)
  {
    super(0, 83);
    this.channel = channel;
    this.firstValue = firstValue;
    this.secondValue = secondValue;
    this.thirdValue = thirdValue;
    this.length = length;
    // Copies data[offset..offset+length-1] at construction, so later changes to the caller's array
    // do not alter the packet. A negative length throws NegativeArraySizeException, and a slice
    // past the array end throws an index exception.
    payload = new byte[length];
    for (int i = 0; i < length; i++) {
      payload[i] = data[(i + offset)];
    }
  }
}
