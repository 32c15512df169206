// Stand-in for the obfuscated support-library FragmentPagerAdapter (y.m_2) on the platform's
// fragments. Subclasses override either the obfuscated names (c getCount, m getItem,
// f instantiateItem) or the plain ones. Each page's fragment is added once to the pager and
// found again by its tag.
package y;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;

public class m_2 extends PagerAdapter {
	private final FragmentManager manager;
	private FragmentTransaction transaction;

	public m_2(FragmentManager manager) {
		this.manager = manager;
	}

	/** getCount */
	public int c() {
		return 0;
	}

	/** getItem */
	public androidx.fragment.app.Fragment m(int position) {
		return null;
	}

	/** instantiateItem */
	public Object f(ViewGroup container, int position) {
		if (transaction == null) {
			transaction = manager.getManager().beginTransaction();
		}
		String tag = "android:switcher:" + container.getId() + ":" + position;
		Fragment fragment = manager.findFragmentByTag(tag);
		if (fragment == null) {
			fragment = getItem(position);
			transaction.add(container.getId(), fragment, tag);
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return c();
	}

	public androidx.fragment.app.Fragment getItem(int position) {
		return m(position);
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		return f(container, position);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (transaction != null) {
			transaction.commitNowAllowingStateLoss();
			transaction = null;
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
