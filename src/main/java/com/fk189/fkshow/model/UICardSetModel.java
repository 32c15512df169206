/*
 * Carries one Wi-Fi card's type, MAC, IP, subnet mask, gateway, port and binding state as a
 * Serializable bean. The constructor fills every field, so no getter returns null on a fresh
 * object. Setters store strings unchanged and do not check their format.
 */
package com.fk189.fkshow.model;

import java.io.Serializable;

public class UICardSetModel implements Serializable {
    // 板卡类型
    private String _WiFiCardType;
    // 板卡地址（MAC）
    private String _WiFiCardMac;
    // 板卡IP
    private String _WiFiSetCardIP;
    // 子网掩码
    private String _WiFiSetSubnetIP;
    // 网关
    private String _WiFiSetGatewayIP;
    // 端口
    private int _WiFiSetPort;

    // 绑定设备标志
    private boolean _BindFlag;
    // 绑定设备显示名称
    private String _BindDisplayName;

    /**
     * The defaults are a fixed card type, an all-zero MAC string, a private address with a /24
     * mask and a matching gateway, and a fixed port. Binding starts off, with an empty display
     * name.
     */
    public UICardSetModel() {
        _WiFiCardType = "FK-6W1";
        _WiFiCardMac = "00-00-00-00-00-00";
        _WiFiSetCardIP = "192.168.1.188";
        _WiFiSetSubnetIP = "255.255.255.0";
        _WiFiSetGatewayIP = "192.168.1.1";
        _WiFiSetPort = 5858;

        _BindFlag = false;
        _BindDisplayName = "";
    }

    /**
     * isBind and setBind read and write _BindFlag. Nothing here links the flag to
     * _BindDisplayName, so callers must keep the two consistent.
     */
    public boolean isBind() {
        return _BindFlag;
    }

    public void setBind(boolean value) {
        _BindFlag = value;
    }

    public String getBindDisplayName() {
        return _BindDisplayName;
    }

    public void setBindDisplayName(String value) {
        _BindDisplayName = value;
    }

    public String getWiFiCardMac() {
        return _WiFiCardMac;
    }

    public void setWiFiCardMac(String value) {
        _WiFiCardMac = value;
    }

    public String getWiFiCardType() {
        return _WiFiCardType;
    }

    public void setWiFiCardType(String value) {
        _WiFiCardType = value;
    }

    public String getWiFiSetCardIP() {
        return _WiFiSetCardIP;
    }

    public void setWiFiSetCardIP(String value) {
        _WiFiSetCardIP = value;
    }

    public String getWiFiSetGatewayIP() {
        return _WiFiSetGatewayIP;
    }

    public void setWiFiSetGatewayIP(String value) {
        _WiFiSetGatewayIP = value;
    }

    public int getWiFiSetPort() {
        return _WiFiSetPort;
    }

    /**
     * Any int is stored; the valid TCP port range of 0 to 65535 is not checked.
     */
    public void setWiFiSetPort(int value) {
        _WiFiSetPort = value;
    }

    public String getWiFiSetSubnetIP() {
        return _WiFiSetSubnetIP;
    }

    public void setWiFiSetSubnetIP(String value) {
        _WiFiSetSubnetIP = value;
    }
}
