package R;

import app.codec.ByteUtil;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

/**
 * Network and server settings for the card (command 28, and the second half of 73).
 */
public class Settings implements Serializable {
    public boolean enabled;
    public NetSettings netSettings = new NetSettings();
    public Info info = new Info();

    private static byte[] text(String s, int size){
        byte[] out = new byte[size];
        if(s != null){
            byte[] b = s.getBytes();
            System.arraycopy(b, 0, out, 0, Math.min(b.length, size));
        }
        return out;
    }

    /**
     * Net block (cardType u16, mode, enabled, ip, mask, gateway i32, port u16, 0 u16: 20 bytes),
     * then the server block in the 120-byte layout a type 9 reply reads back.
     */
    public byte[] toBytes(){
        ByteArrayOutputStream out = new ByteArrayOutputStream(140);
        try{
            out.write(ByteUtil.shortToBytes((short)netSettings.cardType));
            out.write(netSettings.mode);
            out.write(enabled ? 1 : 0);
            out.write(ByteUtil.intToBytes(netSettings.ipAddress));
            out.write(ByteUtil.intToBytes(netSettings.subnetMask));
            out.write(ByteUtil.intToBytes(netSettings.gateway));
            out.write(ByteUtil.shortToBytes((short)netSettings.port));
            out.write(ByteUtil.shortToBytes((short)0));

            out.write((info.serverSelect ? 1 : 0) | ((info.domainSelect ? 1 : 0) << 4));
            out.write(info.enabled ? 1 : 0);
            out.write(ByteUtil.shortToBytes((short)info.serverPort));
            out.write(ByteUtil.intToBytes(info.serverIp));
            out.write(ByteUtil.intToBytes(info.dnsServerIp));
            out.write(text(info.serverDomainName, 64));
            out.write(ByteUtil.shortToBytes((short)info.serverCycle));
            out.write(ByteUtil.shortToBytes((short)info.reserved1));
            out.write(text(info.companyId, 20));
            out.write(text(info.deviceId, 20));
        }catch(Exception ex){
        }
        return out.toByteArray();
    }
}
