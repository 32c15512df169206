/**
 * Stand-in for the LED controller card (not the card's firmware): a TCP server on 127.0.0.1 that
 * reads FK frames ('F' 'K' len16LE payload 'K' 'F') and answers each request the app's
 * ConnectionManager sends with the reply its parser expects. It keeps what it is sent (display
 * parameters, IC record, smart-scan detail, WiFi record, address/server settings, the last body
 * of every other command, uploaded program and firmware files) so that reads return it. With a
 * UDP port it also answers the HF-A11 search ("HF-A11ASSISTHREAD") with "ip,mac,name".
 *
 * Start: java -cp target/classes standin.CardStandIn [tcpPort=5858] [cardType=66] [udpPort=0]
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class CardStandIn
{
	public final int cardType;
	public final byte[] mac = {0x02, 0x46, 0x4B, 0x00, 0x00, 0x01};

	byte[] params;
	byte[] frame = new byte[76];
	byte[] detail = new byte[1112];
	byte[] record = new byte[212];
	byte[] net = new byte[20];
	byte[] info = new byte[120];
	byte[] program = new byte[0];
	byte[] firmware = new byte[0];
	final Map<Integer, byte[]> received = new HashMap<>();
	final Map<Integer, ByteArrayOutputStream> uploads = new HashMap<>();

	private ServerSocket server;
	/** Set by main: print each request received (code, selector, length, first bytes). */
	static boolean log;
	private DatagramSocket udp;

	public CardStandIn(int cardType)
	{
		this.cardType = cardType;
		params = new byte[60];
		params[0] = (byte)cardType;
		params[1] = (byte)(cardType >> 8);
	}

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 5858;
		int type = args.length > 1 ? Integer.parseInt(args[1]) : 66;
		int udpPort = args.length > 2 ? Integer.parseInt(args[2]) : 0;
		CardStandIn card = new CardStandIn(type);
		log = true;
		card.start(port);
		if(udpPort > 0)
		{
			card.startDiscovery(udpPort);
		}
		System.out.println("card stand-in (type " + type + ") on 127.0.0.1:" + card.getPort()
				+ (udpPort > 0 ? ", search on udp " + udpPort : ""));
		Thread.currentThread().join();
	}

	/** Listens on 127.0.0.1:port (0 picks a free port). */
	public void start(int port) throws IOException
	{
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		Thread t = new Thread(this::acceptLoop, "card-stand-in");
		t.setDaemon(true);
		t.start();
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public void stop()
	{
		try
		{
			server.close();
			if(udp != null)
			{
				udp.close();
			}
		}
		catch(IOException e)
		{
		}
	}

	public synchronized byte[] received(int code)
	{
		return received.get(code);
	}

	public synchronized byte[] program()
	{
		return program;
	}

	public synchronized byte[] firmware()
	{
		return firmware;
	}

	/** Puts a program file on the card, as if uploaded earlier. */
	public synchronized void setProgram(byte[] data)
	{
		program = data;
	}

	private void acceptLoop()
	{
		while(! server.isClosed())
		{
			try
			{
				Socket s = server.accept();
				Thread t = new Thread(() -> serve(s), "card-stand-in-client");
				t.setDaemon(true);
				t.start();
			}
			catch(IOException e)
			{
				return;
			}
		}
	}

	private void serve(Socket s)
	{
		try(Socket socket = s)
		{
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			while(true)
			{
				byte[] request = readFrame(in);
				if(request == null)
				{
					return;
				}
				if(log)
				{
					StringBuilder hex = new StringBuilder();
					for(int i = 0; i < Math.min(request.length, 32); i++)
					{
						hex.append(String.format("%02x ", request[i]));
					}
					System.out.println("received code " + (request.length > 1 ? request[1] & 0xff : -1) + ", "
							+ request.length + " bytes: " + hex);
				}
				byte[] reply = answer(request);
				if(reply != null)
				{
					out.write(frame(reply));
					out.flush();
				}
			}
		}
		catch(IOException e)
		{
		}
	}

	static byte[] readFrame(InputStream in) throws IOException
	{
		int prev = -1;
		while(true)
		{
			int b = in.read();
			if(b < 0)
			{
				return null;
			}
			if(prev == 'F' && b == 'K')
			{
				break;
			}
			prev = b;
		}
		DataInputStream data = new DataInputStream(in);
		int len = data.readUnsignedByte() | (data.readUnsignedByte() << 8);
		byte[] payload = new byte[len];
		data.readFully(payload);
		if(data.readUnsignedByte() != 'K' || data.readUnsignedByte() != 'F')
		{
			return new byte[2];
		}
		return payload;
	}

	static byte[] frame(byte[] payload)
	{
		byte[] out = new byte[payload.length + 6];
		out[0] = 'F';
		out[1] = 'K';
		out[2] = (byte)payload.length;
		out[3] = (byte)(payload.length >> 8);
		System.arraycopy(payload, 0, out, 4, payload.length);
		out[out.length - 2] = 'K';
		out[out.length - 1] = 'F';
		return out;
	}

	static int intLE(byte[] b, int off)
	{
		return (b[off] & 0xff) | (b[off + 1] & 0xff) << 8 | (b[off + 2] & 0xff) << 16 | (b[off + 3] & 0xff) << 24;
	}

	static void putLE(ByteArrayOutputStream out, long value, int bytes)
	{
		for(int i = 0; i < bytes; i++)
		{
			out.write((int)(value >> (8 * i)));
		}
	}

	static byte[] body(byte[] p, int from, int to)
	{
		return Arrays.copyOfRange(p, Math.min(from, p.length), Math.min(to, p.length));
	}

	/** Reply header [1, type, a, b] followed by the parts. */
	static byte[] reply(int type, int a, int b, byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1);
		out.write(type);
		out.write(a);
		out.write(b);
		for(byte[] part : parts)
		{
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	synchronized byte[] answer(byte[] p)
	{
		if(p.length < 2)
		{
			return null;
		}
		int code = p[1] & 0xff;
		int selector = p.length > 2 ? p[2] & 0xff : 0;
		switch(code)
		{
		case 8:
			return status();
		case 9:
			return selector == 2 ? reply(9, 0, 0, header(), table()) : reply(9, 0, 0, header(), info, record);
		case 31:
			return reply(31, 0, 0, params);
		case 86:
			return reply(86, 0, 1, frame);
		case 97:
			return reply(97, 0, 0, detail);
		case 15:
		case 25:
			received.put(code, body(p, 4, p.length));
			params = body(p, 4, 64);
			if(selector == 1)
			{
				frame = body(p, 64, 140);
			}
			return reply(code, 0, 0);
		case 96:
			received.put(code, body(p, 4, p.length));
			if(p.length == 4 + 1112)
			{
				detail = body(p, 4, p.length);
			}
			return reply(96, 0, 0);
		case 28:
			received.put(code, body(p, 4, p.length));
			net = body(p, 4, 24);
			info = body(p, 24, 144);
			return reply(29, 0, 0);
		case 73:
			received.put(code, body(p, 4, p.length));
			record = body(p, 4, 216);
			return reply(74, 0, 0);
		case 83:
			return block(p);
		case 84:
			return readBlock(p);
		case 27:
			program = take(0);
			return reply(27, 0, 0);
		case 64:
			firmware = take(1);
			return reply(65, 0, 0);
		case 16:
			return reply(14, 0, 0);
		case 10:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 32:
		case 77:
		case 80:
		case 82:
			received.put(code, body(p, 2, p.length));
			return reply(code, 0, 0);
		default:
			return null;
		}
	}

	private byte[] take(int channel)
	{
		ByteArrayOutputStream b = uploads.remove(channel);
		return b == null ? new byte[0] : b.toByteArray();
	}

	private byte[] block(byte[] p)
	{
		int channel = p[2] & 0xff;
		int offset = intLE(p, 4);
		int len = intLE(p, 16);
		ByteArrayOutputStream b = uploads.get(channel);
		if(offset == 0 || b == null)
		{
			b = new ByteArrayOutputStream();
			uploads.put(channel, b);
		}
		if(offset != b.size())
		{
			return reply(83, 1, 0, body(p, 4, 20));
		}
		b.write(p, 20, len);
		return reply(83, 0, 0, body(p, 4, 20));
	}

	private byte[] readBlock(byte[] p)
	{
		int offset = intLE(p, 4);
		int chunk = Math.min(intLE(p, 8), 2000);
		int n = Math.max(0, Math.min(chunk, program.length - offset));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		putLE(out, offset, 4);
		putLE(out, program.length, 4);
		putLE(out, 0, 4);
		putLE(out, n, 4);
		out.write(program, Math.min(offset, program.length), n);
		return reply(84, 0, 0, out.toByteArray());
	}

	private byte[] status()
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		putLE(out, 0x4B46, 2);
		putLE(out, cardType, 2);
		putLE(out, 1, 4);
		putLE(out, 0x0205, 4);
		putLE(out, 1, 4);
		out.write(2);
		out.write(5);
		putLE(out, 1, 2);
		putLE(out, 2048, 4);
		out.write(1);
		out.write(0);
		out.write(0);
		out.write(0);
		out.write(new byte[20], 0, 20);
		out.write(Arrays.copyOf("20261215".getBytes(), 12), 0, 12);
		out.write(Arrays.copyOf(mac, 8), 0, 8);
		out.write(new byte[20], 0, 20);
		return reply(8, 0, 0, out.toByteArray());
	}

	private byte[] header()
	{
		byte[] h = new byte[44];
		h[0] = (byte)cardType;
		return h;
	}

	/** Address table: card IP, mask and gateway in block 3, port and mode after block 4. */
	private byte[] table()
	{
		byte[] t = new byte[232];
		System.arraycopy(net, 4, t, 40, 12);
		t[64] = net[16];
		t[65] = net[17];
		t[66] = net[2];
		return t;
	}

	/** Answers the HF-A11 search on udpPort (all local addresses). */
	public void startDiscovery(int udpPort) throws IOException
	{
		udp = new DatagramSocket(udpPort);
		Thread t = new Thread(() -> {
			byte[] buf = new byte[256];
			StringBuilder hex = new StringBuilder();
			for(byte b : mac)
			{
				hex.append(String.format("%02X", b & 0xff));
			}
			while(! udp.isClosed())
			{
				try
				{
					DatagramPacket in = new DatagramPacket(buf, buf.length);
					udp.receive(in);
					if(new String(in.getData(), 0, in.getLength()).equals("HF-A11ASSISTHREAD"))
					{
						byte[] answer = ("127.0.0.1," + hex + ",FK-StandIn").getBytes();
						udp.send(new DatagramPacket(answer, answer.length, in.getAddress(), in.getPort()));
					}
				}
				catch(IOException e)
				{
					return;
				}
			}
		}, "card-stand-in-search");
		t.setDaemon(true);
		t.start();
	}
}
