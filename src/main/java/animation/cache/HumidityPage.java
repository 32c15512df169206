/*
 * Humidity variant of SensorRecord: the unit is always %RH, text is measured as zero width, and
 * the humidity display format is stored in bits 3 to 7 of the first flag word.
 */
package animation.cache;

import app.display.HumidityTextItem;
import app.display.SensorView;

public class HumidityPage extends SensorRecord
{
	int humidityType = 0;
	
	@Override
	protected String getUnitText(SensorView item)
	{
		HumidityTextItem temperatureTextItem = (HumidityTextItem)item;

		String unitText = "%RH";

		return unitText;
	}
	
	@Override
	protected int measureText(String text) {
		int width = 0;
		
		return width;
	}
	
	/**
	 * Writes the format last read by applyFlags into the model after the base frame check.
	 */
	public int applyHumidityType(SensorView item) {
		int count = super.checkFrames(item);
		
		HumidityTextItem temperatureTextItem = (HumidityTextItem)item;
		temperatureTextItem.getModel().setHumidityType((byte)(humidityType & 0xff));
		
		return count;
	}
	
	@Override
	protected int[] buildFlags(SensorView item) {
		int[] flags = super.buildFlags(item);

		if (flags.length > 0) {
			flags[0] |= 0x1020000;
		}

		HumidityTextItem temperatureTextItem = (HumidityTextItem)item;
		
		// 位3-7: 湿度显示格式
		flags[0] &= ~0xf8;
		// Five format bits go into bits 3 to 7, so type 5 becomes 5 << 3 = 0x28; the other bits of
		// flags[0] are kept.
		flags[0] |= (temperatureTextItem.getModel().getHumidityType() & 0x1f) << 3;

		return flags;
	}

	@Override
	protected void applyFlags(int[] flags) {
		super.applyFlags(flags);

		// 显示格式
		humidityType = (flags[0] & 0xf8) >> 3;
	}
}
