/*
 * Builds the code-82 packet: the 4-byte header, then the timing block, then the control block of a
 * SmartStepConfig.
 */
package app.codec;

import R.SmartStepConfig;
import app.error.Packet;

public class ResultMessage extends Message2
{
  SmartStepConfig result;
  
  @Override
  public Packet toPacket()
  {
    Packet packet = new Packet();
    packet.appendByte(getGroup());
    packet.appendByte(getCode());
    packet.appendAll(ByteUtil.shortToBytes((short)0));
    // Each block serializes itself; result, timing and control must all be non-null.
    packet.appendAll(result.timing.toBytes());
    packet.appendAll(result.control.toBytes());
    return packet;
  }
  
  public ResultMessage(SmartStepConfig result)
  {
    super(0, 82);
    this.result = result;
  }
}
