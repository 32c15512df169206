/*
 * Plain mutable record of five integers and an untyped payload, which start at zero or null. Its
 * shown code holds no logic: each setter overwrites one field and each getter returns one.
 */
package app.error;

public class DeviceState
{
	private int status = 0;
	private int size = 0;
	private int count = 0;
	private int port = 0;
	private int code = 0;
	private Object payload = null;

	public DeviceState()
	{
	}

	public int getCode()
	{
		return code;
	}

	public Object getPayload()
	{
		return payload;
	}

	public int getPort()
	{
		return port;
	}

	public int getSize()
	{
		return size;
	}
	
	public int getCount()
	{
		return count;
	}

	public void setCode(int code)
	{
		this.code = code;
	}

	public void setPayload(Object payload)
	{
		this.payload = payload;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void setStatus(int status)
	{
		this.status = status;
	}

	public void setCount(int count)
	{
		this.count = count;
	}

	
}
