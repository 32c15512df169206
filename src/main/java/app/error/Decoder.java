/*
 * Feeds received bytes through one long-lived FrameParser and returns the packets completed during
 * this call.
 */
package app.error;

import java.util.LinkedList;

public class Decoder
{
	FrameParser parser = new FrameParser();
	String label = null;
	int offset = 0;

	public Decoder()
	{
	}


	public LinkedList decode(byte[] array, int length)
	{
		LinkedList list = new LinkedList();
		
		for(int i = 0;i < length;i++)
		{
			// Masking keeps bytes such as 0xFF at 255 rather than -1. Parser state carries across
			// calls, so a frame split over two reads still completes.
			Packet msg = parser.feed(array[i] & 0xff);
			if(msg != null)
			{
				list.add(msg);
			}
		}
		
		return list;
	}
}
