/*
 * Converts between dotted IPv4 text and an int that has the first octet in the top byte.
 */
package R;

/**
 * Dotted IPv4 text and its int form, first octet in the high byte.
 */
public class IpUtil {
    public static int parseAddress(String s){
        String[] parts = s.trim().split("\\.");
        // Text such as "1.2.3." splits into three parts and is rejected here.
        if(parts.length != 4) throw new IllegalArgumentException(s);
        int value = 0;
        for(int i = 0; i < 4; i++){
            int octet = Integer.parseInt(parts[i]);
            if(octet < 0 || octet > 255) throw new IllegalArgumentException(s);
            value = (value << 8) | octet;
        }
        return value;
    }

    public static int toInt(String s){
        return parseAddress(s);
    }

    public static String toDotted(int value){
        return ((value >> 24) & 0xFF) + "." + ((value >> 16) & 0xFF) + "." + ((value >> 8) & 0xFF) + "." + (value & 0xFF);
    }
}
