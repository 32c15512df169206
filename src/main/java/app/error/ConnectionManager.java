package app.error;

import android.content.Context;

import app.codec.ByteUtil;
import app.codec.DataBlockPacket;
import app.codec.DetailParser;
import app.codec.MatrixMessage;
import app.codec.Message2;
import app.codec.NibbleMessage;
import app.codec.PairMessage;
import app.codec.ParameterMessage;
import app.codec.ParameterPacket;
import app.codec.ProfileParser;
import app.codec.ProfileParser2;
import app.codec.RecordMessage;
import app.codec.RecordParser;
import app.codec.Reply;
import app.codec.ResultMessage;
import app.codec.SingleValueMessage;
import app.codec.StatusPacket;
import app.codec.TableMessage;
import app.codec.TimestampMessage;
import app.util.protocol.ControlInfo;

import R.CardInfo;
import R.ControllerConfig;
import R.DetailConfig;
import R.DeviceConfig;
import R.DeviceInfo;
import R.Frame;
import R.Packet;
import R.Params;
import R.SaveData;
import R.Section;
import R.Settings;
import R.SlotTable;
import R.SmartStepConfig;
import R.TimeWindowList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

/**
 * Runs each device job on its own thread over a Connection/TcpTransport to the target set by
 * setTarget, and reports it as app.error.DeviceState events to the StateListener: code = job
 * (CommandType), size = phase (3 started, 5 progress with count in percent, 6 connecting, 7
 * failed, 8 done with the job's payload), port = reason or step.
 *
 * Reasons (port) on size 7: 3 no connection to the card, 23 the card does not answer, 9 a card of
 * another type (payload its card type), 11 a request got no reply, 4 the card refused a request,
 * 13 nothing to send or read, 37 no display, 22 the program file could not be made, 8 it is too
 * big, 38 the display holds items the card cannot show (payload the list), 32 no WiFi credentials
 * given. On size 3 port 21 means the program file is being made.
 *
 * Every request is group 0 and every reply is checked by its type byte: the status query [0,8]
 * opens each job; settings are read by [0,9,1] (info and WiFi record) and [0,9,2] (address
 * table), parameters by [0,31], the IC record by [0,86], smart-scan detail by [0,97]; a file goes
 * up in type 83 blocks and comes back in type 84 blocks.
 */
public class ConnectionManager
{
	public interface Callback
	{
		public Result checkState();

		public Result sendProgram() throws AbortException;

		public Result checkStatus();

		public class Result
		{
			public int code;
			public String path;
			public List items = new LinkedList();
		}
	}

	public interface ConnectionListener
	{
		public ConnectionResponse onConnectionRequest(String ssid);

		public class ConnectionResponse
		{
			public int state;
			public String ssid = "";
			public String password = "";
		}
	}

	/** A request with a selector byte and a body after [0, code, selector, 0]. */
	static class RawMessage
		extends Message2
	{
		int selector;
		byte[] body;

		RawMessage(int code, int selector, byte[] body)
		{
			super(0, code);
			this.selector = selector;
			this.body = body;
		}

		@Override
		public app.error.Packet toPacket()
		{
			app.error.Packet packet = new app.error.Packet();
			packet.appendByte(getGroup());
			packet.appendByte(getCode());
			packet.appendByte((byte)selector);
			packet.appendByte((byte)0);
			if(body != null)
			{
				packet.appendAll(body);
			}
			return packet;
		}
	}

	/** Ends a job with size 7 and the given port. */
	static class JobFailure
		extends Exception
	{
		int port;
		Object payload;

		JobFailure(int port, Object payload)
		{
			this.port = port;
			this.payload = payload;
		}
	}

	private abstract class Job
	{
		abstract Object run(int code) throws Exception;
	}

	public static final int BLOCK_SIZE = 1024;

