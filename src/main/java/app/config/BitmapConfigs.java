package app.config;

import android.graphics.Bitmap;

/**
 * The pixel format of every bitmap the app draws: 32-bit ARGB, under each name the code uses.
 */
public class BitmapConfigs {

	public static final Bitmap.Config config = Bitmap.Config.ARGB_8888;
	public static final Bitmap.Config CONFIG = config;
	public static final Bitmap.Config DEFAULT = config;
	public static final Bitmap.Config DEFAULT_CONFIG = config;
	public static final Bitmap.Config pixelConfig = config;
}
