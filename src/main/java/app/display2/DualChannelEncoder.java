/*
 * Encodes Android bitmaps into a packed red-and-green pixel buffer and decodes such buffers back;
 * blue is never stored. configure must run first: it sets the inherited format (1 or 2 bytes per
 * pixel) and caps the level counts. expandRed and expandGreen use those counts to reduce 0–255
 * values on encode, and quantizeRed and quantizeGreen use them to widen stored levels on decode.
 * Encoding applies the shared gamma and scale through scaleRgb, and toArgb undoes them through
 * scaleRed and scaleGreen.
 */
package app.display2;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.config.BitmapConfigs;

public class DualChannelEncoder extends ImageEncoder {
	int		redLevels;
	int		greenLevels;
	long		stamp;
	int			spare;
	
	public DualChannelEncoder() {
		redLevels = 0;
		greenLevels = 0;
		stamp = 0;
		spare = 0;
	}
	
	@Override
	public byte[] encodeBitmap(Bitmap bitmap) {
		byte[]	pixelBuffer;
		int		bytesPerFrame, index;
		
		bytesPerFrame = rowBytes(bitmap.getWidth());
		// The size is rounded up to a multiple of four bytes, e.g. 3 bytes per row times 5 rows
		// gives 16, and the padding stays zero.
		pixelBuffer = new byte[((((bytesPerFrame * bitmap.getHeight()) + 3) >> 2) << 2)];
		try {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				index = (y * bytesPerFrame);
				for (int x = 0; x < bitmap.getWidth(); x++) {
					int pixel = bitmap.getPixel(x, y);
					// Blue is left out of the value passed on. Any exception in the loop,
					// including a null from encodePixel when format is not 1 or 2, makes the whole
					// result null.
					byte[] temp = encodePixel((Color.red(pixel) << 16) | (Color.green(pixel) << 8));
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
	public Bitmap decodeBitmap(int width, int height, int rowBytes, byte[] buff) {
		Bitmap 	result = null;
		
		if (buff != null) {
			result = Bitmap.createBitmap(width, height, BitmapConfigs.config);
			try {
				for (int y = 0; y < height; y++) {
					// col advances by format bytes per pixel, and a pixel's bytes are read low
					// byte first, matching the order encodePixel writes them.
					for (int x = 0, col = 0; x < width; x++, col += format) {
						int pixel = 0;
						for (int plane = 0; plane < format; plane++) {
							pixel |= (buff[(y * rowBytes) + col + plane] & 0xff) << (plane * 8);
						}
						// A stored value of zero becomes a fully transparent pixel rather than
						// opaque black. An index past the end of buff is caught below and leaves
						// the remaining pixels unset.
						result.setPixel(x, y, (pixel != 0) ? toArgb(pixel) : 0);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	@Override
	public byte[] encodePixel(int rgb) {
		int r, g;
		byte[] bytes = null;
		
		// encodePixel applies gamma and channel scales first, whereas packPixel works on the raw
		// value. With 16 levels, format 1, gamma 1 and scales 1, red 255 and green 128 become 15
		// and 8, giving the byte 0x8F.
		rgb = scaleRgb(rgb);
		r = (rgb >> 16) & 0xff;
		g = (rgb >> 8) & 0xff;
		r = ((r > 0) ? expandRed(r) : 0);
		g = ((g > 0) ? expandGreen(g) : 0);
		switch (format) {
		case 1:
			// Format 1 puts red in the low nibble and green in the high nibble.
			bytes = new byte[] { (byte) ((r & 0xf) | ((g & 0xf) << 4) & 0xff) };
			break;
		case 2:
			bytes = new byte[] { (byte) (r & 0xff), (byte) (g & 0xff) };
			break;
		}
		return bytes;
	}
	
	@Override
	public int packPixel(int rgb) {
		int pixel = 0, r, g;
		
		r = (rgb >> 16) & 0xff;
		g = (rgb >> 8) & 0xff;
		r = (r > 0) ? expandRed(r) : 0;
		g = (g > 0) ? expandGreen(g) : 0;
		switch (format) {
		case 1:
			pixel = ((r & 0xf) | ((g & 0xf) << 4)) & 0xff;
			break;
		case 2:
			pixel = ((r & 0xff) | ((g & 0xff) << 8)) & 0xffff;
			break;
		}
		return pixel;
	}
	
	@Override
	public int decodePixel(int localRgb) {
		return toArgb(localRgb);
	}
	
	/**
	 * Clamps to the top level, then widens the level back to 0–255; with 16 levels, 8 becomes
	 * round(8*255/15) = 136.
	 */
	private int quantizeRed(int val) {
		int q = (val >= redLevels - 1) ? redLevels - 1 : val;
		return (int)Math.round((q * 255.0) / (float)(redLevels - 1));
	}
	
	private int quantizeGreen(int val) {
		int q = (val >= greenLevels - 1) ? greenLevels - 1 : val;
		return (int)Math.round((q * 255.0) / (float)(greenLevels - 1));
	}
	
	/**
	 * Reduces a 0–255 value to a level from 0 to levels-1, rounding to nearest.
	 */
	private int expandRed(int val) {
		return (int)Math.round(((redLevels - 1) * val) / 255.);
	}
	
	private int expandGreen(int val) {
		return (int)Math.round(((greenLevels - 1) * val) / 255.);
	}
	
	@Override
	public int rowBytes(int width) {
		return width * format;
	}
	
	@Override
	public void configure(int levels, int format, float gamma, float redScale, float greenScale, float blueScale) {
		super.configure(levels, format, gamma, redScale, greenScale, blueScale);
		redLevels = levels;
		greenLevels = levels;
		// Caps the level counts to what a nibble (16) or a byte (256) can hold; any other format
		// keeps the given count.
		switch (format) {
		case 1:
			if (levels > 16) {
				redLevels = 16;
			}
			if (levels > 16) {
				greenLevels = 16;
			}
			break;
		case 2:
			if (levels > 256) {
				redLevels = 256;
			}
			if (levels > 256) {
				greenLevels = 256;
			}
			break;
		}
	}
	
	public int toArgb(int value)
	{
		int r = 0, g = 0;
		 
		switch (format) {
		case 1:
			r = value & 0xf;
			g = (value >> 4) & 0xf;
			r = quantizeRed(r);
			g = quantizeGreen(g);
			break;
		case 2:
			r = value & 0xff;
			g = (value >> 8) & 0xff;
			r = quantizeRed(r);
			g = quantizeGreen(g);
			break;
		}
		
		// Quantized values above 255 are clamped before scaleRed and scaleGreen undo the scale and
		// gamma; blue is always 0 and alpha always opaque.
		return Color.argb(0xff, scaleRed((r > 255) ? 255 : r), scaleGreen((g > 255) ? 255 : g), 0);
	}
}
