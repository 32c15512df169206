// Stand-in for the obfuscated support-library ColorStateList inflater (n.a_2): hands on to the
// platform.
package n;

import android.content.res.ColorStateList;
import android.content.res.Resources;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class a_2 {
	/** createFromXml */
	public static ColorStateList a(Resources resources, XmlPullParser parser, Resources.Theme theme)
			throws XmlPullParserException, IOException {
		return ColorStateList.createFromXml(resources, parser, theme);
	}
}
