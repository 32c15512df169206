/*
 * Base for the pixel encoders: it holds the configuration shared by subclasses and converts
 * colours between plain 0–255 channel values and gamma-corrected, scaled ones. scaleRgb applies
 * gamma, then the per-channel scale, on the way in; scaleRed, scaleGreen and scaleBlue reverse the
 * scale, then the gamma, on the way out. Both lookup tables are filled only by configure.
 */
package app.display2;

import android.graphics.Bitmap;

public abstract class ImageEncoder {
	protected int			levels;
	protected int			format;
	protected float			gamma;
	protected float			redScale;
	protected float			greenScale;
	protected float			blueScale;
	protected int[]			gammaTable;
	protected int[]			inverseGammaTable;
	
	public ImageEncoder() {
		levels = 0;
		format = 0;
		gamma = 1.0f;
		redScale = 1.0f;
		greenScale = 1.0f;
		blueScale = 1.0f;
		gammaTable = new int[256];
		inverseGammaTable = new int[256];
	}
	
	public abstract byte[] encodeBitmap(Bitmap bitmap);
	public abstract byte[] encodePixel(int rgb);
	public abstract Bitmap decodeBitmap(int width, int height, int rowBytes, byte[] data);
	public abstract int decodePixel(int data);
	public abstract int packPixel(int rgb);
	public abstract int rowBytes(int width);
	
	
	/**
	 * A value whose RGB part is zero is returned unchanged, keeping any alpha. Otherwise the
	 * result has no alpha, and each channel is clamped to 255 after scaling.
	 */
	protected int scaleRgb(int rgb) {
		if ((rgb & 0x00ffffff) != 0) {
			int r = (rgb >> 16) & 0xff;
			int g = (rgb >> 8) & 0xff;
			int b = rgb & 0xff;
			if (gamma != 1.0f) {
				r = gammaTable[r];
				g = gammaTable[g];
				b = gammaTable[b];
			}
			r = Math.min(0xff, Math.round(r * redScale)) & 0xff;
			g = Math.min(0xff, Math.round(g * greenScale)) & 0xff;
			b = Math.min(0xff, Math.round(b * blueScale)) & 0xff;
			return ((r << 16) | (g << 8) | b) & 0x00ffffff;
		}
		return rgb;
	}
	
	protected int scaleBlue(int v) {
		int b;
		if (v != 0) {
			// Dividing by the scale reverses scaleRgb, and a zero input stays zero, so black
			// survives a round trip.
			b = Math.round(v / blueScale);
			if (b > 255) {
				b = 255;
			}
			if (gamma != 1.0f) {
				b = inverseGammaTable[b];
			}
		} else {
			b = v;
		}
		return b;
	}
	
	protected int scaleGreen(int v) {
		int g;
		if (v != 0) {
			g = Math.round(v / greenScale);
			if (g > 255) {
				g = 255;
			}
			if (gamma != 1.0f) {
				g = inverseGammaTable[g];
			}
		} else {
			g = v;
		}
		return g;
	}
	
	protected int scaleRed(int v) {
		int r = 0;
		if (v != 0) {
			r = Math.round(v / redScale);
			if (r > 255) {
				r = 255;
			}
			if (gamma != 1.0f) {
				r = inverseGammaTable[r];
			}
		} else {
			r = v;
		}
		return r;
	}
	
	public void configure(int levels, int format, float gamma, float redScale, float greenScale, float blueScale) {
		this.levels = levels;
		this.format = format;
		this.gamma = gamma;
		this.redScale = redScale;
		this.greenScale = greenScale;
		this.blueScale = blueScale;
		for (int i = 0; i < 256; i++) {
			// With gamma 2.0, i = 128 gives (int)(255*0.502^2 + 0.5) = 64. Several inputs can
			// share one output; the inverse table keeps the largest such i, and outputs never
			// produced stay 0.
			gammaTable[i] = Math.min(0xff, (int)((255 * Math.pow((i / 255.), this.gamma)) + 0.5));
			inverseGammaTable[gammaTable[i]] = i;
		}
	}
}
