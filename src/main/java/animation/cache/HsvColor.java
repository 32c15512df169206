/*
 * Keeps a colour's 24-bit RGB value together with its HSV form from Color.colorToHSV (hue 0 to
 * 360, saturation and value 0 to 1) and tests whether another colour matches it exactly or by hue.
 */
package animation.cache;

import android.graphics.Color;

public class HsvColor
{
	int 	rgb;
	float[] hsv = new float[3];
	
	public HsvColor(int value) {
		rgb = value & 0xffffff;
		Color.colorToHSV(rgb, hsv);
	}
	
	public static HsvColor fromRgb(int red, int green, int blue) {
		int value = red;
		value = (value << 8) | green;
		value = (value << 8) | blue;
		return new HsvColor(value);
	}
	
	public float getValue() {
		return hsv[2];
	}
	
	public float getHue() {
		return hsv[0];
	}
	
	public float getSaturation() {
		return hsv[1];
	}
	
	public boolean sameColor(int value) {
		int src = value & 0xffffff;
		return src == rgb;
	}
	
	// 判断是否相似颜色
	public boolean isSimilarColor(int color1) {
		// Hues are truncated to ints. A red-range hue (15 or below, or 345 or above) matches other
		// red-range hues across the wrap if saturation is at least 0.5, so hues 5 and 350 match.
		// Other hues match within 15 degrees with no wrap. Two bright colours, both with value at
		// least 0.88, also match within 15 degrees.
		if (sameColor(color1)) {
			return true;
		}
		
		HsvColor hsv = new HsvColor(color1);

		// 色相(0-360度)
		int h1 = (int) this.getHue();
		int h2 = (int) hsv.getHue();
		
		boolean similar = false;
		if (h1 > 15 && h1 < 345) {
			if (Math.abs(h1 - h2) <= 15 && hsv.getValue() >= 0.1) {
				similar = true;
			}
		} else {
			// 偏红色
			if ((Math.abs(h2) <= 15 || Math.abs(h2 - 360) <= 15)
					&& hsv.getSaturation() >= 0.5 && hsv.getValue() >= 0.1) {
				similar = true;
			}
		}
		
		if (similar) {
			return true;
		}
		
		if (Math.abs(h1 - h2) <= 15 && hsv.getValue() >= 0.88 && getValue() >= 0.88) {
			return true;
		}
		
		return false;
	}
}
