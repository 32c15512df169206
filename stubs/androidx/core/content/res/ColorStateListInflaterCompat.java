// Stand-in for the support library's ColorStateListInflaterCompat (androidx.core, not served by
// Maven Central): hands on to the platform.
package androidx.core.content.res;

import android.content.res.ColorStateList;
import android.content.res.Resources;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class ColorStateListInflaterCompat {
	public static ColorStateList createFromXml(Resources resources, XmlPullParser parser, Resources.Theme theme)
			throws XmlPullParserException, IOException {
		return ColorStateList.createFromXml(resources, parser, theme);
	}
}
