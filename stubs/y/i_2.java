// Stand-in for the obfuscated support-library FragmentManager (y.i_2): a thin wrapper over the
// platform's android.app.FragmentManager with the members the app calls.
package y;

import android.app.Fragment;
import android.app.FragmentManager;

import androidx.fragment.app.FragmentTransaction;

import java.util.List;

public class i_2 {
	private final FragmentManager manager;

	public i_2(FragmentManager manager) {
		this.manager = manager;
	}

	/** the platform manager behind this one */
	public FragmentManager getManager() {
		return manager;
	}

	/** beginTransaction */
	public FragmentTransaction a() {
		return new FragmentTransaction(manager.beginTransaction());
	}

	public FragmentTransaction beginTransaction() {
		return a();
	}

	/** getFragments */
	public List<Fragment> d() {
		return manager.getFragments();
	}

	public List<Fragment> getFragments() {
		return d();
	}

	public Fragment findFragmentByTag(String tag) {
		return manager.findFragmentByTag(tag);
	}
}
