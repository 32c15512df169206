package R;

import com.fk189.fkshow.model.DisplayModel;
import com.fk189.fkshow.model.UIFWModel;

import java.io.Serializable;

/**
 * A firmware update for the card (command 64): the .bin file and the versions it carries.
 */
public class CardInfo implements Serializable {
    public int cardType;
    public String hwVersion = "";
    public String swVersion = "";
    public String dateTime = "";
    public String path = "";

    public void configure(UIFWModel firmware, DisplayModel display, String binPath){
        if(firmware != null){
            hwVersion = firmware.getHWVersion();
            swVersion = firmware.getSWVersion();
            dateTime = firmware.getDateTime();
        }
        if(display != null){
            cardType = display.getCardType();
        }
        path = binPath;
    }
}
