package app.io;

import java.util.EventListener;

/**
 * Listener of progress.
 */
public interface ProgressListener
	extends EventListener
{
	/**
	 * Triggered on progress.
	 * 
	 * @param bytesCompleted Cumulative bytes completed
	 * @param bytesChanged Bytes changed
	 * @param totalLength Total length of the input stream/copy
	 */
	void onProgress(long bytesCompleted, int bytesChanged, long totalLength);
}
