/*
 * TCP client built on a non-blocking SocketChannel. open and openWithTimeout start a connect, then
 * poll finishConnect every 200 ms until it succeeds, fails, stop is called or time runs out. On
 * success they start a reader thread running readLoop, which drains readable bytes, decodes them
 * into packets and passes each batch to the listener. The volatile stopped flag is shared by both
 * threads. disconnect sets it, joins the reader and then closes the selector and channel.
 */
package app.error;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.LinkedList;

public class TcpTransport
	extends Transport
{
	private Selector selector;
	private SocketChannel channel;
	private int soTimeout = 500;
	/**
	 * Set once the connect finishes; send refuses until then, and it is cleared when the peer
	 * closes the stream.
	 */
	private boolean connected = false;
	/**
	 * Read by the reader thread; written by stop, disconnect, a failed finishConnect and end of
	 * stream.
	 */
	private volatile boolean stopped = false;
	private Thread readerThread = null;
	/**
	 * One decoder per transport, so a frame split across reads keeps its parser state.
	 */
	private Decoder decoder = new Decoder();

	public TcpTransport()
	{
	}
	
	/**
	 * On any failure, disconnect releases whatever part of the channel or selector was already
	 * created.
	 */
	private boolean openChannel()
	{
		boolean success = false;
		try
		{
			InetSocketAddress addr = new InetSocketAddress(address, port);
			channel = SocketChannel.open();
			if(channel != null)
			{
				channel.socket().setTcpNoDelay(true);
				channel.socket().setKeepAlive(true);
				channel.socket().setSoTimeout(soTimeout);
				channel.configureBlocking(false);
			
				// In non-blocking mode connect usually returns before the handshake ends;
				// finishConnect in the open methods completes it.
				channel.connect(addr);
				
				registerSelector();
				success = true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		if( ! success)
		{
			disconnect();
		}
		return success;
	}
	
	private synchronized boolean registerSelector()
	{
		Selector sel = null;
		boolean success = false;
		try
		{
			sel = Selector.open();
			// Stored before register so that disconnect can close it even if registration throws.
			this.selector = sel;
			if(sel != null)
			{
				channel.register(sel, SelectionKey.OP_READ);
				success = true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return success;
	}
	
	@Override
	public void stop()
	{
		stopped = true;
	}
	
	@Override
	public boolean send(Packet message)
	{
		if(! connected)
		{
			return false;
		}
		
		boolean success = false;
		
		if(stopped)
		{
			return false;
		}
		
		try
		{
			ByteBuffer buffer = ByteBuffer.wrap(message.encode());
			// A non-blocking write can take part of the buffer or none of it, so the loop repeats
			// until every frame byte is out; success means at least one write moved bytes. An
			// empty packet encodes to null, so wrap throws, the catch prints it and false is
			// returned.
			while(buffer.hasRemaining())
			{
				int numChars = channel.write(buffer);
				if(numChars > 0)
				{
					success = true;
				}
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
			
		return success;
	}
	
	@Override
	public boolean open()
	{
		boolean success = false;
		boolean result = false;
		// Releases any channel and selector left from an earlier open.
		disconnect();
		// disconnect leaves stopped true, and the connect wait loops only while stopped is false,
		// so it must be reset here.
		connected = false;
		stopped = false;
		readerThread = null;
		success = openChannel();

		if(success)
		{
			// Polls every 200 ms for up to 10000 ms, which is about 50 attempts when the host
			// neither answers nor refuses.
			long startTime = System.currentTimeMillis();
			while(! stopped)
			{
				success = finishConnect();
				if(success)
				{
					result = isConnected();
					if(result)
					{
						connected = true;
					}
					break;
				}
				else
				{
					long nowTime = System.currentTimeMillis();
					if((nowTime - startTime) >= 10000)
					{
						break;
					}
					else
					{
						try
						{
							Thread.sleep(200);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			
			// The reader starts only if the connect completed and no stop arrived during the wait.
			if(result && ! stopped && connected)
			{
				ReadTask task = new ReadTask();
				readerThread = new Thread(task);
				readerThread.start();
			}
		}
		
		return result;
	}
	
	private class ReadTask
		implements Runnable
	{
		@Override
		public void run()
		{
			readLoop();
		}
	}
	
	/**
	 * stopped is set first so readLoop exits, and the reader is joined before the selector and
	 * channel close, so it never selects on closed objects.
	 */
	@Override
	public void disconnect()
	{
		stopped = true;
		try
		{
			if(readerThread != null)
			{
				readerThread.join();
				readerThread = null;
			}
			
		}catch(Exception ie){}
		
		try
		{
			if(selector != null)
			{
				selector.close();
				selector = null;
			}
			
			if(channel != null)
			{
				channel.close();
				channel = null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		readerThread = null;
		selector = null;
		channel = null;
	}
	
	/**
	 * Same sequence as open, but with the caller's limit: 1000 ms allows about 5 polls, and a
	 * limit of 0 or less gives up after the first unfinished poll.
	 */
	@Override
	public boolean openWithTimeout(int timeout_ms)
	{
		boolean success = false;
		boolean result = false;
		disconnect();
		connected = false;
		stopped = false;
		readerThread = null;
		success = openChannel();

		if(success)
		{
			long startTime = System.currentTimeMillis();
			while(! stopped)
			{
				success = finishConnect();
				if(success)
				{
					result = isConnected();
					if(result)
					{
						connected = true;
					}
					break;
				}
				else
				{
					long nowTime = System.currentTimeMillis();
					if((nowTime - startTime) >= timeout_ms)
					{
						break;
					}
					else
					{
						try
						{
							Thread.sleep(200);
						}
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
			
			if(result && ! stopped && connected)
			{
				ReadTask task = new ReadTask();
				readerThread = new Thread(task);
				readerThread.start();
			}
		}
		
		return result;
	}
	
	public boolean isConnected()
	{
		return channel.isConnected();
	}

	public boolean finishConnect()
	{
		boolean success = false;
		try
		{
			// A refused connect throws here and sets stopped, so open ends its wait early.
			success = channel.finishConnect();
		}
		catch(Exception e)
		{
			stopped = true;
		}
		
		return success;
	}

	public void readLoop()
	{
		int signal;
		int nbytes = 0;
		int total = 0;
		Iterator keys;
		SocketChannel chan = null;
		LinkedList msgs;
		ByteBuffer dst;
		SelectionKey key;
		ByteArrayOutputStream out;
		
		// With no selector, for example after a failed registration, the reader ends at once.
		if(selector == null)
		{
			return;
		}
		
		while( ! stopped)
		{
			// Normally connected is already true when the thread starts; otherwise this polls
			// every 100 ms until the channel reports connected.
			if( ! connected)
			{
				if( ! isConnected())
				{
					try
					{
						Thread.sleep(100);
					}
					catch(Exception e)
					{
						e.printStackTrace();
					}
					continue;
				}
				else
				{
					connected = true;
				}
			}
			
			try
			{
				while( ! stopped)
				{
					// selectNow never blocks, so with no ready keys the loop comes straight back.
					signal = selector.selectNow();
					if(signal == 0)
						continue;
					

					keys = selector.selectedKeys().iterator();
					while(keys.hasNext())
					{
						key = (SelectionKey)keys.next();
						if(key.isReadable())
						{
							chan = (SocketChannel)key.channel();
                            dst = ByteBuffer.allocate(1280);

							nbytes = 0;
							total = 0;
							out = new ByteArrayOutputStream();
							
							// Reads until the channel returns 0 (drained for now) or -1 (peer
							// closed), and collects each chunk in out.
							while((nbytes = chan.read(dst)) > 0)
							{
								dst.flip();
								byte[] arr = new byte[nbytes];
								total += nbytes;
								
								dst.get(arr);
								out.write(arr);
								dst.clear();
							}
							// Data already read is still decoded and delivered below; stopped then
							// ends both loops.
							if(nbytes < 0)
							{
								connected = false;
								stopped = true;
							}

							if(total > 0)
							{
                                byte[] frame = out.toByteArray();

								
								msgs = null;
								
								if(decoder != null)
								{
                                    msgs = decoder.decode(frame, out.size());
                                }
								if(msgs != null && listener != null)
								{
									// The listener runs on this reader thread, so its exceptions
									// land in the catch below and the outer loop starts another
									// pass unless stopped.
									listener.onData(msgs);
								}
							}

							 key.interestOps(SelectionKey.OP_READ);
						}
						 
						// Selected keys are not cleared by the selector, so without this removal
						// the same key would be handled again.
						selector.selectedKeys().remove(key);
						
					}
	
				}
            }
			catch(Exception e)
			{
				// an abort raised by the listener ends this pass quietly
				if(!(e instanceof AbortException))
				{
					e.printStackTrace();
				}
			}
		}
	}
}
