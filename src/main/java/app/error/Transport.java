package app.error;

/**
 * Base class for transports. It holds the target address, port and listener that subclasses use.
 * open, disconnect and stop are abstract, while send and openWithTimeout return false unless
 * overridden.
 */
public abstract class Transport
{
	public Transport()
	{
	}
	
	protected String address = "";
	protected int port = 0;

	protected MessageListener listener = null;
	public abstract boolean open();
	
	
	public abstract void disconnect();
	public abstract void stop();
	
	public boolean send(Packet msg)
	{
		return false;
	}
	
	public void setListener(MessageListener l)
	{
		listener = l;
	}
	
	public void setAddress(String strip, int nport)
	{
		address = strip;
		port = nport;
	}
	
	public boolean openWithTimeout(int timeout_ms){return false;}
}
