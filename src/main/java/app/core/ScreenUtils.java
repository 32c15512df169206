/*
 * Sizes grid items from the screen's pixel width and density.
 */
package app.core;

import android.app.Activity;

public abstract class ScreenUtils {
	/**
	 * 按屏幕宽度每英寸一列（至少3列）计算每列项目的宽度（像素），列间留2dp间隔
	 * @param activity 用于获取屏幕参数
	 * @return 每项的宽度（像素）
	 */
	public static int computeColumnCount(Activity activity) {
		final int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
		final int screenDpi = activity.getResources().getDisplayMetrics().densityDpi;
		int count = screenWidth / screenDpi;
		count = count < 3 ? 3 : count;
		// For example, 1080px at 420dpi gives 2 columns, which is raised to 3. A 2dp gap at
		// density 2.625 truncates to 5px, so (1080-10)/3 = 356px.
		return (screenWidth - (int)(2 * activity.getResources().getDisplayMetrics().density) * (count-1)) / count;
	}
}
