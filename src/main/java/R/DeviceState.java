package R;

import app.model.PacketHeader;

import java.io.Serializable;

/**
 * What a read of the card gives back (extra "CardSetting", payload of job 1000/1001/1003 and
 * part of a read-back file): the status record, WiFi, address and server settings, display
 * parameters, IC record and smart-scan detail, and the raw blocks of the type 9 reply.
 */
public class DeviceState implements Serializable {
    public DeviceInfo cardInfo = new DeviceInfo();
    public WifiConfig wifi = new WifiConfig();
    public NetConfig network = new NetConfig();
    public ServerConfig server = new ServerConfig();
    public Packet packet;
    public Frame frame;
    public DetailConfig detail;

    public PacketHeader header;
    public Buffers buffers;
    public Info info;
    public DeviceConfig config;

    public static class WifiConfig implements Serializable {
        public int connectMode;
        public String wifiName = "";
        public String pwd = "";
        public String routerWifiName = "";
        public String routerPwd = "";
    }

    /** Addresses as on the wire (swapInt of IpUtil.parseAddress). */
    public static class NetConfig implements Serializable {
        public int cardIp;
        public int subnet;
        public int gateway;
        public int port;
    }

    public static class ServerConfig implements Serializable {
        public boolean serverSelect;
        public int serverIp;
        public int serverPort;
        public boolean domainSelect;
        public byte[] domainName = new byte[0];
        public int dnsIp;
        public int serverCycle;
    }
}
