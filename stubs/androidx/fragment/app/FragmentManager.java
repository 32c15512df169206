// Stand-in for androidx.fragment.app.FragmentManager (served only on Google Maven, not here): a thin
// wrapper over the platform's android.app.FragmentManager with the members the app calls.
package androidx.fragment.app;

import android.app.Fragment;

import java.util.List;

public class FragmentManager {
	private final android.app.FragmentManager manager;

	public FragmentManager(android.app.FragmentManager manager) {
		this.manager = manager;
	}

	/** the platform manager behind this one */
	public android.app.FragmentManager getManager() {
		return manager;
	}

	public FragmentTransaction beginTransaction() {
		return new FragmentTransaction(manager.beginTransaction());
	}

	public List<Fragment> getFragments() {
		return manager.getFragments();
	}

	public Fragment findFragmentByTag(String tag) {
		return manager.findFragmentByTag(tag);
	}
}
