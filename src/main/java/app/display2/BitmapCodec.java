package app.display2;

import android.graphics.Color;

/**
 * Encodes a single colour with grey levels: the brightest of the three channels gives the level,
 * one byte per pixel. It decodes as red, as the one-colour palette does. The bitmap loops are
 * RgbEncoder's, with one plane a pixel.
 */
public class BitmapCodec extends RgbEncoder {
	int		grayLevels;
	
	public BitmapCodec() {
		grayLevels = 0;
	}
	
	@Override
	public byte[] encodePixel(int rgb) {
		byte[] bytes = null;
		
		if (format == 1) {
			bytes = new byte[] { (byte) packPixel(scaleRgb(rgb)) };
		}
		return bytes;
	}
	
	@Override
	public int packPixel(int rgb) {
		int v = Math.max((rgb >> 16) & 0xff, Math.max((rgb >> 8) & 0xff, rgb & 0xff));
		
		return (v > 0) ? (int)Math.round(((grayLevels - 1) * v) / 255.) & 0xff : 0;
	}
	
	@Override
	public int toArgb(int localRgb) {
		int q = ((localRgb & 0xff) >= grayLevels - 1) ? grayLevels - 1 : (localRgb & 0xff);
		int r = (int)Math.round((q * 255.0) / (float)(grayLevels - 1));
		
		return Color.argb(0xff, scaleRed((r > 255) ? 255 : r), 0, 0);
	}
	
	@Override
	public void configure(int levels, int format, float gamma, float redScale, float greenScale, float blueScale) {
		super.configure(levels, format, gamma, redScale, greenScale, blueScale);
		grayLevels = (levels > 256) ? 256 : levels;
	}
}
