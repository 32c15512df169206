// Stand-in for androidx.fragment.app.FragmentTransaction (served only on Google Maven, not here): a
// thin wrapper over the platform's android.app.FragmentTransaction with the members the app calls.
package androidx.fragment.app;

public class FragmentTransaction {
	private final android.app.FragmentTransaction transaction;

	public FragmentTransaction(android.app.FragmentTransaction transaction) {
		this.transaction = transaction;
	}

	public FragmentTransaction add(int containerId, android.app.Fragment fragment) {
		transaction.add(containerId, fragment);
		return this;
	}

	public FragmentTransaction hide(android.app.Fragment fragment) {
		transaction.hide(fragment);
		return this;
	}

	public FragmentTransaction remove(android.app.Fragment fragment) {
		transaction.remove(fragment);
		return this;
	}

	public FragmentTransaction show(android.app.Fragment fragment) {
		transaction.show(fragment);
		return this;
	}

	public int commitAllowingStateLoss() {
		return transaction.commitAllowingStateLoss();
	}
}
