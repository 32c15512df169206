/*
 * Encodes bitmaps as packed palette indices of 1, 2 or 4 bits per pixel and decodes them back.
 * nearestPaletteColor first snaps each source colour to black, white or a primary or secondary
 * colour. encodeIndexed or packPixel then turns that colour into an index whose bits stand for
 * red, green and blue. writeBits places indices into rows padded to whole bytes, low bits first,
 * and decodeBitmap reads them back in the same order through decodePixel.
 */
package app.display2;

import android.graphics.Bitmap;
import android.graphics.Color;

import animation.cache.HsvColor;

import app.config.BitmapConfigs;

public class PaletteEncoder extends ImageEncoder {
	/**
	 * Only 1, 2 and 4 are handled; any other value makes rowBytes return 0 and encodePixel return
	 * null.
	 */
	int bitsPerPixel;
	
	public PaletteEncoder(int bitsPerPixel) {
		this.bitsPerPixel = bitsPerPixel;
	}
		
	/**
	 * Tests run in order and the first match wins. All channels at or below 40 give black and all
	 * at or above 240 give white. HsvColor similarity is then tried against red, green, blue,
	 * yellow, magenta, cyan and white, and anything else becomes black.
	 */
	private int nearestPaletteColor(int rgb) {
		int r, g, b;
		
		rgb &= 0x00ffffff;
		r = Color.red(rgb);
		g = Color.green(rgb);
		b = Color.blue(rgb);
		if (rgb == 0 || (r <= 40 && g <= 40 && b <= 40)) {
			return 0;
		} else if (r >= 240 && g >= 240 && b >= 240) {
			return 0x00ffffff;
		} else if (HsvColor.fromRgb(0xff, 0, 0).isSimilarColor(rgb)) {
			return 0x00ff0000;
		} else if (HsvColor.fromRgb(0, 0xff, 0).isSimilarColor(rgb)) {
			return 0x0000ff00;
		} else if (HsvColor.fromRgb(0, 0, 0xff).isSimilarColor(rgb)) {
			return 0x000000ff;
		} else if (HsvColor.fromRgb(0xff, 0xff, 0).isSimilarColor(rgb)) {
			return 0x00ffff00;
		} else if (HsvColor.fromRgb(0xff, 0, 0xff).isSimilarColor(rgb)) {
			return 0x00ff00ff;
		} else if (HsvColor.fromRgb(0, 0xff, 0xff).isSimilarColor(rgb)) {
			return 0x0000ffff;
		} else if (HsvColor.fromRgb(0xff, 0xff, 0xff).isSimilarColor(rgb)) {
			return 0x00ffffff;
		}
		return 0;
	}
	
	private void writeBits(byte[] ba, byte value, int col, int row, int rowBytes, int bits) {
		int bitPos, index, shift;
		
		// With 2 bits, column 5 starts at bit 10, so it lands in byte 1 at shift 2. The buffer
		// starts zeroed and columns are visited left to right, so assigning at shift 0 never
		// erases a pixel already in that byte.
		bitPos = col * bits;
		index = bitPos >> 3;
		shift = bitPos % 8;
		if (shift == 0) {
			ba[row * rowBytes + index] = value;
		} else {
			ba[row * rowBytes + index] |= value << shift;
		}
	}
	
	public byte[] encodeBitmap(Bitmap bitmap) {
		byte[]	pixelBuffer;
		int		bytesPerFrame;
		
		try {
			bytesPerFrame = rowBytes(bitmap.getWidth());
			pixelBuffer = new byte[(((bytesPerFrame * bitmap.getHeight()) + 3) >> 2) << 2];
			for (int y = 0; y < bitmap.getHeight(); y++) {
				for (int x = 0; x < bitmap.getWidth(); x++) {
					int rgb = bitmap.getPixel(x, y);
					// Pure black pixels are skipped because the zeroed buffer already holds index
					// 0 for them.
					if ((rgb & 0x00ffffff) != 0) {
						writeBits(pixelBuffer, encodePixel(rgb)[0], x, y, bytesPerFrame, bitsPerPixel);
					}
				}
			}
		} catch (Exception e) {
			pixelBuffer = null;
		}
		return pixelBuffer;
	}
	
	public byte[] encodePixel(int rgb) {
		return encodeIndexed(rgb, bitsPerPixel);
	}
	
