package dialog;

import android.os.Bundle;

import y.d_2;
import androidx.fragment.app.FragmentManager;

/**
 * A fragment shown as a full-screen dialog over its activity (show), closed by q1 (dismiss). The
 * fragment members the app calls under their obfuscated names come from y.d_2.
 */
public class BaseFragment extends d_2 {

	protected int layoutId;
	protected int titleResId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Light_NoActionBar_Fullscreen);
	}

	public int getLayoutId() {
		return layoutId;
	}

	public int getTitleResId() {
		return titleResId;
	}

	public void onChildAttached(FragmentHost host, BaseFragment child) {
	}

	public void onFragmentAttached(FragmentHost host, BaseFragment fragment) {
	}

	public void show(FragmentManager manager) {
		show(manager.getManager(), getClass().getSimpleName());
	}

	public boolean isShowing() {
		return isAdded() && getDialog() != null && getDialog().isShowing();
	}

	/** dismiss */
	public void q1() {
		if (isAdded()) {
			dismissAllowingStateLoss();
		}
	}

	/** show */
	public void y1(FragmentManager manager, String tag) {
		show(manager.getManager(), tag);
	}
}
