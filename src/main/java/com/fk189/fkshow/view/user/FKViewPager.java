package com.fk189.fkshow.view.user;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The settings screens' pager: pages change only through setCurrentItem (their tabs).
 */
public class FKViewPager extends ViewPager {

	public FKViewPager(Context context) {
		super(context);
	}

	public FKViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
