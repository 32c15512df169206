// Stand-in for the obfuscated support-library Fragment (y.d_2), built on the platform's fragments.
// Only the members the app calls, under their obfuscated names; the platform's onCreateView and
// onActivityResult are routed to f0 and W. It stands on android.app.DialogFragment, which is a
// plain fragment when added into a container, so that the app's dialog fragments (dialog.BaseFragment)
// share these members and add only the dialog ones (q1 dismiss, y1 show).
package y;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentManager;

public class d_2 extends android.app.DialogFragment {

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

	public final String G(int resId, Object... formatArgs) {
		return getString(resId, formatArgs);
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
	public final FragmentManager v() {
		return new FragmentManager(getFragmentManager());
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
