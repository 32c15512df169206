package dialog;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

/**
 * A fragment shown as a full-screen dialog over its activity (show), closed by dismiss. The
 * fragment members the app calls come from androidx.fragment.app.Fragment.
 */
public class BaseFragment extends Fragment {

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

	/** Dismisses only while added, allowing state loss. */
	@Override
	public void dismiss() {
		if (isAdded()) {
			dismissAllowingStateLoss();
		}
	}

	public void show(FragmentManager manager, String tag) {
		show(manager.getManager(), tag);
	}
}
