package app.display2;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ImageCodecTest {
	/** Encodes one row of pixels as the program file holds them and decodes it back. */
	private static Bitmap roundTrip(int type, int levels, int format, int... colors) {
		ImageCodec codec = ImageCodec.getInstance();
		codec.createEncoder(type, levels, format, 1.0f, 1.0f, 1.0f, 1.0f);
		Bitmap src = Bitmap.createBitmap(colors.length, 1, Bitmap.Config.ARGB_8888);
		for (int i = 0; i < colors.length; i++) {
			src.setPixel(i, 0, colors[i]);
		}
		byte[] data = codec.encodeBitmap(src);
		return codec.decodeBitmap(colors.length, 1, codec.rowBytes(colors.length), data);
	}

	@Test
	public void eachColourTypeDecodesWhatItEncoded() {
		// full colour, a byte a channel, 256 levels: exact; black stays empty
		Bitmap rgb = roundTrip(4, 7, 3, 0xff123456, 0xff000000);
		assertEquals(0xff123456, rgb.getPixel(0, 0));
		assertEquals(0, rgb.getPixel(1, 0));
		// full colour 5-6-5 in two bytes
		assertEquals(0xffc5c6c5, roundTrip(4, 6, 2, 0xffc8c8c8).getPixel(0, 0));
		// red and green only: blue is dropped
		assertEquals(0xff123400, roundTrip(2, 7, 2, 0xff123456).getPixel(0, 0));
		// one colour with grey levels: the brightest channel, shown in red
		assertEquals(0xff560000, roundTrip(1, 7, 1, 0xff123456).getPixel(0, 0));
		// no grey levels: palette of 1 and 4 bits
		Bitmap mono = roundTrip(1, 0, 0, 0xffff0000, 0xff202020);
		assertEquals(0xffff0000, mono.getPixel(0, 0));
		assertEquals(0xff000000, mono.getPixel(1, 0));
		Bitmap seven = roundTrip(4, 0, 0, 0xff00ff00, 0xff0000ff);
		assertEquals(0xff00ff00, seven.getPixel(0, 0));
		assertEquals(0xff0000ff, seven.getPixel(1, 0));
	}
}
