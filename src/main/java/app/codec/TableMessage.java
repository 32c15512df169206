/*
 * Builds a 40-byte packet: the 4-byte header, four kind bytes, four little-endian start ints and
 * four little-endian end ints from a TimeWindowList.
 */
package app.codec;

import R.TimeWindowList;
import app.error.Packet;

public class TableMessage extends Message2
{
  private TimeWindowList table = null;
  
  @Override
  public Packet toPacket()
  {
    Packet packet = new Packet();
    packet.appendByte(getGroup());
    packet.appendByte(getCode());
    packet.appendAll(ByteUtil.shortToBytes((short)0));
    // The loops send exactly four entries, so each array in table needs at least four elements.
    for (int i = 0; i < 4; i++)
      packet.appendByte(table.kinds[i]);
    for (int i = 0; i < 4; i++)
      packet.appendAll(ByteUtil.intToBytes(table.starts[i]));
    for (int i = 0; i < 4; i++)
      packet.appendAll(ByteUtil.intToBytes(table.ends[i]));
    return packet;
  }
  
  public TableMessage(TimeWindowList table)
  {
    super(0, 19);
    this.table = table;
  }
}
