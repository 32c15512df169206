package app.util.protocol;

import R.DetailConfig;
import R.DeviceInfo;
import R.Frame;
import R.Packet;

/**
 * Everything sent before a program or a parameter set: card, display parameters, smart-scan
 * detail and IC record.
 */
public class ControlInfo {
    public DeviceInfo deviceInfo;
    public Packet packet;
    public DetailConfig detail;
    public Frame frame;
}
