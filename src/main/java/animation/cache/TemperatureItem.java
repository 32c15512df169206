/*
 * Temperature sensor record that picks the Celsius or Fahrenheit unit text and packs the
 * temperature type into bits 3 to 7 of the first flag word. applyFlags reads the type back, and
 * applyTemperatureType stores it into the model.
 */
package animation.cache;

import app.display.SensorView;
import app.display.TemperatureText;

import com.fk189.fkshow.model.TemperatureModel;

public class TemperatureItem extends SensorRecord {

    int temperatureType = 0;

   @Override
   protected String getUnitText(SensorView item) {
        if (((TemperatureText)item).getModel().getUnitType() == 0)
            return "℃";
        else
            return "℉";
    }

   @Override
   protected int measureText(String text) {
        return text.equals("℉") ? 1 : 0;
    }

    public int applyTemperatureType(SensorView item) {
        int result = super.checkFrames(item);

        ((TemperatureText)item).getModel().setTemperatureType((byte)(temperatureType & 0xFF));

        return  result;
    }


    @Override
    protected int[] buildFlags(SensorView item) {

        TemperatureModel model = ((TemperatureText)item).getModel();

        int[] otherFlags = super.buildFlags(item);
        int length = otherFlags.length;
        if (length > 0)
        {
            // Sets 0x1010000 in the first flag, then clears bits 3 to 7 and refills them with the
            // model's type; type 2 gives 0x10.
            otherFlags[0] |= 0x1010000;
        }
        otherFlags[0] &= 0xFFFFFF07;
        otherFlags[0] |= (model.getTemperatureType() & 0x1F) << 3;
        return  otherFlags;
    }

    @Override
    protected void applyFlags(int[] otherFlags) {
        super.applyFlags(otherFlags);
        temperatureType = (otherFlags[0] & 0x000000F8) >> 3;
    }
}
