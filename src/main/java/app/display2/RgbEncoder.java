/*
 * Encodes bitmaps into packed RGB pixels of 1 to 4 bytes each and decodes them back. configure
 * sets the inherited format and caps the red, green and blue level counts for that format.
 * encodePixel applies gamma and scales, reduces each channel with the expand helpers and packs the
 * result. decodeBitmap reassembles each pixel low byte first, and toArgb unpacks it, widens each
 * channel with the quantize helpers and undoes scale and gamma. packPixel packs like encodePixel
 * but skips gamma and scale.
 */
package app.display2;

import android.graphics.Bitmap;
import android.graphics.Color;

import app.config.BitmapConfigs;

public class RgbEncoder extends ImageEncoder {
	int		redLevels;
	int		greenLevels;
	int		blueLevels;
	long	stamp;
	int		spare;
	
	public RgbEncoder() {
		redLevels = 0;
		greenLevels = 0;
		blueLevels = 0;
		stamp = 0;
		spare = 0;
	}
	
	@Override
	public byte[] encodeBitmap(Bitmap bitmap) {
		byte[]	pixelBuffer;
		int		bytesPerFrame, index;
		
		bytesPerFrame = rowBytes(bitmap.getWidth());
		// Rounded up to a multiple of four bytes; the padding stays zero.
		pixelBuffer = new byte[(((bytesPerFrame * bitmap.getHeight()) + 3) >> 2) << 2];
		try {
			for (int y = 0; y < bitmap.getHeight(); y++) {
				index = y * bytesPerFrame;
				for (int x = 0; x < bitmap.getWidth(); x++) {
					int pixel = bitmap.getPixel(x, y);
					// Any exception, including a null from encodePixel when format is outside 1 to
					// 4, makes the whole result null.
					byte[] temp = encodePixel(Color.blue(pixel) | ((Color.red(pixel) << 16) | (Color.green(pixel) << 8)));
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
		byte[]	bytes = null;
		int		r, g, b;
		
		rgb = scaleRgb(rgb);
		r = (rgb >> 16) & 0xff;
		g = (rgb >> 8) & 0xff;
		b = rgb & 0xff;
		r = (r > 0) ? expandRed(r) : 0;
		g = (g > 0) ? expandGreen(g) : 0;
		b = (b > 0) ? expandBlue(b) : 0;
		switch (format) {
		case 1:
			// Format 1 packs red in bits 0–1, green in bits 2–4 and blue in bits 5–7.
			bytes = new byte[] { (byte) (((r & 3) | ((g & 7) << 2) | ((b & 7) << 5)) & 0xff) };
			break;
		case 2:
			bytes = new byte[2];
			// Format 2 packs 5 bits of red, 6 of green and 5 of blue with red lowest, stored low
			// byte first. With 64 levels, red 255, green 128 and blue 0 become 31, 32 and 0,
			// giving 0x041F, stored as 0x1F then 0x04.
			rgb = ((r & 0x1f) | ((g & 0x3f) << 5) | ((b & 0x1f) << 11)) & 0xffff;
			bytes[0] = (byte)(rgb & 0xff);
			bytes[1] = (byte)(((rgb & 0xffff) >> 8) & 0xff);
			break;
		case 3:
			bytes = new byte[3];
			bytes[0] = (byte)(r & 0xff);
			bytes[1] = (byte)(g & 0xff);
			bytes[2] = (byte)(b & 0xff);
			break;
		case 4:
			bytes = new byte[4];
			bytes[0] = (byte)(r & 0xff);
			bytes[1] = (byte)(g & 0xff);
			bytes[2] = (byte)(b & 0xff);
			// Format 4 adds a constant 0xff fourth byte, which toArgb ignores.
			bytes[3] = (byte)0xff;
			break;
		}
		return bytes;
	}
	
	public int packPixel(int rgb) {
		int pixel = 0, r, g, b;
		
		r = (rgb >> 16) & 0xff;
		g = (rgb >> 8) & 0xff;
		b = rgb & 0xff;
		r = (r > 0) ? expandRed(r) : 0;
		g = (g > 0) ? expandGreen(g) : 0;
		b = (b > 0) ? expandBlue(b) : 0;
		switch (format) {
		case 1:
			pixel = ((r & 3) | ((g & 7) << 2) | ((b & 7) << 5)) & 0xff;
			break;
		case 2:
			pixel = ((r & 0x1f) | ((g & 0x3f) << 5) | ((b & 0x1f) << 11)) & 0xffff;
			break;
		case 3:
			pixel = (r & 0xff) | ((g & 0xff) << 8) | ((b & 0xff) << 16);
			break;
		case 4:
			pixel = (r & 0xff) | ((g & 0xff) << 8) | ((b & 0xff) << 16) | 0xff000000;
			break;
		}
		return pixel;
	}
	
	@Override
	public int decodePixel(int localRgb) {
		return toArgb(localRgb);
	}
	
	/**
	 * Clamps to the top level, then widens to 0–255; with 64 green levels, 32 becomes
	 * round(32*255/63) = 130.
	 */
	private int quantizeRed(int val) {
		int q = (val >= redLevels - 1) ? redLevels - 1 : val;
		return (int)Math.round((q * 255.0) / (float)(redLevels - 1));
	}
	
	private int quantizeGreen(int val) {
		int q = (val >= greenLevels - 1) ? greenLevels - 1 : val;
		return (int)Math.round((q * 255.0) / (float)(greenLevels - 1));
	}
	
	private int quantizeBlue(int val) {
		int q = (val >= blueLevels - 1) ? blueLevels - 1 : val;
		return (int)Math.round((q * 255.0) / (float)(blueLevels - 1));
	}
	
	/**
	 * Reduces a 0–255 value to a level from 0 to levels-1, rounding to nearest; with 32 red
	 * levels, 255 becomes 31.
	 */
	private int expandRed(int val) {
		return (int)Math.round(((redLevels - 1) * val) / 255.);
	}
	
	private int expandGreen(int val) {
		return (int)Math.round(((greenLevels - 1) * val) / 255.);
	}
	
	private int expandBlue(int val) {
		return (int)Math.round(((blueLevels - 1) * val) / 255.);
	}
	
	@Override
	public Bitmap decodeBitmap(int width, int height, int rowBytes, byte[] buff) {
		Bitmap result = null;
		
		if (buff != null) {
			result = Bitmap.createBitmap(width, height, BitmapConfigs.config);
			try {
				for (int y = 0; y < height; y++) {
					// col steps by format bytes, so it is the byte offset of pixel x within its
					// row.
					for (int x = 0, col = 0; x < width; x++, col += format) {
						int pixel = 0;
						for (int plane = 0; plane < format; plane++) {
							pixel |= (buff[(y * rowBytes) + col + plane] & 0xff) << (plane * 8);
						}
						// A zero pixel becomes fully transparent. In format 4 the 0xff fourth byte
						// makes every pixel non-zero, so black stays opaque.
						result.setPixel(x, y, (pixel != 0) ? toArgb(pixel) : 0);
					}
				}
			} catch (Exception e) {
				// A short buffer ends decoding here, and the partly filled bitmap is returned.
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
		redLevels = levels;
		greenLevels = levels;
		blueLevels = levels;
		// Caps each level count to the bits its field has: 4, 8 and 8 for format 1; 32, 64 and 32
		// for format 2; 256 each for formats 3 and 4. Any other format keeps the given count.
		switch (format) {
		case 1:
			if (levels > 4) {
				redLevels = 4;
			}
			if (levels > 8) {
				greenLevels = 8;
			}
			if (levels > 8) {
				blueLevels = 8;
			}
			break;
		case 2:
			if (levels > 32) {
				redLevels = 32;
			}
			if (levels > 64) {
				greenLevels = 64;
			}
			if (levels > 32) {
				blueLevels = 32;
			}
			break;
		case 3:
		case 4:
			if (levels > 256) {
				redLevels = 256;
			}
			if (levels > 256) {
				greenLevels = 256;
			}
			if (levels > 256) {
				blueLevels = 256;
			}
			break;
		}
	}
	
	public int toArgb(int value)
	{
		int r = 0, g = 0, b = 0;
		 
		switch (format) {
		case 1:
			r = value & 0x3;
			g = (value >> 2) & 0x7;
			b = (value >> 5) & 0x7;
			r = quantizeRed(r);
			g = quantizeGreen(g);
			b = quantizeBlue(b);
			break;
		case 2:
			r = value & 0x1f;
			g = (value >> 5) & 0x3f;
			b = (value >> 11) & 0x1f;
			r = quantizeRed(r);
			g = quantizeGreen(g);
			b = quantizeBlue(b);
			break;
		case 3:
		case 4:
			r = value & 0xff;
			g = (value >> 8) & 0xff;
			b = (value >> 16) & 0xff;
			r = quantizeRed(r);
			g = quantizeGreen(g);
			b = quantizeBlue(b);
			break;
		}
		
		// Channels above 255 are clamped before scaleRed, scaleGreen and scaleBlue undo scale and
		// gamma; alpha is always opaque.
		return Color.argb(0xff, scaleRed((r > 255) ? 255 : r), scaleGreen((g > 255) ? 255 : g), scaleBlue((b > 255) ? 255 : b));
	}
}
