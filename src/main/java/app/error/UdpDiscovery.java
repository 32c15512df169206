/*
 * Discovers devices over UDP. open binds the local socket with a 500 ms receive timeout and starts
 * ReceiveThread, which runs receiveLoop until running is cleared. Each reply is split on commas,
 * and its first three fields fill a Device keyed by the sender's address text. getDevices copies
 * the table under its lock, and disconnect clears the flag, joins the thread and closes the
 * socket.
 */
package app.error;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Finds devices by UDP: sendDiscovery broadcasts to port 48899 (or sends to target when one is
 * set), replies arrive on local port 18899 and are kept per sender address.
 */
public class UdpDiscovery
	extends Transport
{
	/**
	 * Fields stay null until a reply from that sender has at least three comma-separated fields.
	 */
	public class Device
	{
		public String address;
		public String mac;
		public String name;
	}

	/**
	 * Keys are InetAddress.toString() of the sender, so repeated replies from one host update the
	 * same Device.
	 */
	Hashtable devices = new Hashtable();
	private ReceiveThread receiveThread = null;
	private DatagramSocket socket = null;
	private InetAddress group = null;
	private volatile boolean running = false;
	private DatagramPacket packet;
	/** Where the search goes instead of the broadcast address (the display's fixed card IP), or null. */
	String target = null;

    byte[] buffer = new byte[2048];

	public UdpDiscovery()
	{
        packet = new DatagramPacket(buffer, buffer.length);
	}

    private void sendBroadcast(byte[] data, int length)
    {
        try
        {
            if(socket != null && !socket.isClosed())
            {
                DatagramPacket pack = new DatagramPacket(data, length);

                // A null target falls back to the limited broadcast address, which needs the
                // broadcast option set in open.
                pack.setAddress(InetAddress.getByName(target != null ? target : "255.255.255.255"));
                pack.setPort(48899);

                socket.send(pack);
            }
        }catch(IOException e){}
    }
	
	@Override
	public void stop()
	{
		running = false;
	}
	
	@Override
	public boolean open()
	{
		boolean success = false;
		socket = null;

        // Cleared so the results reflect only replies received since this open.
        devices.clear();
		
		try
		{
			socket = new DatagramSocket(18899);
			socket.setBroadcast(true);
            // The timeout lets receiveLoop wake up regularly and notice that running was cleared.
            socket.setSoTimeout(500);
			
			group = InetAddress.getByName("224.0.0.1");
	
			running = true;
			
			receiveThread = new ReceiveThread();
			receiveThread.start();
			
			success = true;
		}
		catch(Exception e)
		{
			// On failure the receive thread is never started, because it is created only after
			// every socket setup step succeeds.
			if(socket != null && !socket.isClosed())
			{
				socket.close();
			}
		}
		
		return success;
	}
	
	@Override
	public void disconnect()
	{
		running = false;
		
		try
		{
			if(receiveThread != null)
			{
				// May wait up to one receive timeout (about 500 ms) for the loop to see running is
				// false.
				receiveThread.join();
			}
			receiveThread = null;
		}catch(Exception e)
		{
		}

		try
		{
			if(socket != null)
			{
				socket.disconnect();
				socket.close();
				socket = null;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		receiveThread = null;
		socket = null;
	}
	
	/**
	 * Returns null rather than an empty array when nothing has replied. The order follows
	 * Hashtable iteration, and the Device objects are shared, so their fields can still change
	 * afterwards.
	 */
	public Device[] getDevices()
	{
		Device[] result = null;
		int index = 0;

		if(devices.size() > 0)
		{
			synchronized (devices)
			{
				result = new Device[devices.size()];
				Iterator iterator = devices.entrySet().iterator();

				while (iterator.hasNext())
					result[index++] = (Device) ((Map.Entry) iterator.next()).getValue();
			}
		}
		
		return result;
	}
	
	class ReceiveThread
		extends Thread
	{
		@Override
		public void run()
		{
			receiveLoop();
		}
	}
    
	public void receiveLoop()
	{
        try
        {
			Device tag = null;
			String ip;
			String[] arr;
            while(running)
            {
                try
                {
                    // A timeout only rechecks running; any other exception, such as a closed
                    // socket, ends the loop through the outer catch.
                    socket.receive(packet);
                }
                catch(SocketTimeoutException e)
                {
                    continue;
                }

				if(packet.getLength() > 0)
				{
					ip = packet.getAddress().toString();
					tag = null;
									
					if(devices.containsKey(ip))
					{
						tag = (Device)devices.get(ip);
					}
					else
					{
						tag = new Device();
						synchronized (devices)
						{
							devices.put(ip, tag);
						}
					}
					
					if(tag != null)
					{
                        // Decoded with the platform default charset. Fewer than three fields
                        // leaves the Device listed with null fields, and extra fields are ignored.
                        arr = new String(packet.getData(), 0, packet.getLength()).split(",");
                        if(arr.length >= 3)
						{

                            tag.address = arr[0];
                            tag.mac = arr[1];
                            tag.name = arr[2];
                        }
					}
				}
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
	}

	public boolean sendDiscovery()
	{
        byte[] bytes = "HF-A11ASSISTHREAD".getBytes();

        sendBroadcast(bytes, bytes.length);

        // Always true, because sendBroadcast swallows send errors and skips a closed socket.
        return true;
	}
}
