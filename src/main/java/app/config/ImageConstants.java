package app.config;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.List;

/**
 * Constants of text drawing: the bitmap format, the symbols that vertical and scrolling text treats
 * apart, and the default holidays of a lunar-calendar partition.
 */
public class ImageConstants {

	public static final Bitmap.Config BITMAP_CONFIG = BitmapConfigs.config;
	public static final Bitmap.Config DEFAULT_CONFIG = BitmapConfigs.config;
	public static final Bitmap.Config config = BitmapConfigs.config;

	/** The bitmap formats under ImageConstants.BitmapConfigs. */
	public static class BitmapConfigs extends app.config.BitmapConfigs {
	}

	/** Symbols turned a quarter so they run along vertical text: brackets, dashes, tildes. */
	public static final List<String> ROTATED_SYMBOLS = Arrays.asList("(", ")", "（", "）", "[", "]", "【", "】", "{",
			"}", "「", "」", "『", "』", "《", "》", "〈", "〉", "<", ">", "-", "—", "～", "~", "…", "_");

	/** Punctuation that takes no cell of its own: it marks the character after it. */
	public static final List<String> SPECIAL_SYMBOLS = Arrays.asList("，", "。", "、", "；", "：", "！", "？", ",", ".",
			";", ":", "!", "?");

	/** Symbols whose glyph keeps its place in the cell instead of being centred. */
	public static final List<String> OFFSET_SYMBOLS = Arrays.asList("，", "。", "、", ",", ".", "_", "'", "\"", "‘",
			"’", "“", "”");

	/** Of OFFSET_SYMBOLS, those that sit on the baseline. */
	public static final List<String> BASELINE_SYMBOLS = Arrays.asList("，", "。", "、", ",", ".", "_");

	/** Japanese marks turned a quarter in vertical text. */
	public static final List<String> JA_CHARS = Arrays.asList("ー", "～", "…", "（", "）", "「", "」", "『", "』");

	/** The built-in holidays (names of the seed Holiday table), ';'-separated. */
	public static final String DEFAULT_HOLIDAYS_CONTENT = "春节;元宵节;端午节;中秋节;七夕节;重阳节;腊八节;元旦节;情人节;妇女节;"
			+ "植树节;愚人节;劳动节;青年节;儿童节;建党日;香港回归日;建军节;教师节;国庆节;光棍节;圣诞节;澳门回归日";
}
