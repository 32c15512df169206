/*
 * Builds the fixed 16-byte channel-settings packet. It holds group, code, slot index and kind
 * bytes, then six 16-bit little-endian timing fields taken from the ChannelConfig.
 */
package app.codec;

import model.ChannelConfig;
import app.error.Packet;

public class ChannelMessage extends Message2
{
  public ChannelConfig channel = null;
  public int index = 0;
  
  @Override
  public Packet toPacket()
  {
    Packet packet = new Packet();
    packet.appendByte(getGroup());
    packet.appendByte(getCode());
    packet.appendByte((byte)index);
    packet.appendByte((byte)channel.kind);
    // The casts keep only the low 16 bits, so 70000 is sent as 4464. channel must be non-null
    // before toPacket runs.
    packet.appendAll(ByteUtil.shortToBytes((short)channel.delayMs));
    packet.appendAll(ByteUtil.shortToBytes((short)channel.periodMs));
    packet.appendAll(ByteUtil.shortToBytes((short)channel.onTime));
    packet.appendAll(ByteUtil.shortToBytes((short)channel.offTime));
    packet.appendAll(ByteUtil.shortToBytes((short)channel.repeat));
    packet.appendAll(ByteUtil.shortToBytes((short)channel.holdTime));
    return packet;
  }
  
  public ChannelMessage(ChannelConfig channel, int value) {
    super(0, 58);
    this.channel = channel;
    index = value;
  }
}
