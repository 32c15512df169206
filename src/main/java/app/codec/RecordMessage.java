/*
 * Builds the code-73 packet that carries a device configuration. The 4-byte header is followed by
 * sendMode and width bytes, two zero bytes, and the fixed-layout record from encodeRecord. That
 * record holds single-byte settings, two little-endian ints, fixed-width zero-padded text fields
 * and the encodeText output for gateway and password, each cut to 64 bytes. Exceptions inside
 * encoding are swallowed.
 */
package app.codec;

import java.io.ByteArrayOutputStream;

import R.ControllerConfig;
import R.DeviceConfig;
import app.error.Packet;

public class RecordMessage extends Message2
{
  private ControllerConfig controller = null;
  
  @Override
  public Packet toPacket()
  {
    Packet packet = new Packet();
    packet.appendByte(getGroup());
    packet.appendByte(getCode());
    packet.appendAll(ByteUtil.shortToBytes((short)0));
    
    // controller and its deviceConfig must be non-null, or toPacket throws NullPointerException.
    packet.appendByte((byte)controller.deviceConfig.sendMode);
    packet.appendByte((byte)controller.deviceConfig.width);
    
    packet.appendAll(ByteUtil.shortToBytes((short)0));
    packet.appendAll(encodeRecord(controller.deviceConfig));
    
    return packet;
  }
  
  // Copies the string's bytes into a zero-filled buffer of the given size, truncating if needed.
  private byte[] padString(String value, int size) {
    byte[] result = new byte[size];
    try {
      if ((value == null) || (value.isEmpty())) {
        return result;
      }
      byte[] data = value.getBytes();
      if (data.length > size) {
        System.arraycopy(data, 0, result, 0, size);
      } else {
        System.arraycopy(data, 0, result, 0, data.length);
      }
    } catch (Exception localException) {}
    return result;
  }
  
  /**
   * Field order here is the wire order. The 208-byte capacity only presizes the buffer, which
   * grows if needed.
   */
  public byte[] encodeRecord(DeviceConfig config) {
    ByteArrayOutputStream out = null;
    byte[] result = null;
    try {
      out = new ByteArrayOutputStream(208);
      
      // ByteArrayOutputStream.write(int) keeps only the low 8 bits of each value.
      out.write(config.height);
      out.write(config.colorMode);
      out.write(config.scanMode);
      out.write(config.rotation);
      
      out.write(ByteUtil.intToBytes(config.brightness));
      out.write(ByteUtil.intToBytes(config.gamma));
      
      out.write(padString(config.ipAddress, 32));
      
      byte[] gateway = new byte[64];
      // Whatever encodeText returns is copied into a 64-byte zero-filled slot, cut at 64. A null
      // result leaves the slot all zeros.
      byte[] gatewayData = DeviceConfig.encodeText(config.gateway);
      if (gatewayData != null) {
        if (gatewayData.length > 64) {
          System.arraycopy(gatewayData, 0, gateway, 0, 64);
        } else {
          System.arraycopy(gatewayData, 0, gateway, 0, gatewayData.length);
        }
      }
      out.write(gateway);
      
      out.write(config.reserved1);
      out.write(config.reserved2);
      
      out.write(ByteUtil.shortToBytes((short)0));
      
      out.write(padString(config.userName, 32));
      
      byte[] password = new byte[64];
      byte[] passwordData = DeviceConfig.encodeText(config.password);
      if (passwordData != null) {
        if (passwordData.length > 64) {
          System.arraycopy(passwordData, 0, password, 0, 64);
        } else {
          System.arraycopy(passwordData, 0, password, 0, passwordData.length);
        }
      }
      out.write(password);
    } catch (Exception localException) {}
    if (out != null) {
      try {
        result = out.toByteArray();
        out.close();
      } catch (Exception localException1) {}
    }
    // result is null only if creating the stream or toByteArray failed.
    return result;
  }
  
  public RecordMessage(ControllerConfig controller)
  {
    super(0, 73);
    this.controller = controller;
  }
}
