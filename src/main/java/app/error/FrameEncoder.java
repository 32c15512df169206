/*
 * Frames a packet's bytes as two marker bytes (70, 75), a 16-bit length with the low byte first,
 * the data, and then 75 and 70. FrameParser reads this layout.
 */
package app.error;

public abstract class FrameEncoder
{
	public static byte[] encode(Packet packet)
	{
		byte[] out = null;
		int length = packet.getLength();
		byte[] data = packet.getData();
		// An empty packet yields null rather than a frame.
		if(length > 0)
		{
			// Six bytes of overhead: length 3 gives a 9-byte frame with the data at indices 4 to
			// 6.
			out = new byte[length + 6];

			out[0] = 70;
			out[1] = 75;
			out[2] = (byte)((length) & 0xff);
			out[3] = (byte)((length >> 8) & 0xff);

			int i;
			for(i = 0;i < length;i++)              
			{
				out[i + 4] = data[i];
			}

			out[4 + length] = 75;
			out[5 + length] = 70;
		}

		return out;
	}
}
