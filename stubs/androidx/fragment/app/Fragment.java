// Stand-in for androidx.fragment.app.Fragment (served only on Google Maven, not here), built on the
// platform's fragments: getActivity, getContext, getResources, getString, isAdded, onCreateView,
// onActivityResult and startActivityForResult are the platform's own. It stands on
// android.app.DialogFragment, which is a plain fragment when added into a container, so that the
// app's dialog fragments (dialog.BaseFragment) share these members and add only the dialog ones
// (dismiss, show).
package androidx.fragment.app;

public class Fragment extends android.app.DialogFragment {

	/** the fragment manager this fragment is in */
	public final FragmentManager getParentFragmentManager() {
		return new FragmentManager(getFragmentManager());
	}
}
