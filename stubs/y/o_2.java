// Stand-in for the obfuscated support-library FragmentTransaction (y.o_2): a thin wrapper over the
// platform's android.app.FragmentTransaction, answering to the obfuscated names and to the names
// the app's own fragment host uses (addFragment, hideFragment, ...).
package y;

import android.app.Fragment;
import android.app.FragmentTransaction;

public class o_2 {
	private final FragmentTransaction transaction;

	public o_2(FragmentTransaction transaction) {
		this.transaction = transaction;
	}

	/** add */
	public o_2 b(int containerId, Fragment fragment) {
		transaction.add(containerId, fragment);
		return this;
	}

	/** hide */
	public o_2 j(Fragment fragment) {
		transaction.hide(fragment);
		return this;
	}

	/** remove */
	public o_2 k(Fragment fragment) {
		transaction.remove(fragment);
		return this;
	}

	/** show */
	public o_2 l(Fragment fragment) {
		transaction.show(fragment);
		return this;
	}

	/** commit */
	public int f() {
		return transaction.commitAllowingStateLoss();
	}

	public o_2 addFragment(int containerId, Fragment fragment) {
		return b(containerId, fragment);
	}

	public o_2 hideFragment(Fragment fragment) {
		return j(fragment);
	}

	public o_2 removeFragment(Fragment fragment) {
		return k(fragment);
	}

	public o_2 showFragment(Fragment fragment) {
		return l(fragment);
	}

	public int commit() {
		return f();
	}
}
