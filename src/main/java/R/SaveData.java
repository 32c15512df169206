package R;

import java.io.Serializable;

/**
 * A display read back from the card (extra "ReadDisplayResult"): the file written and the card's
 * settings.
 */
public class SaveData implements Serializable {
    public String path;
    public DeviceState device;
}
