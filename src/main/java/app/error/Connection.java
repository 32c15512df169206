/*
 * Connects a Transport to callers that wait for parsed replies. The constructor registers itself
 * as the transport's listener, so onData runs on the transport's reader thread: each Packet
 * becomes a Reply through PacketFactory, is queued, and any caller blocked in takeMessage is
 * woken. A closed flag, set by stop and cleared by open or openWithTimeout, makes most calls throw
 * AbortException, so open must come before use after a stop.
 */
package app.error;

import app.codec.Message2;
import app.codec.PacketFactory;
import app.codec.Reply;
import java.util.Iterator;
import java.util.LinkedList;

public class Connection
	implements MessageListener
{
	private Transport transport;

	private String address = "";
	private int port = 0;
	/**
	 * Holds parsed Reply objects in arrival order; writers and takers synchronize on the list
	 * itself.
	 */
	private LinkedList queue = new LinkedList();
	private boolean closed = false;
	
	
	/**
	 * Used only for wake-ups: onData notifies it after each queued reply and takeMessage waits on
	 * it.
	 */
	Object lock = new Object();
	public Connection(Transport t)
	{
		transport = t;
		if(t != null)
		{
			t.setListener(this);
		}
	}
	
	/**
	 * The closed check after each message lets a stop during a long batch drop the remaining
	 * packets; the AbortException then unwinds into the transport's read loop.
	 */
	@Override
	public void onData(LinkedList messages)
	{
		Reply msg;
		
		if(closed)
		{
			throw sneakyThrow(new AbortException());
		}
		
		Iterator it = messages.iterator();
		while(it.hasNext())
		{
			msg = PacketFactory.parsePacket((Packet)it.next());
			if(msg != null)
			{
				synchronized(queue)
				{
					queue.addLast(msg);
				}
				
				synchronized(lock)
				{
					lock.notifyAll();
				}
			}
			
			if(closed)
			{
				throw sneakyThrow(new AbortException());
			}
		}
	}
	
	/**
	 * closed is set before the transport stops, so a takeMessage loop ends and any later call
	 * throws.
	 */
	public void stop()
	{
		closed = true;
		transport.stop();
	}
	
	public void clearQueue()
	{
		if(closed)
		{
			throw sneakyThrow(new AbortException());
		}
		
		synchronized(queue)
		{
			queue.clear();
		}
	}
	
	public Transport getTransport()
	{
		return transport;
	}

	public boolean hasMessages()
	{
		return queue.size() > 0;
	}

	/**
	 * Returns the oldest reply, or null after roughly timeout ms of 10 ms waits. Each wait counts
	 * as 10 ms even when a notify ends it early. With timeout 25 it waits three times (sleep 10,
	 * 20, 30) and then returns null. An interrupted wait falls through to flag = 0 and also
	 * returns null.
	 */
	public Reply takeMessage(int timeout)
	{
		if(closed)
		{
			throw sneakyThrow(new AbortException());
		}
		
		Reply msg = null;
		int sleep = 0;
		int flag = 1;
		while(! closed)
		{
			do
			{
				if(queue.size() > 0)
				{
					synchronized(queue)
					{
						msg = (Reply)queue.pollFirst();
					}
				} 
				else if(sleep < timeout)
				{
					try
					{
						synchronized(lock)
						{
							lock.wait(10);
							sleep += 10;
							// Leaves the do-while before flag is cleared, so the outer loop checks
							// the queue again.
							break;
						}
					} 
					catch(Exception e)
					{
					}					
				}
				
				flag = 0;
			}while(false);
			
			
			if(flag == 0)
			{
				return msg;
			}
		}

		
		throw sneakyThrow(new AbortException());
	}
	
	public boolean send(Message2 msg)
	{
		if(closed)
		{
			throw sneakyThrow(new AbortException());
		}
		
		boolean success = false;
		
		if(transport != null && msg != null)
		{
			
			Packet packet = msg.toPacket();
			success = transport.send(packet);
		}
		return success;
	}

	
	public void setAddress(String strip, int nport)
	{
		address = strip;
		port = nport;
		
		if(transport != null)
		{
			transport.setAddress(address, port);

		}
	}
	
	public boolean open()
	{
		closed = false;
		boolean success = false;
		if(transport != null)
		{
			success = transport.open();
		}
		return success;
	}	
	
	public void disconnect()
	{
		if(transport != null)
		{
			transport.disconnect();
		}
	}
	
	public boolean openWithTimeout(int timeout_ms)
	{
		boolean success = false;
		closed = false;
		if(transport != null)
		{
			success = transport.openWithTimeout(timeout_ms);
		}
		// Checked after the connect wait so that a stop arriving meanwhile becomes an abort rather
		// than a result.
		if(closed)
		{
			throw sneakyThrow(new AbortException());
		}
		return success;
	}

	// Throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The unchecked cast lets any throwable escape undeclared; the RuntimeException return
		// type is never produced and only lets callers write throw sneakyThrow(...).
		throw (T) thrown;
	}
}
