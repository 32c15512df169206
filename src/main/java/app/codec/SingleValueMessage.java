/*
 * Builds an 8-byte packet of group, code, two zero bytes and one little-endian int.
 */
package app.codec;

import app.error.Packet;

public class SingleValueMessage extends Message2
{
  private int value;
  
  @Override
  public Packet toPacket()
  {
    Packet packet = new Packet();
    packet.appendByte(getGroup());
    packet.appendByte(getCode());
    packet.appendAll(ByteUtil.shortToBytes((short)0));
    packet.appendAll(ByteUtil.intToBytes(value));
    return packet;
  }
  
  public SingleValueMessage(int value) {
    super(0, 21);
    this.value = value;
  }
}
