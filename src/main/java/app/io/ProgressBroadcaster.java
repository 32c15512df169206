/*
 * Passes one progress callback on to every registered ProgressListener in the order ListenerList
 * yields them. Because it is itself a ProgressListener, it can be handed to NetUtils.copy.
 */
package app.io;

import java.util.EventListener;
import org.apache.commons.net.util.ListenerList;

public class ProgressBroadcaster implements ProgressListener
{
	private final ListenerList listeners = new ListenerList();

	@Override
	public void onProgress(long totalBytes, int incrementalBytes, long totalLength)
	{
		for (EventListener l : listeners)
		{
			((ProgressListener) l).onProgress(totalBytes, incrementalBytes, totalLength);
		}
	}

	public void addListener(ProgressListener listener)
	{
		listeners.addListener(listener);
	}
}