	private byte[] encodeIndexed(int rgb, int bits) {
		int level;
		byte[] bytes = null;
		
		level = nearestPaletteColor(rgb);
		switch (bits) {
		case 1:
			bytes = new byte[1];
			// In 1-bit mode any non-black palette colour becomes 1.
			bytes[0] = ((level != 0) ? (byte)1 : 0);
			break;
		case 2:
			bytes = new byte[1];
			// 2-bit indices keep only red (bit 0) and green (bit 1), so pure blue maps to 0, cyan
			// to 2 and yellow to 3.
			if ((level & 0x00ffffff) == 0) {
				bytes[0] = 0;
			} else {
				if ((level & 0x00ff0000) != 0) {
					bytes[0] = 1;
				} else {
					bytes[0] = 0;
				}
				if ((level & 0x0000ff00) != 0) {
					bytes[0] |= 2;
				} else {
					bytes[0] = bytes[0];
				}
			}
			break;
		case 4:
			bytes = new byte[1];
			// 4-bit indices use bit 0 for red, bit 1 for green and bit 2 for blue, so magenta
			// gives 5 and white gives 7.
			if ((level & 0x00ffffff) == 0) {
				bytes[0] = 0;
			} else {
				if ((level & 0x00ff0000) != 0) {
					bytes[0] = 1;
				} else {
					bytes[0] = 0;
				}
				if ((level & 0x0000ff00) != 0) {
					bytes[0] |= 2;
				} else {
					bytes[0] = bytes[0];
				}
				if ((level & 0x000000ff) != 0) {
					bytes[0] |= 4;
				} else {
					bytes[0] = bytes[0];
				}
			}
			break;
		}
		return bytes;
	}
	
	/**
	 * Unlike the other decoders, index 0 yields opaque black, not a transparent pixel. In 1-bit
	 * mode a set bit decodes as red; in 2-bit mode 1, 2 and 3 give red, green and yellow.
	 */
	public int decodePixel(int localRgb) {
		int r, g, b;
		int rgb = Color.argb(0xff, 0, 0, 0);
		switch (bitsPerPixel) {
		case 1:
			r = localRgb & 0x1;
			if (r == 1) {
				rgb = Color.argb(0xff, 0xff, 0, 0);
			}
			break;
		case 2:
			r = (localRgb & 0x3);
			if (3 == r) {
				r = g = 0xff;
			} else {
				g = (2 == r) ? 0xff : 0;
				r = (1 == r) ? 0xff : 0;
			}
			b = 0;
			rgb = Color.argb(0xff, r, g, b);
			break;
		case 4:
			r = (localRgb & 0x1);
			g = (localRgb & 0x2);
			b = (localRgb & 0x4);
			r = (r == 1) ? 0xff : 0;
			g = (g == 2) ? 0xff : 0;
			b = (b == 4) ? 0xff : 0;
			rgb = Color.argb(0xff, r, g, b);
			break;
		}
		return rgb;
	}
	
	/**
	 * Gives the same index as encodePixel, but as an int; a bitsPerPixel other than 1, 2 or 4
	 * returns 0.
	 */
	public int packPixel(int rgb) {
		int b = 0;
		int level;
		
		switch (bitsPerPixel) {
		case 1:
			b = ((nearestPaletteColor(rgb) & 0x00ffffff) != 0) ? 1 : 0;
			break;
		case 2:
			level = nearestPaletteColor(rgb);
			if ((level & 0x00ffffff) == 0) {
				b = 0;
			} else {
				if ((level & 0x00ff0000) != 0) {
					b = 1;
				}
				if ((level & 0x0000ff00) != 0) {
					b |= 2;
				}
			}
			break;
		case 4:
			level = nearestPaletteColor(rgb);
			if ((level & 0x00ffffff) == 0) {
				b = 0;
			} else {
				if ((level & 0x00ff0000) != 0) {
					b = 1;
				}
				if ((level & 0x0000ff00) != 0) {
					b |= 2;
				}
				if ((level & 0x000000ff) != 0) {
					b |= 4;
				}
			}
			break;
		}
		return b;
	}
	
	public Bitmap decodeBitmap(int width, int height, int rowBytes, byte[] buff) {
		Bitmap result = null;
		int index;
		
		if (buff != null) {
			result = Bitmap.createBitmap(width, height, BitmapConfigs.config);
			for (int y = 0; y < height; y++) {
				// Walks the row byte by byte. col is the first pixel held in that byte, e.g. byte
				// 2 at 4 bits per pixel starts at column 4.
				for (int x = 0; x < rowBytes; x++) {
					index = (y * rowBytes) + x;
					try {
						byte b = buff[index];
						int col = (x << 3) / bitsPerPixel;
						for (int bitPos = 0; bitPos < 8; bitPos += bitsPerPixel) {
							result.setPixel(col++, y, decodePixel(b));
							// Shifting a byte extends its sign, but decodePixel masks off all but
							// the low bits, so only the next index matters. The break at width
							// keeps padding bits at the end of a row from being drawn.
							b >>= bitsPerPixel;
							if (col >= width) {
								break;
							}
						}
					} catch (Exception e) {
						// A read past the end of buff stops decoding and returns the partly filled
						// bitmap.
						e.printStackTrace();
						return result;
					}
				}
			}
		}
		return result;
	}
	
	public int rowBytes(int width) {
		switch (bitsPerPixel) {
		case 1:
			break;
		case 2:
			width <<= 1;
			break;
		case 4:
			width <<= 2;
			break;
		default:
			return 0;
		}
		// Rounds the bit count up to whole bytes: width 10 at 2 bits is 20 bits, which gives 3
		// bytes.
		width += 7;
		return width >> 3;
	}
}
