/*
 * Builds a 20-byte code-84 request of group, code, channel byte, a zero byte and four
 * little-endian ints. It uses the same code that ParameterPacket checks for and matches the
 * 20-byte header that parser reads before its data.
 */
package app.codec;

import app.error.Packet;

public class ParameterMessage extends Message2
{
  private int channel;
  private int firstValue;
  private int secondValue;
  private int thirdValue;
  private int fourthValue;
  
  @Override
  public Packet toPacket()
  {
    Packet packet = new Packet();
    packet.appendByte(getGroup());
    packet.appendByte(getCode());
    // The byte cast keeps only the low 8 bits of channel.
    packet.appendByte((byte)channel);
    packet.appendByte((byte)0);
    packet.appendAll(ByteUtil.intToBytes(firstValue));
    packet.appendAll(ByteUtil.intToBytes(secondValue));
    packet.appendAll(ByteUtil.intToBytes(thirdValue));
    packet.appendAll(ByteUtil.intToBytes(fourthValue));
    return packet;
  }
  
  public ParameterMessage(int channel, int firstValue, int secondValue, int thirdValue, int fourthValue)
  {
    super(0, 84);
    this.channel = channel;
    this.firstValue = firstValue;
    this.secondValue = secondValue;
    this.thirdValue = thirdValue;
    this.fourthValue = fourthValue;
  }
}
