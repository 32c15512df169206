/*
 * Fixed 2048-byte buffer that fills from the front. Each append writes after the current length,
 * and encode frames the filled part through FrameEncoder.
 */
package app.error;

public class Packet
{
	private byte[] data = new byte[2048];
	private int length = 0;

	public Packet()
	{
		length = 0;
	}

	/**
	 * Once 2048 bytes are held, the byte is dropped and false is returned.
	 */
	public boolean appendByte(byte b)
	{
		if(length < 2048)
		{
			data[length] = b;
			length++;
		}
		else
		{
			return false;
		}
		return true;
	}
	
	public boolean appendAll(byte[] arr)
	{
		if((length + arr.length) < 2048)
		{
			for(int i = 0;i < arr.length;i++)
			{
				data[length] = arr[i];
				length++;
			}
		}
		else
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Copies the first maxlen entries of array, so array must hold at least maxlen bytes.
	 */
	public boolean appendPrefix(byte[] array, int maxlen)
	{
		if((length + maxlen) < 2048)
		{
			for(int i = 0;i < maxlen;i++)
			{
				data[length] = array[i];
				length++;
			}
		}
		else
		{
			return false;
		}
		return true;
	}
	
	public byte[] getData()
	{
		// Returns the internal array itself: only the first getLength bytes are meaningful, and
		// writes to it change this packet.
		return this.data;
	}
	
	public int getLength()
	{
		return this.length;
	}
	
	public byte[] encode()
	{
		return FrameEncoder.encode(this);
	}
	
	public Packet(byte[] array)
	{
		length = 0;
		// An array of 2048 or more bytes leaves the packet empty rather than truncated.
		if(array.length < 2048)
		{
			length = array.length;
			for(int i = 0;i < length;i++)
			{
				data[i] = array[i];
			}
		}
	}
}
