// Stand-in for androidx.viewpager.widget.ViewPager (not served on Maven Central). Shows one page
// of its adapter at a time (no swipe); pages are instantiated for the current item and its
// neighbours, as the library does with its default offscreen limit of one.
package androidx.viewpager.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class ViewPager extends FrameLayout {

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	private PagerAdapter adapter;
	private int currentItem;
	private final SparseArray<Object> items = new SparseArray<>();
	private final List<OnPageChangeListener> listeners = new ArrayList<>();

	public ViewPager(Context context) {
		this(context, null);
	}

	public ViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (getId() == View.NO_ID) {
			setId(View.generateViewId());
		}
	}

	public void setAdapter(PagerAdapter adapter) {
		this.adapter = adapter;
		items.clear();
		currentItem = 0;
		populate();
	}

	public PagerAdapter getAdapter() {
		return adapter;
	}

	public int getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(int item) {
		setCurrentItem(item, true);
	}

	public void setCurrentItem(int item, boolean smoothScroll) {
		// An out-of-range index is ignored here, while the library clamps it to the first or last
		// page.
		if (adapter == null || item < 0 || item >= adapter.getCount()) {
			return;
		}
		boolean changed = item != currentItem;
		currentItem = item;
		populate();
		// Only onPageSelected ever fires; onPageScrolled and onPageScrollStateChanged are never
		// called here.
		if (changed) {
			for (OnPageChangeListener l : new ArrayList<>(listeners)) {
				l.onPageSelected(item);
			}
		}
	}

	public void addOnPageChangeListener(OnPageChangeListener listener) {
		listeners.add(listener);
	}

	public void removeOnPageChangeListener(OnPageChangeListener listener) {
		listeners.remove(listener);
	}

	private void populate() {
		if (adapter == null) {
			return;
		}
		int count = adapter.getCount();
		adapter.startUpdate(this);
		for (int i = Math.max(0, currentItem - 1); i <= Math.min(count - 1, currentItem + 1); i++) {
			// Instantiated pages are kept for good, whereas the library destroys pages beyond the
			// offscreen limit.
			if (items.get(i) == null) {
				items.put(i, adapter.instantiateItem(this, i));
			}
		}
		adapter.finishUpdate(this);
		for (int i = 0; i < getChildCount(); i++) {
			updateVisibility(getChildAt(i));
		}
	}

	private void updateVisibility(View child) {
		Object current = items.get(currentItem);
		child.setVisibility(current != null && adapter.isViewFromObject(child, current) ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onViewAdded(View child) {
		super.onViewAdded(child);
		if (adapter != null) {
			updateVisibility(child);
		}
	}
}
