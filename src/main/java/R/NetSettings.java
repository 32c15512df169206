package R;

import java.io.Serializable;

/**
 * The card's wired/WiFi address settings; addresses as sent (swapInt of IpUtil.parseAddress).
 */
public class NetSettings implements Serializable {
    public int cardType;
    public int mode;
    public int ipAddress;
    public int subnetMask;
    public int gateway;
    public int port;
}
