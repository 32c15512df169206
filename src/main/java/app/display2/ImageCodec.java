/*
 * Holds one process-wide codec whose encoder is chosen by createEncoder, and every other method
 * forwards to that encoder. createEncoder must therefore be called first, or those calls throw
 * NullPointerException.
 */
package app.display2;

import android.graphics.Bitmap;

public class ImageCodec {
	/**
	 * Indexed by the levels argument of createEncoder, so that argument must be 0 to 9; index 0
	 * gives a level count of 0.
	 */
	static int[]			levelSteps = new int[] {0, 4, 8, 16, 32, 64, 128, 256, 512, 1024};
	private static ImageCodec	instance = new ImageCodec();
	
	ImageEncoder	encoder;
	int				levels;
	
	private ImageCodec() {
		encoder = null;
		levels = 0;
	}
	
    public static ImageCodec getInstance() {
    	return instance;
    }
    
    public byte[] encodeBitmap(Bitmap bits) {
    	return encoder.encodeBitmap(bits);
    }
    
    public Bitmap decodeBitmap(int width, int height, int rowBytes, byte[] data) {
    	return encoder.decodeBitmap(width, height, rowBytes, data);
    }
    
    public byte[] encodePixel(int rgb) {
    	return encoder.encodePixel(rgb);
    }
    
    public int packPixel(int rgb) {
    	return encoder.packPixel(rgb);
    }
    
    public int decodePixel(int localRgb) {
    	return encoder.decodePixel(localRgb);
    }
    
    public int rowBytes(int width) {
    	return encoder.rowBytes(width);
    }
    
    public void createEncoder(int type, int levels, int format, float gamma, float redScale, float greenScale, float blueScale) {
    	int bits;
    	this.levels = levelSteps[levels];
    	// A level count of 0 selects the indexed palette encoder
    	if (this.levels == 0) {
    		// type picks 1, 2 or 4 bits per pixel, and any other type falls back to 1.
    		switch (type) {
    		case 1:
    			bits = 1;
    			break;
    		case 2:
    			bits = 2;
    			break;
    		case 4:
    			bits = 4;
    			break;
    		default:
    			bits = 1;
    			break;
    		}
    		// The palette encoder is built without configure, so its format, gamma and scales keep
    		// their constructor defaults.
    		encoder = new PaletteEncoder(bits);
    	} else {
    		// An unknown type here leaves the previous encoder in place, or null if none was made
    		// yet.
    		switch (type) {
    		case 1:
    			encoder = new BitmapCodec();
    			encoder.configure(this.levels, format, gamma, redScale, greenScale, blueScale);
    			break;
    		case 2:
    			encoder = new DualChannelEncoder();
    			encoder.configure(this.levels, format, gamma, redScale, greenScale, blueScale);
    			break;
    		case 4:
    			encoder = new RgbEncoder();
    			encoder.configure(this.levels, format, gamma, redScale, greenScale, blueScale);
    			break;
    		default:
    			break;
    		}
    	}
    }
}
