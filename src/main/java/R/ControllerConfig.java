/*
 * Bundles a display Settings object, with its NetSettings and Info filled in at construction,
 * together with a DeviceConfig.
 */
package R;

import java.io.Serializable;

public class ControllerConfig implements Serializable {
    public Settings displayConfig;
    public DeviceConfig deviceConfig;

    public ControllerConfig(){
        displayConfig = new Settings();
        displayConfig.netSettings = new NetSettings();
        displayConfig.info = new Info();

        deviceConfig = new DeviceConfig();
    }
}
