package app.display2;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.config.BitmapConfigs;

/**
 * Encodes a single colour with grey levels: the brightest of the three channels gives the level,
 * one byte per pixel. It decodes as red, as the one-colour palette does.
 */
public class BitmapCodec extends ImageEncoder {
	int		grayLevels;
	
	public BitmapCodec() {
		grayLevels = 0;
	}
	
	@Override
	public byte[] encodeBitmap(Bitmap bitmap) {
		byte[]	pixelBuffer;
		int		bytesPerFrame, index;
		
		bytesPerFrame = rowBytes(bitmap.getWidth());
		pixelBuffer = new byte[(((bytesPerFrame * bitmap.getHeight()) + 3) >> 2) << 2];
		try {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				index = y * bytesPerFrame;
				for (int x = 0; x < bitmap.getWidth(); x++) {
					byte[] temp = encodePixel(bitmap.getPixel(x, y) & 0x00ffffff);
					System.arraycopy(temp, 0, pixelBuffer, index, temp.length);
					index += temp.length;
				}
			}
		} catch (Exception e) {
			pixelBuffer = null;
		}
		return pixelBuffer;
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
	public int decodePixel(int localRgb) {
		int q = ((localRgb & 0xff) >= grayLevels - 1) ? grayLevels - 1 : (localRgb & 0xff);
		int r = (int)Math.round((q * 255.0) / (float)(grayLevels - 1));
		
		return Color.argb(0xff, scaleRed((r > 255) ? 255 : r), 0, 0);
	}
	
	@Override
	public Bitmap decodeBitmap(int width, int height, int rowBytes, byte[] buff) {
		Bitmap result = null;
		
		if (buff != null) {
			result = Bitmap.createBitmap(width, height, BitmapConfigs.config);
			try {
				for (int y = 0; y < height; y++) {
					for (int x = 0; x < width; x++) {
						int pixel = buff[(y * rowBytes) + x * format] & 0xff;
						result.setPixel(x, y, (pixel != 0) ? decodePixel(pixel) : 0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	@Override
	public int rowBytes(int width) {
		return width * format;
	}
	
	@Override
	public void configure(int levels, int format, float gamma, float redScale, float greenScale, float blueScale) {
		super.configure(levels, format, gamma, redScale, greenScale, blueScale);
		grayLevels = (levels > 256) ? 256 : levels;
	}
}