	private Context context;
	private Callback callback;
	private StateListener stateListener;
	private ConnectionListener connectionListener;
	private boolean wifi = true;
	private boolean broadcast = false;
	private String host = "";
	private int port = 5858;
	private int[] cardTypes = null;
	private boolean autoRefresh = true;
	private int replyTimeout = 5000;

	private volatile Thread worker = null;
	private volatile Connection connection = null;
	private volatile boolean stopped = false;
	private DeviceInfo lastCard = null;

	public ConnectionManager()
	{
	}

	public void setContext(Context context)
	{
		this.context = context;
	}

	/** Registers the program callback and, when it is one, the state listener. */
	public void setCallback(Callback callback)
	{
		this.callback = callback;
		if(callback instanceof StateListener)
		{
			stateListener = (StateListener)callback;
		}
	}

	public void prepareCallback(Callback callback)
	{
		this.callback = callback;
	}

	public void setConnectionListener(ConnectionListener listener)
	{
		connectionListener = listener;
	}

	public void setWifiFlags(boolean wifi, boolean broadcast)
	{
		this.wifi = wifi;
		this.broadcast = broadcast;
	}

	public void setTarget(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	/** Known card types in ascending order; null accepts every card. */
	public void setCardTypes(int[] types)
	{
		cardTypes = types;
	}

	public void setAutoRefresh(boolean value)
	{
		autoRefresh = value;
	}

	/** True while a job runs or a session opened by sendToWifi is open. */
	public boolean isReady()
	{
		Thread t = worker;
		return (t != null && t.isAlive()) || connection != null;
	}

	/** Stops the running job (it ends without a further event) and closes the link. */
	public void stopSend()
	{
		stopped = true;
		Thread t = worker;
		if(t == null || ! t.isAlive())
		{
			// No job: a session opened by sendToWifi is closed here.
			closeSession();
			return;
		}
		Connection c = connection;
		if(c != null)
		{
			try
			{
				c.stop();
			}
			catch(Exception e)
			{
			}
		}
		if(t != Thread.currentThread())
		{
			t.interrupt();
		}
	}

	// ---------------------------------------------------------------- events

	private void emit(int code, int size, int port, int count, Object payload)
	{
		DeviceState state = new DeviceState();
		state.setCode(code);
		state.setSize(size);
		state.setPort(port);
		state.setCount(count);
		state.setPayload(payload);
		StateListener l = stateListener;
		if(l != null)
		{
			l.onStateChanged(state);
		}
	}

	private void start(final int code, final Job job)
	{
		closeSession();
		stopped = false;
		Thread t = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				runJob(code, job);
			}
		}, "send-" + code);
		worker = t;
		t.start();
	}

	private void runJob(int code, Job job)
	{
		try
		{
			emit(code, 3, 0, 0, null);
			Object payload = job.run(code);
			if(! stopped)
			{
				emit(code, 8, 0, 100, payload);
			}
		}
		catch(JobFailure f)
		{
			if(! stopped)
			{
				emit(code, 7, f.port, 0, f.payload);
			}
		}
		catch(Throwable e)
		{
			// An AbortException from the stopped Connection, or an interrupt, ends the job quietly.
			if(! stopped && ! (e instanceof AbortException))
			{
				e.printStackTrace();
				emit(code, 7, 4, 0, null);
			}
		}
		finally
		{
			closeSession();
		}
	}

	// ---------------------------------------------------------------- link

	private void open(int code) throws JobFailure
	{
		emit(code, 6, 0, 0, null);
		Connection c = new Connection(new TcpTransport());
		c.setAddress(host, port);
		connection = c;
		if(! c.openWithTimeout(replyTimeout))
		{
			throw new JobFailure(3, null);
		}
	}

	private void closeSession()
	{
		Connection c = connection;
		connection = null;
		if(c != null)
		{
			try
			{
				c.stop();
			}
			catch(Exception e)
			{
			}
			c.disconnect();
		}
	}

	private Reply request(Message2 msg, int replyType, int failPort) throws JobFailure
	{
		Connection c = connection;
		if(c == null || ! c.send(msg))
		{
			throw new JobFailure(failPort, null);
		}
		long end = System.currentTimeMillis() + replyTimeout;
		while(true)
		{
			int left = (int)(end - System.currentTimeMillis());
			Reply reply = c.takeMessage(Math.max(left, 0));
			if(reply == null)
			{
				throw new JobFailure(failPort, null);
			}
			if(reply.getType() == (byte)replyType)
			{
				if(reply.getFlags() != 0 && reply.getClass() == Reply.class)
				{
					throw new JobFailure(4, null);
				}
				return reply;
			}
		}
	}

	private Reply request(Message2 msg, int replyType) throws JobFailure
	{
		return request(msg, replyType, 11);
	}

	/** Opens the link and reads the card's status; a card of a type not in the list fails. */
	private DeviceInfo connect(int code) throws JobFailure
	{
		open(code);
		StatusPacket status = (StatusPacket)request(new Message2(0, 8), 8, 23);
		DeviceInfo card = status.status;
		if(cardTypes != null && Arrays.binarySearch(cardTypes, card.cardType) < 0)
		{
			throw new JobFailure(9, Integer.valueOf(card.cardType));
		}
		lastCard = card;
		return card;
	}

	private DeviceInfo connect(int code, ControlInfo config) throws JobFailure
	{
		DeviceInfo card = connect(code);
		if(config != null && config.deviceInfo != null && config.deviceInfo.cardType != card.cardType)
		{
			throw new JobFailure(9, Integer.valueOf(card.cardType));
		}
		return card;
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		if(b == null)
		{
			return a;
		}
		byte[] out = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, out, a.length, b.length);
		return out;
	}

	/** Display parameters, followed by the IC record when there is one (selector 1). */
	private void sendParams(int code, Packet packet, Frame frame) throws JobFailure
	{
		if(packet == null)
		{
			throw new JobFailure(4, null);
		}
		byte[] body = packet.toBytes();
		if(frame != null)
		{
			body = concat(body, frame.toBytes());
		}
		request(new RawMessage(code, frame != null ? 1 : 0, body), code);
	}

	private void sendControl(int code, ControlInfo config) throws JobFailure
	{
		sendParams(15, config.packet, config.frame);
		if(config.detail != null && Packet.BitFlags.isSmart(config.packet.scanType))
		{
			request(new RawMessage(96, 0, config.detail.toBytesWithChecksum()), 96);
		}
	}

	/** Sends a file in type 83 blocks on the given channel, reporting progress. */
	private void upload(int code, String path, int channel) throws Exception
	{
		RandomAccessFile file = null;
		try
		{
			file = new RandomAccessFile(path, "r");
			int total = (int)file.length();
			byte[] buffer = new byte[BLOCK_SIZE];
			int offset = 0;
			int index = 0;
			int percent = -1;
			while(offset < total)
			{
				int n = Math.min(BLOCK_SIZE, total - offset);
				file.readFully(buffer, 0, n);
				DataBlockPacket ack = (DataBlockPacket)request(new app.codec.DataBlockMessage(channel, offset, total, index, n, buffer, 0), 83);
				if(ack.flags3 != 0 || ack.firstValue != offset || ack.length2 != n)
				{
					throw new JobFailure(4, null);
				}
				offset += n;
				index++;
				int p = (int)(offset * 100L / total);
				if(p != percent)
				{
					percent = p;
					emit(code, 5, 0, p, null);
				}
			}
		}
		finally
		{
			if(file != null)
			{
				file.close();
			}
		}
	}

	/** Reads the card's settings: status, WiFi record, server info and address table. */
	private R.DeviceState readSettings(DeviceInfo card) throws JobFailure
	{
		R.DeviceState state = new R.DeviceState();
		state.cardInfo = card;
		ProfileParser2 p = (ProfileParser2)request(new RawMessage(9, 1, null), 9);
		state.header = p.data.header;
		state.info = p.data.info;
		state.config = p.data.config;
		if(state.config != null)
		{
			state.wifi.connectMode = state.config.sendMode;
			state.wifi.wifiName = state.config.ipAddress;
			state.wifi.pwd = state.config.gateway;
			state.wifi.routerWifiName = state.config.userName;
			state.wifi.routerPwd = state.config.password;
		}
		if(state.info != null)
		{
			state.server.serverSelect = state.info.flagLow;
			state.server.domainSelect = state.info.flagHigh;
			state.server.serverPort = state.info.code;
			state.server.serverIp = state.info.valueA;
			state.server.dnsIp = state.info.valueB;
			state.server.domainName = state.info.label.getBytes();
			state.server.serverCycle = state.info.extraA;
		}
		ProfileParser2 t = (ProfileParser2)request(new RawMessage(9, 2, null), 9);
		state.buffers = t.data.buffers;
		if(state.buffers != null)
		{
			state.network.cardIp = ByteUtil.readIntLE(state.buffers.block3, 0);
			state.network.subnet = ByteUtil.readIntLE(state.buffers.block3, 4);
			state.network.gateway = ByteUtil.readIntLE(state.buffers.block3, 8);
			state.network.port = state.buffers.port;
		}
		return state;
	}

	/** Reads the display parameters, and the IC record and smart-scan detail they announce. */
	private void readParams(R.DeviceState state) throws JobFailure
	{
		state.packet = ((ProfileParser)request(new Message2(0, 31), 31)).packet;
		if(Packet.BitFlags.hasFrame(state.packet.scanType))
		{
			state.frame = ((RecordParser)request(new Message2(0, 86), 86)).frame;
		}
		if(Packet.BitFlags.isSmart(state.packet.scanType))
		{
			state.detail = ((DetailParser)request(new Message2(0, 97), 97)).detail;
		}
	}

	private Job simple(final Message2 msg, final int replyType)
	{
		return new Job()
		{
			@Override
			Object run(int code) throws Exception
			{
				connect(code);
				request(msg, replyType);
				return null;
			}
		};
	}

	// ---------------------------------------------------------------- jobs

	public void sendDateTime(Params time, boolean fromSaved, boolean withValue, int value)
	{
		start(10, simple(new TimestampMessage(time, fromSaved, withValue, value), 10));
	}

	public void sendDeviceState(int[] types, final ControlInfo config, int mode, int cardVersion)
	{
		start(15, new Job()
		{
			@Override
			Object run(int code) throws Exception
			{
				connect(code, config);
				sendControl(code, config);
				return null;
			}
		});
	}

	public void sendTimeSet()
	{
		start(16, simple(new Message2(0, 16), 14));
	}

	public void sendPowerInfo()
	{
		start(17, simple(new Message2(0, 17), 17));
	}

	public void sendReset()
	{
		start(18, simple(new Message2(0, 18), 18));
	}

	public void sendPowerTimes(TimeWindowList list)
	{
		start(19, simple(new TableMessage(list), 19));
	}

	public void sendLightTimes(SlotTable table)
	{
		start(20, simple(new MatrixMessage(table), 20));
	}

	public void sendLightMenu(int value)
	{
		start(21, simple(new SingleValueMessage(value), 21));
	}

	public void sendDisplayPacket(final Packet packet, final Frame frame, int language)
	{
		start(25, new Job()
		{
			@Override
			Object run(int code) throws Exception
			{
				connect(code);
				sendParams(25, packet, frame);
				return null;
			}
		});
	}

	/**
	 * Sends display parameters on the session sendToWifi opened (or on a new one) and waits for
	 * the reply; used while scanning modules.
	 */
	public boolean sendPacket(Packet packet, Frame frame, int language)
	{
		try
		{
			if(connection == null)
			{
				stopped = false;
				try
				{
					connect(25);
				}
				catch(Throwable f)
				{
					closeSession();
					return false;
				}
			}
			sendParams(25, packet, frame);
			return true;
		}
		catch(Throwable e)
		{
			return false;
		}
	}

	/** Opens a session that stays open for sendPacket until stopSend. */
	public boolean sendToWifi(int mode)
	{
		closeSession();
		stopped = false;
		try
		{
			connect(mode);
			return true;
		}
		catch(Throwable e)
		{
			closeSession();
			return false;
		}
	}

	/** Job 27: makes the program file through the callback, then sends parameters and file. */
	public void sendWithAdjust(int[] types, final ControlInfo config, int cardVersion, final boolean adjustTime)
	{
		start(27, new Job()
		{
			@Override
			Object run(int code) throws Exception
			{
				Callback cb = callback;
				Callback.Result status = cb.checkStatus();
				if(status.code == 6)
				{
					throw new JobFailure(37, null);
				}
				if(status.code == 5)
				{
					throw new JobFailure(13, null);
				}
				if(cb.checkState().code != 1)
				{
					emit(code, 3, 21, 0, null);
				}
				Callback.Result file = cb.sendProgram();
				if(file.code == 2)
				{
					throw new JobFailure(8, null);
				}
				if(file.code == 9)
				{
					throw new JobFailure(38, file.items);
				}
				if(file.code != 1 || file.path == null)
				{
					throw new JobFailure(22, null);
				}
				emit(code, 3, 0, 0, null);
				connect(code, config);
				sendControl(code, config);
				if(adjustTime)
				{
					request(new TimestampMessage(null, true, false, 0), 10);
				}
				upload(code, file.path, 0);
				request(new Message2(0, 27), 27);
				return null;
			}
		});
	}

	public void sendNetSettings(Settings settings)
	{
		start(28, simple(new RawMessage(28, 0, settings.toBytes()), 29));
	}

	/** Job 64: firmware file in type 83 blocks on channel 1, then [0,64] to install it. */
	public void sendReadbackInfo(final CardInfo firmware)
	{
		start(64, new Job()
		{
			@Override
			Object run(int code) throws Exception
			{
				if(firmware.path == null || ! new File(firmware.path).isFile())
				{
					throw new JobFailure(4, null);
				}
				connect(code);
				upload(code, firmware.path, 1);
				request(new Message2(0, 64), 65);
				return null;
			}
		});
	}

	public void sendConfig(final ControllerConfig config, final boolean hasWifi)
	{
		start(73, new Job()
		{
			@Override
			Object run(int code) throws Exception
			{
				connect(code);
				request(new RecordMessage(config), 74);
				if(hasWifi)
				{
					request(new RawMessage(28, 0, config.displayConfig.toBytes()), 29);
				}
				return null;
			}
		});
	}

	public void sendWifiEnable(int value)
	{
		start(77, simple(new NibbleMessage(value), 77));
	}

	public void sendScreenSize(int key, int program)
	{
		start(80, simple(new PairMessage(key, program), 80));
	}

	public void sendSmartStepConfig(SmartStepConfig config)
	{
		start(82, simple(new ResultMessage(config), 82));
	}

	public void sendSmartParams(Section section)
	{
		start(96, simple(new RawMessage(96, 0, section != null ? section.data : null), 96));
	}

	public void sendBlank()
	{
		start(97, new Job()
		{
			@Override
			Object run(int code) throws Exception
			{
				connect(code);
				DetailParser r = (DetailParser)request(new Message2(0, 97), 97);
				Section section = new Section();
				section.data = r.detail.toBytes();
				return section;
			}
		});
	}

	public void sendCardInfo(int[] types)
	{
		start(1000, new Job()
		{
			@Override
			Object run(int code) throws Exception
			{
				return readSettings(connect(code));
			}
		});
	}

	public void sendCardVersions(int[] types)
	{
		start(1001, new Job()
		{
			@Override
			Object run(int code) throws Exception
			{
				R.DeviceState state = readSettings(connect(code));
				readParams(state);
				return state;
			}
		});
	}

	public void readCardData(int[] types)
	{
		start(1003, new Job()
		{
			@Override
			Object run(int code) throws Exception
			{
				connect(code);
				return ((ProfileParser)request(new Message2(0, 31), 31)).packet;
			}
		});
	}

	/** Job 1002: the card's settings and its program file, written to path. */
	public void readbackTo(int[] types, final String path)
	{
		start(1002, new Job()
		{
			@Override
			Object run(int code) throws Exception
			{
				R.DeviceState state = readSettings(connect(code));
				readParams(state);
				FileOutputStream out = new FileOutputStream(path);
				try
				{
					int offset = 0;
					int total = 1;
					while(offset < total)
					{
						ParameterPacket block = (ParameterPacket)request(new ParameterMessage(0, offset, BLOCK_SIZE, 0, 0), 84);
						total = block.secondValue;
						if(total == 0)
						{
							throw new JobFailure(13, null);
						}
						if(block.firstValue != offset || block.dataLength == 0)
						{
							throw new JobFailure(4, null);
						}
						out.write(block.data);
						offset += block.dataLength;
						emit(code, 5, 0, (int)(offset * 100L / total), null);
					}
				}
				finally
				{
					out.close();
				}
				SaveData data = new SaveData();
				data.path = path;
				data.device = state;
				return data;
			}
		});
	}

	/** Job 1004: the card's access point name and password; asks the user when none are given. */
	public void sendNetCredentials(final String ssid, final String password)
	{
		start(1004, new Job()
		{
			@Override
			Object run(int code) throws Exception
			{
				String name = ssid;
				String pass = password;
				if(name == null || name.length() == 0 || pass == null || pass.length() == 0)
				{
					ConnectionListener l = connectionListener;
					ConnectionListener.ConnectionResponse r = l != null ? l.onConnectionRequest(name) : null;
					if(r == null || r.state != 1)
					{
						throw new JobFailure(32, null);
					}
					name = r.ssid;
					pass = r.password;
				}
				connect(code);
				byte[] body = Arrays.copyOf(name.getBytes(), 32);
				request(new RawMessage(32, 0, concat(body, DeviceConfig.encodeText(pass))), 32);
				return null;
			}
		});
	}

	/**
	 * Finds cards by UDP (the HF-A11 search) and reads each one's settings over TCP; cards of a
	 * type outside the list are left out. Blocks for up to timeoutMs.
	 */
	public LinkedList filterCards(int[] types, int timeoutMs)
	{
		LinkedList result = new LinkedList();
		UdpDiscovery discovery = new UdpDiscovery();
		UdpDiscovery.Device[] devices = null;
		// In the fixed-IP mode (setWifiFlags(false, ...) and setTarget) the search goes to that address.
		discovery.target = wifi ? null : host;
		stopped = false;
		if(discovery.open())
		{
			try
			{
				long end = System.currentTimeMillis() + timeoutMs;
				discovery.sendDiscovery();
				while(! stopped && System.currentTimeMillis() < end)
				{
					Thread.sleep(500);
					devices = discovery.getDevices();
					if(devices != null && System.currentTimeMillis() + 2000 > end)
					{
						break;
					}
				}
			}
			catch(Exception e)
			{
			}
			discovery.disconnect();
		}
		if(devices == null)
		{
			return result;
		}
		String savedHost = host;
		int[] savedTypes = cardTypes;
		cardTypes = types;
		try
		{
			for(int i = 0; i < devices.length && ! stopped; i++)
			{
				if(devices[i].address == null)
				{
					continue;
				}
				host = devices[i].address;
				try
				{
					result.add(readSettings(connect(1000)));
				}
				catch(Exception e)
				{
				}
				closeSession();
			}
		}
		finally
		{
			host = savedHost;
			cardTypes = savedTypes;
		}
		return result;
	}
}
