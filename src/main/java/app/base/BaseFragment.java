package app.base;

import android.app.Activity;

import y.d_2;

/**
 * The fragment the app's pages and panels stand on.
 */
public class BaseFragment extends d_2
{
	/**
	 * The activity this fragment is attached to, for callers that cast it to their own screen.
	 */
	public Activity getHostActivity()
	{
		return getActivity();
	}
}
