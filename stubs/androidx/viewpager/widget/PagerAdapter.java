// Stand-in for androidx.viewpager.widget.PagerAdapter (not served on Maven Central): the members
// the app's pagers and the ViewPager stand-in use.
package androidx.viewpager.widget;

import android.view.View;
import android.view.ViewGroup;

public abstract class PagerAdapter {
	public abstract int getCount();

	public abstract Object instantiateItem(ViewGroup container, int position);

	public abstract boolean isViewFromObject(View view, Object object);

	public void startUpdate(ViewGroup container) {
	}

	public void finishUpdate(ViewGroup container) {
	}
}
