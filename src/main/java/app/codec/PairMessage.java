/*
 * Builds a 12-byte packet of group, code, two zero bytes and two little-endian ints.
 */
package app.codec;

import app.error.Packet;

public class PairMessage extends Message2
{
  private int firstValue;
  private int secondValue;
  
  @Override
  public Packet toPacket()
  {
    Packet packet = new Packet();
    packet.appendByte(getGroup());
    packet.appendByte(getCode());
    packet.appendAll(ByteUtil.shortToBytes((short)0));
    packet.appendAll(ByteUtil.intToBytes(firstValue));
    packet.appendAll(ByteUtil.intToBytes(secondValue));
    return packet;
  }
  
  public PairMessage(int firstValue, int secondValue)
  {
    super(0, 80);
    this.firstValue = firstValue;
    this.secondValue = secondValue;
  }
}
