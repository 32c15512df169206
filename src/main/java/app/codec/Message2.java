/*
 * Base for outgoing messages, holding the group and code bytes that lead every packet. Subclasses
 * override toPacket and append their body after these two bytes.
 */
package app.codec;

import app.error.Packet;

public class Message2
{
  byte group;
  byte code;
  
  public byte getCode()
  {
    return code;
  }
  
  public byte getGroup() {
    return group;
  }
  
  public void setCode(int code) {
    // Only the low 8 bits are kept, so 200 is stored as -56 and still goes on the wire as 0xC8.
    this.code = ((byte)code);
  }
  
  public void setGroup(int group) {
    this.group = ((byte)group);
  }
  
  public byte[] toBytes() {
    byte[] result = new byte[2];
    result[0] = group;
    result[1] = code;
    return result;
  }
  
  /**
   * Without an override, the packet is just the two header bytes.
   */
  public Packet toPacket() {
    return new Packet(toBytes());
  }
  
  public Message2(int group, int code) {
    this.group = ((byte)group);
    this.code = ((byte)code);
  }
  
  public Message2() {
    group = 0;
    code = 0;
  }
}
