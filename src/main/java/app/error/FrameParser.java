/*
 * Rebuilds packets one byte at a time from FrameEncoder's layout. States 0 and 1 look for the
 * markers 70 and 75, states 2 and 3 read the length low byte then high byte, and state 4 appends
 * that many bytes to a new Packet. States 5 and 6 require 75 and then 70 before the packet is
 * returned. Any mismatch drops back to state 0 and discards the partial packet.
 */
package app.error;

import java.util.LinkedList;

public class FrameParser
{
	int state;
	LinkedList history;
	Packet current;
	int position;
	int expected;
	int count;

	public FrameParser()
	{
		state = 0;
		history = new LinkedList();
		current = null;
		position = 0;
		expected = 0;
		count = 0;
	}

	public Packet feed(int data)
	{
		switch(state)
		{
		case 0:
			if (data == 70) 
			{
				state = 1;
			}
			else if(data == 77)
			{
				state = 0;
			}
			
			/*****************************************************************
				Reset all parser states
			******************************************************************/
			position = 0;
			expected = 0;
			count = 0;
		break;
		case 1:
			if (data == 75) 
			{
				state = 2;
			}
			else if (data == 70) 
			{
				// A repeated 70 keeps waiting for 75, so stray 70 bytes before a frame do not lose
				// the next frame.
				state = 1;
			} 
			else if (data == 77) 
			{
				state = 0;
			} 
			else 
			{
				state = 0;
			}
		break;
		case 2:
			state = 3;
			expected = data;
		break;
		case 3:
			state = 4;
			// Example: bytes 0x10 then 0x01 give expected 0x0110 = 272 data bytes.
			expected |= (data << 8);

			current = new Packet();
			count = 0;
		 break;
		case 4: 
			count++;
			current.appendByte((byte)data);

			if(count >= expected) 
			{
				state = 5;
			}
		break;
		case 5:
			if (data == 75)
			{ 
				state = 6;
			} 
			else 
			{
				state = 0;
			}
		break;
		case 6:
			state = 0;
			// A final byte other than 70 discards the finished packet.
			if (data == 70) 
			{
				return current;
			}
		break;
		}


		return null;
	}
}
