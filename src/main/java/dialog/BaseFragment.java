package dialog;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import y.i_2;

/**
 * A fragment shown as a full-screen dialog over its activity (show), closed by q1 (dismiss). It
 * answers to the fragment members the app calls under their obfuscated names, as y.d_2 does, and
 * routes onCreateView to f0 and onActivityResult to W.
 */
public class BaseFragment extends DialogFragment {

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

	public void show(i_2 manager) {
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
	public void y1(i_2 manager, String tag) {
		show(manager.getManager(), tag);
	}

	/** getActivity */
	public final Activity h() {
		return getActivity();
	}

	/** getContext */
	public final Context o() {
		return getContext();
	}

	/** getResources */
	public final Resources B() {
		return getResources();
	}

	/** getString */
	public final String G(int resId) {
		return getString(resId);
	}

	/** isAdded */
	public final boolean T() {
		return isAdded();
	}

	/** isAdded (the other version's name) */
	public final boolean M() {
		return isAdded();
	}

	/** the fragment manager this fragment is in */
	public final i_2 v() {
		return new i_2(getFragmentManager());
	}

	/** startActivityForResult */
	public final void n1(Intent intent, int requestCode) {
		startActivityForResult(intent, requestCode);
	}

	/** onCreateView */
	public View f0(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return null;
	}

	/** onActivityResult */
	public void W(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return f0(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		W(requestCode, resultCode, data);
	}
}
