/*
 * Base activity that wraps the incoming context with LocaleHelper when a custom locale is set. It
 * registers itself with ActivityUtils in onCreate and removes itself in onDestroy.
 */
package app.albeno;

import android.content.Context;
import android.os.Bundle;

import app.base.HostActivity;
import app.util.ActivityUtils;
import app.util.LocaleHelper;

public abstract class BaseActivity extends HostActivity
{
	@Override
	protected void attachBaseContext(Context newBase)
	{
		// Without a custom locale, the context given by the system is attached as is.
		if (LocaleHelper.getInstance().isCustomLocale())
		{
			super.attachBaseContext(LocaleHelper.getInstance().wrapContext(newBase));
		}
		else
		{
			super.attachBaseContext(newBase);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActivityUtils.addActivity(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		ActivityUtils.removeActivity(this);
	}
}
