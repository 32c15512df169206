package app.error;

/**
 * Receives every DeviceState a ConnectionManager job reports, on the job's thread.
 */
public interface StateListener
{
	public void onStateChanged(DeviceState state);
}
