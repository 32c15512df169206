/*
 * Callback that a transport calls with the list of packets decoded from one read.
 */
package app.error;

import java.util.LinkedList;

public interface MessageListener
{
	public void onData(LinkedList array);
}
