// Stand-in for the options-picker library's selection listener (com.bigkoo.pickerview): told the
// picked option's index (and the second and third column's, always 0 here) and the view, which is
// null.
package com.bigkoo.pickerview.listener;

import android.view.View;

public interface OnOptionsSelectListener {
	void onOptionsSelect(int option1, int option2, int option3, View view);
}
