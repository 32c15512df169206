package app.base;

import android.app.Activity;

import androidx.fragment.app.Fragment;

/**
 * The fragment the app's pages and panels stand on.
 */
public class BaseFragment extends Fragment
{
	/**
	 * The activity this fragment is attached to, for callers that cast it to their own screen.
	 */
	public Activity getHostActivity()
	{
		return getActivity();
	}
}
