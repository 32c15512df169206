/*
 * Serializes a SlotTable as group, code, two zero bytes, four kind bytes, four mode bytes and four
 * little-endian ints, 28 bytes in all.
 */
package app.codec;

import R.SlotTable;
import app.error.Packet;

public class MatrixMessage extends Message2
{
  private SlotTable matrix = null;
  
  @Override
  public Packet toPacket()
  {
    Packet packet = new Packet();
    packet.appendByte(getGroup());
    packet.appendByte(getCode());
    packet.appendAll(ByteUtil.shortToBytes((short)0));
    
    // Exactly four entries per array are sent, so each array in matrix needs at least four
    // elements.
    for (int i = 0; i < 4; i++) {
      packet.appendByte(matrix.kinds[i]);
    }
    for (int i = 0; i < 4; i++) {
      packet.appendByte(matrix.modes[i]);
    }
    for (int i = 0; i < 4; i++) {
      packet.appendAll(ByteUtil.intToBytes(matrix.times[i]));
    }
    return packet;
  }
  
  public MatrixMessage(SlotTable matrix)
  {
    super(0, 20);
    this.matrix = matrix;
  }
}
