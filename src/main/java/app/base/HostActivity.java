package app.base;

import android.app.Activity;

import y.i_2;

/**
 * The activity every screen stands on. Its fragments are the platform's; y(),
 * getSupportFragmentManager() and getHost() all give the same manager wrapper.
 */
public abstract class HostActivity extends Activity
{
	private i_2 fragmentHost;

	public i_2 y()
	{
		if (fragmentHost == null)
		{
			fragmentHost = new i_2(getFragmentManager());
		}
		return fragmentHost;
	}

	public i_2 getSupportFragmentManager()
	{
		return y();
	}

	public i_2 getHost()
	{
		return y();
	}
}
