package util;

import android.util.SparseArray;
import android.view.View;

/**
 * Finds views of a list row once: the row keeps the views found, by id, in its tag.
 */
public class BitmapFrame {

	@SuppressWarnings("unchecked")
	public static <T extends View> T findView(View row, int id) {
		SparseArray<View> views = (SparseArray<View>) row.getTag();
		if (views == null) {
			views = new SparseArray<View>();
			row.setTag(views);
		}
		View view = views.get(id);
		if (view == null) {
			view = row.findViewById(id);
			views.put(id, view);
		}
		return (T) view;
	}
}
