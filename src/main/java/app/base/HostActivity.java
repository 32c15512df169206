package app.base;

import android.app.Activity;

import androidx.fragment.app.FragmentManager;

/**
 * The activity every screen stands on. Its fragments are the platform's; y(),
 * getSupportFragmentManager() and getHost() all give the same manager wrapper.
 */
public abstract class HostActivity extends Activity
{
	private FragmentManager fragmentHost;

	public FragmentManager y()
	{
		if (fragmentHost == null)
		{
			fragmentHost = new FragmentManager(getFragmentManager());
		}
		return fragmentHost;
	}

	public FragmentManager getSupportFragmentManager()
	{
		return y();
	}

	public FragmentManager getHost()
	{
		return y();
	}
}
