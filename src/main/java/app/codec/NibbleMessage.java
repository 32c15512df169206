/*
 * Sends a 4-byte packet of group, code, one masked value byte and a zero pad byte.
 */
package app.codec;

import app.error.Packet;

public class NibbleMessage extends Message2
{
  private int nibble;
  
  @Override
  public Packet toPacket()
  {
    Packet packet = new Packet();
    packet.appendByte(getGroup());
    packet.appendByte(getCode());
    // Only the low 4 bits survive, so 0x1F is sent as 0x0F.
    packet.appendByte((byte)(nibble & 0xF));
    packet.appendByte((byte)0);
    return packet;
  }
  
  public NibbleMessage(int nibble)
  {
    super(0, 77);
    this.nibble = nibble;
  }
}
