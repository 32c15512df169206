/*
 * Builds the code-10 packet: the 4-byte header and six little-endian ints for year, month, day,
 * hour, minute and second. The values come from the device's current local clock or from a
 * supplied Params, and an optional trailing int follows. The packet is 28 bytes, or 32 with the
 * value.
 */
package app.codec;

import java.util.Calendar;

import R.Params;
import app.error.Packet;

public class TimestampMessage extends Message2
{
  public boolean useClock;
  public Params time;
  public boolean includeValue;
  public int value;
  
  @Override
  public Packet toPacket()
  {
    Packet packet = new Packet();
    packet.appendByte(getGroup());
    packet.appendByte(getCode());
    packet.appendAll(ByteUtil.shortToBytes((short)0));
    
    if (useClock) {
      // The get indexes are the Calendar constants YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE
      // and SECOND. MONTH is zero-based, so March, stored as 2, is sent as 3.
      Calendar c = Calendar.getInstance();
      packet.appendAll(ByteUtil.intToBytes(c.get(1)));
      packet.appendAll(ByteUtil.intToBytes(c.get(2) + 1));
      packet.appendAll(ByteUtil.intToBytes(c.get(5)));
      packet.appendAll(ByteUtil.intToBytes(c.get(11)));
      packet.appendAll(ByteUtil.intToBytes(c.get(12)));
      packet.appendAll(ByteUtil.intToBytes(c.get(13)));
    } else {
      // Params fields are sent as stored, with no +1 on month. time may be null only when useClock
      // is true.
      packet.appendAll(ByteUtil.intToBytes(time.year));
      packet.appendAll(ByteUtil.intToBytes(time.month));
      packet.appendAll(ByteUtil.intToBytes(time.day));
      packet.appendAll(ByteUtil.intToBytes(time.hour));
      packet.appendAll(ByteUtil.intToBytes(time.minute));
      packet.appendAll(ByteUtil.intToBytes(time.second));
    }
    if (includeValue) {
      packet.appendAll(ByteUtil.intToBytes(value));
    }
    return packet;
  }
  
  /**
   * now chooses the system clock over time, and withValue decides whether value is appended.
   */
  public TimestampMessage(Params time, boolean now, boolean withValue, int value) {
    super(0, 10);
    this.time = time;
    useClock = now;
    includeValue = withValue;
    this.value = value;
  }
}
