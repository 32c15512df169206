package R;

import java.io.Serializable;

/**
 * The card's status record (reply 8).
 */
public class DeviceInfo implements Serializable {
    public int vendorId;
    public int productId;
    public int serialNumber;
    public int firmwareVersion;
    public int bootCount;
    public int majorVersion;
    public int minorVersion;
    public int buildNumber;
    public int capacity;
    public int protocolA;
    public int protocolB;
    public int protocolC;
    public int protocolD;
    public byte[] key = new byte[20];
    public byte[] ident = new byte[20];
    public byte[] macAddress = new byte[8];
    public byte[] extra = new byte[20];

    public int cardType;
    public int type;

    // Firmware screen's names: software = major.minor, hardware = protocolA.protocolB, build date text = ident.
    public int hwMajor;
    public int hwMinor;
    public int swMajor;
    public int swMinor;
    public byte[] dateTime = new byte[20];

    /** MAC as twelve upper-case hex digits, from the first six bytes. */
    public String getMac(){
        StringBuilder sb = new StringBuilder();
        for(int i = 0; i < 6; i++){
            sb.append(String.format("%02X", macAddress[i] & 0xFF));
        }
        return sb.toString();
    }

    public String getMacAddress(){
        return getMac();
    }
}
