/*
 * Runs ConnectionManager jobs against a CardStandIn card that listens on loopback and reports card
 * type 66. The manager accepts types 10 and 66. Jobs run off the test thread and report through
 * onStateChanged, and the Program class pushes each DeviceState onto a blocking queue. end() waits
 * for the event of size 7 or 8 that closes a job, 7 on failure and 8 on success as the assertions
 * show. It also keeps every event in seen. Most tests chain a write job with a read-back job and
 * compare the card's answer with what was sent.
 */
package app.error;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import R.ControllerConfig;
import R.DeviceInfo;
import R.Frame;
import R.IpUtil;
import R.Packet;
import R.SaveData;
import R.Settings;
import app.codec.ByteUtil;
import app.util.protocol.ControlInfo;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import standin.CardStandIn;

public class ConnectionManagerTest {
    /**
     * Gives each test its own folder, so program and read-back files do not leak between tests.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    CardStandIn card;
    ConnectionManager manager;
    /**
     * Filled from the job thread. The blocking queue lets the test thread wait with a timeout
     * instead of sleeping.
     */
    final LinkedBlockingQueue<DeviceState> events = new LinkedBlockingQueue<>();
    /**
     * Only end() adds to this, so it holds every event up to and including the last final event.
     */
    final List<DeviceState> seen = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        card = new CardStandIn(66);
        card.start(0);
        manager = new ConnectionManager();
        manager.setCallback(new Program());
        manager.setTarget("127.0.0.1", card.getPort());
        // silentOrUnknownCardsFail narrows this list to reject the card's reported type.
        manager.setCardTypes(new int[] {10, 66});
    }

    @After
    public void tearDown() {
        // Stopping the job before the card keeps a running job from reporting a lost connection
        // into the next test.
        manager.stopSend();
        card.stop();
    }

    /** Waits for the job's final event (size 7 or 8). */
    DeviceState end() throws InterruptedException {
        // The 20-second limit applies to each event, not the whole job, so steady progress events
        // keep a long transfer waiting.
        while (true) {
            DeviceState s = events.poll(20, TimeUnit.SECONDS);
            if (s == null) throw new AssertionError("no final event");
            seen.add(s);
            if (s.getSize() == 7 || s.getSize() == 8) return s;
        }
    }

    static int ip(String s) {
        // Reverses the byte order of the parsed address. The assertions swap the read-back values
        // again before formatting them.
        return ByteUtil.swapInt(IpUtil.parseAddress(s));
    }

    @Test
    public void settingsSentAreReadBackByJob1000() throws Exception {
        Settings net = new Settings();
        net.netSettings.ipAddress = ip("192.168.1.50");
        net.netSettings.gateway = ip("192.168.1.1");
        net.netSettings.port = 5858;
        net.info.serverPort = 6868;
        net.info.serverDomainName = "server.example";
        manager.sendNetSettings(net);
        assertEquals(8, end().getSize());

        ControllerConfig wifi = new ControllerConfig();
        wifi.deviceConfig.sendMode = 2;
        wifi.deviceConfig.ipAddress = "FK-WiFi-0001";
        wifi.deviceConfig.gateway = "88888888";
        wifi.deviceConfig.userName = "RouterWifi";
        manager.sendConfig(wifi, false);
        assertEquals(8, end().getSize());

        // The final event of this job carries an R.DeviceState read from the card. It reflects
        // both earlier writes, since the card kept them.
        manager.sendCardInfo(null);
        DeviceState done = end();
        assertEquals(1000, done.getCode());
        R.DeviceState read = (R.DeviceState) done.getPayload();
        assertEquals(66, read.cardInfo.cardType);
        assertEquals("02464B000001", read.cardInfo.getMac());
        assertEquals("192.168.1.50", IpUtil.toDotted(ByteUtil.swapInt(read.network.cardIp)));
        assertEquals("192.168.1.1", IpUtil.toDotted(ByteUtil.swapInt(read.network.gateway)));
        assertEquals(5858, read.network.port);
        assertEquals(6868, read.server.serverPort);
        // domainName is a byte array, and String.trim drops trailing NULs along with spaces
        // because it strips every char up to U+0020.
        assertEquals("server.example", new String(read.server.domainName).trim());
        assertEquals(2, read.wifi.connectMode);
        assertEquals("FK-WiFi-0001", read.wifi.wifiName);
        assertEquals("88888888", read.wifi.pwd);
        assertEquals("RouterWifi", read.wifi.routerWifiName);
    }

    @Test
    public void parametersWithIcRecordAreReadBackByJob1001() throws Exception {
        ControlInfo config = new ControlInfo();
        config.deviceInfo = new DeviceInfo();
        config.deviceInfo.cardType = 66;
        config.packet = new Packet();
        config.packet.width = 128;
        // The IC flag is set on top of scan type 4. Job 1001 must return both, along with icTypeId
        // 7.
        config.packet.scanType = Packet.BitFlags.setIcEnabled(4, true);
        config.frame = new Frame();
        config.frame.icTypeId = 7;
        manager.sendDeviceState(null, config, 1, 0);
        assertEquals(8, end().getSize());

        manager.sendCardVersions(null);
        R.DeviceState read = (R.DeviceState) end().getPayload();
        assertEquals(128, read.packet.width);
        assertEquals(7, read.frame.icTypeId);

        // The card still reports 66. Asking for type 10 makes the job fail with code 9 in getPort
        // and the card's actual type as payload.
        config.deviceInfo.cardType = 10;
        manager.sendDeviceState(null, config, 1, 0);
        DeviceState failed = end();
        assertEquals(7, failed.getSize());
        assertEquals(9, failed.getPort());
        assertEquals(66, failed.getPayload());
    }

    /** The program side as DisplayController is: the job 27 callback and the state listener. */
    class Program implements ConnectionManager.Callback, StateListener {
        /**
         * Shared with the test. sendProgram returns this object, so changing code or path between
         * jobs changes what the next job uploads.
         */
        ConnectionManager.Callback.Result result = new ConnectionManager.Callback.Result();
        public void onStateChanged(DeviceState state) { events.add(state); }
        public Result checkState() { Result r = new Result(); r.code = 7; return r; }
        public Result checkStatus() { Result r = new Result(); r.code = 4; return r; }
        public Result sendProgram() { return result; }
    }

    @Test
    public void programGoesUpInBlocksAndComesBackByJob1002() throws Exception {
        // Each byte is (i * 7) truncated; for example, i = 37 gives 259, stored as 3. A dropped or
        // reordered block would change the content the card holds.
        byte[] data = new byte[3000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        File file = tmp.newFile("1.fkp");
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(data); }
        Program program = new Program();
        program.result.code = 1;
        program.result.path = file.getPath();
        manager.prepareCallback(program);
        ControlInfo config = new ControlInfo();
        config.packet = new Packet();
        manager.sendWithAdjust(null, config, 0, true);
        assertEquals(8, end().getSize());
        assertArrayEquals(data, card.program());
        // These mid-job events are checked in seen because end() consumed them on the way to the
        // final one.
        assertTrue(seen.stream().anyMatch(s -> s.getSize() == 3 && s.getPort() == 21));
        assertTrue(seen.stream().anyMatch(s -> s.getSize() == 5 && s.getCount() == 100));

        File back = new File(tmp.getRoot(), "Readback.fxd");
        // The read-back file is written to this path, and the final payload is a SaveData naming
        // it.
        manager.readbackTo(null, back.getPath());
        SaveData saved = (SaveData) end().getPayload();
        assertEquals(back.getPath(), saved.path);
        assertArrayEquals(data, Files.readAllBytes(back.toPath()));
        assertEquals(66, saved.device.cardInfo.cardType);

        // With code 2 from sendProgram, the job ends with 8 in getPort.
        program.result.code = 2;
        manager.sendWithAdjust(null, config, 0, false);
        assertEquals(8, end().getPort());
    }

    @Test
    public void scanSessionSendsParametersUntilStopped() {
        assertTrue(manager.sendToWifi(25));
        Packet p = new Packet();
        p.width = 64;
        assertTrue(manager.sendPacket(p, null, 3));
        // The width of 64 fits in one byte and appears at offset 10 of what the card received for
        // session 25.
        assertEquals(64, card.received(25)[10]);
        assertTrue(manager.isReady());
        manager.stopSend();
        assertFalse(manager.isReady());
    }

    @Test
    public void scanPacketToAnUnreachableCardLeavesNoSession() throws Exception {
        int port;
        // Binding and then closing yields a loopback port with no listener, so the connect is
        // refused.
        try (ServerSocket gone = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = gone.getLocalPort();
        }
        manager.setTarget("127.0.0.1", port);
        long start = System.currentTimeMillis();
        assertFalse(manager.sendPacket(new Packet(), null, 3));
        assertFalse(manager.isReady());
        // a refused connect ends the wait at once, not after the connect timeout
        assertTrue(System.currentTimeMillis() - start < 3000);
    }

    @Test
    public void silentOrUnknownCardsFail() throws Exception {
        // The card reports 66, which is no longer accepted, so the job ends with code 9 and the
        // reported type as payload.
        manager.setCardTypes(new int[] {10});
        manager.sendPowerInfo();
        DeviceState s = end();
        assertEquals(9, s.getPort());
        assertEquals(66, s.getPayload());

        // This socket is never accepted or read, but the OS still completes the connect into its
        // backlog of 1. The reset job therefore gets no reply and ends with code 23.
        try (ServerSocket mute = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            manager.setTarget("127.0.0.1", mute.getLocalPort());
            manager.sendReset();
            assertEquals(23, end().getPort());
        }
    }

    @Test
    public void stoppedJobReportsNothingMore() throws Exception {
        File file = tmp.newFile("big.fkp");
        // One MiB keeps the transfer running long enough for stopSend to land mid-job.
        try (FileOutputStream out = new FileOutputStream(file)) { out.write(new byte[1 << 20]); }
        R.CardInfo fw = new R.CardInfo();
        fw.path = file.getPath();
        manager.sendReadbackInfo(fw);
        DeviceState s;
        // Waits for the first size-5 progress event, so the job is known to be transferring when
        // it is stopped.
        do {
            s = events.poll(20, TimeUnit.SECONDS);
        } while (s.getSize() != 5);
        manager.stopSend();
        // The 600 ms pause gives a still-running job time to post a final event if the stop failed
        // to end it.
        Thread.sleep(600);
        assertTrue(events.stream().noneMatch(e -> e.getSize() == 7 || e.getSize() == 8));
        assertTrue(card.firmware().length == 0);
    }
}
