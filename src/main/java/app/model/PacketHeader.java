/*
 * A data holder with public fields and no logic; other code fills and reads it, and Serializable
 * lets it be written as one object.
 */
package app.model;

import java.io.Serializable;

/**
 * The 44-byte header of a type 9 reply.
 */
public class PacketHeader implements Serializable {
    public int version;
    public int revision;
    public int model;
    public int channels;
    public int ledMode;
    public int scanMode;
    public int rotation;
    public int brightness;
    public int widthPx;
    public int heightPx;
    public long serialNumber;
    public int flagA, flagB, flagC, flagD, flagE, flagF, flagG, flagH, flagI, flagJ, flagK, flagL;
    public byte[] signature = new byte[16];
}
