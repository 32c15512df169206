/*
 * Carries device settings as public fields and provides a reversible byte transform for text.
 * encodeText packs a string into a 64-byte block and scrambles each byte. decodeText undoes the
 * same steps in reverse order, so decoding an encoded short string gives it back trimmed.
 */
package R;

import java.io.Serializable;

public class DeviceConfig implements Serializable {
    /**
     * Addresses are held as ints produced by IpUtil.parseAddress.
     */
    public static final int DEFAULT_IP = IpUtil.parseAddress("10.189.189.189");
    public static final int DEFAULT_MASK = IpUtil.parseAddress("255.255.255.0");

    public int sendMode;
    public int width; // 宽度
    public int height; // 高度
    public int colorMode;
    public int scanMode;
    public int rotation; // 旋转
    public int brightness; // 亮度
    public int gamma; // Gamma
    public String ipAddress; // IP地址
    public String gateway; // 网关
    public int reserved1; // 预留
    public int reserved2; // 预留
    public String userName; // 用户名
    public String password; // 密码

    public DeviceConfig(){
        ipAddress = "";
        gateway = "";
        userName = "";
        password = "";
    }

    /**
     * Per byte: invert, XOR with the inverted key byte chosen cyclically from the key's end, swap
     * bits 0-1 with bits 5-6 while keeping bits 2, 3, 4 and 7, then reverse the bit order. ab must
     * not be empty, because abNew[0] is read.
     */
    public static String decodeText(byte[] ab){
        if(ab == null) return "";
        byte[] key = {0, 0, 0, 0, 0, 0, 0, 0};
        byte[] abNew = new byte[ab.length];

        for(int i = 0; i < ab.length; i++){
            byte value = (byte)(~ab[i]);
            value ^= (byte)(~key[7 - (i % 8)]);
            byte nTemp = (byte)((value & 0x9C) | ((value & 0x03) << 5) | ((value & 0x60) >> 5));
            // 位序反转
            byte nValue = 0;
            for(int j = 0; j < 8; j++){
                nValue |= (byte)((nTemp >> j & 0x01) << (7 - j));
            }
            abNew[i] = nValue;
        }
        String strText = "";
        // A zero first byte means no text and yields an empty string; otherwise the platform
        // charset is used, and trim strips the zero padding.
        if(abNew[0] != 0){
            strText = new String(abNew).trim();
        }
        return strText;
    }

    /**
     * Output is always 64 bytes: longer input is cut, shorter input is zero-padded, and the
     * padding is scrambled too. The steps run in the inverse order of decodeText; the bit swap and
     * the bit reversal are each their own inverse.
     */
    public static byte[] encodeText(String strName){
        if(strName == null) return null;
        byte[] key = {0, 0, 0, 0, 0, 0, 0, 0};
        byte[] abNew = new byte[64];
        if(!strName.isEmpty()){
            byte[] ab = strName.getBytes();
            if(ab.length < abNew.length) {
                System.arraycopy(ab, 0, abNew, 0, ab.length);
            }else{
                System.arraycopy(ab, 0, abNew, 0, abNew.length);
            }
        }
        for(int i = 0; i < abNew.length; i++){
            byte nValue = abNew[i];
            // 位序反转
            byte nTemp = 0;
            for(int j = 0; j < 8; j++){
                nTemp |= (byte)((nValue >> j & 0x01) << (7 - j));
            }
            nTemp = (byte)((nTemp & 0x9C) | ((nTemp & 0x03) << 5) | ((nTemp & 0x60) >> 5));
            nTemp ^= (byte)(~key[7 - (i % 8)]);
            abNew[i] = (byte)(~nTemp);
        }
        return abNew;
    }

}
