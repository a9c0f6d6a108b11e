/*
 * Drives Device's command methods over the shared SerialItf port against the module answering on
 * TESTMODULE, and checks the fields each command fills in. Before each test, freshModule restarts
 * socat or the module process if either has stopped, reopens the port at 115200 8N1, sends the
 * insert fixture line and does the command-mode handshake, so each test starts in command mode.
 * Commands report through a callback, and ModuleCable.call blocks on it for up to 60 seconds. The
 * expected values are what the module on TESTMODULE is set up to report.
 */
package iot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static serial.ModuleCable.call;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JProgressBar;

import org.junit.Before;
import org.junit.Test;

import serial.ModuleCable;
import serial.SerialItf;

/** The device jobs, through Device and SerialItf, against the module stand-in. */
public class DeviceTest {
	/**
	 * A new Device for each test, so fields read in one test cannot show up in the next.
	 */
	private Device device;

	@Before
	public void freshModule() throws Exception {
		// A test may cut the cable or stop the module process; connect lays a new one as needed
		// and always reopens the port.
		ModuleCable.connect();
		ModuleCable.fixture("insert");
		device = new Device();
		// The handshake must report true before isIncmd is checked, and the commands in the tests
		// rely on it unless a test drops command mode itself.
		assertTrue(call(cb -> device.cmdGetinCmd(cb)));
		assertTrue(device.isIncmd());
	}

	@Test
	public void readConfigFillsEveryField() throws Exception {
		// One readConfig call covers UART, all three sockets, SIM, network, link states, heartbeat
		// and login; the asserts check each group. Socket C is expected to have protocol "None".
		assertTrue(call(cb -> device.readConfig(cb)));
		assertEquals(115200, device.uart_baudrate);
		assertEquals(8, device.uart_databits);
		assertEquals(1, device.uart_stopbits);
		assertEquals("None", device.uart_parity);
		assertEquals("TCP", device.socketA.protocol);
		assertEquals(8899, device.socketA.port);
		assertEquals("server.example.com", device.socketA.ip);
		assertEquals("LONG", device.socketA.mode);
		assertEquals("UDP", device.socketB.protocol);
		assertEquals("SHORT", device.socketB.mode);
		assertEquals("None", device.socketC.protocol);
		assertEquals("460001234567890", device.cimi_string);
		assertEquals("89860012345678901234", device.gcid_number);
		assertEquals("Connected", device.network_state);
		assertEquals(23, device.network_rsi);
		assertEquals("100.64.12.7", device.wanIp);
		assertTrue(device.socketA.tcpLink);
		assertFalse(device.socketB.tcpLink);
		assertEquals(60, device.heartBeatTime);
		assertEquals(4, device.heartBeatLen);
		assertEquals("PING", device.heartBeatStr);
		assertEquals(5, device.loginLen);
		assertEquals("hello", device.loginData);
	}

	@Test
	public void networkRefreshReadsTheSimFirstOnAFreshDevice() throws Exception {
		// The fresh Device has no CIMI or CCID yet, so the network refresh is expected to fetch
		// them along with state, signal and WAN address.
		assertTrue(call(cb -> device.updateNetWorkState(cb)));
		assertEquals("460001234567890", device.cimi_string);
		assertEquals("89860012345678901234", device.gcid_number);
		assertEquals("Connected", device.network_state);
		assertEquals(23, device.network_rsi);
		assertEquals("100.64.12.7", device.wanIp);
	}

	@Test
	public void linkStateOfOneSocket() throws Exception {
		// Asking for socket A sets socketA.tcpLink, and socketB.tcpLink stays false.
		assertTrue(call(cb -> device.cmdReadTcpLink(cb, "A")));
		assertTrue(device.socketA.tcpLink);
		assertFalse(device.socketB.tcpLink);
	}

	@Test
	public void settingsAreSentAndReadBack() throws Exception {
		// Reading first fills every field, so each set command sends the module's current values
		// except the ones changed below.
		assertTrue(call(cb -> device.readConfig(cb)));
		device.uart_baudrate = 9600;
		device.uart_parity = "EVEN";
		assertTrue(call(cb -> device.cmdSetUart(cb)));
		device.socketC.protocol = "TCP";
		device.socketC.port = 7000;
		device.socketC.ip = "c.example.com";
		device.socketC.mode = "SHORT";
		assertTrue(call(cb -> device.cmdSetSocket(cb, "C")));
		// Only B's port changes; its mode must read back as SHORT, so the write keeps the fields
		// it was not asked to change.
		device.socketB.port = 9100;
		assertTrue(call(cb -> device.cmdSetSocket(cb, "B")));

		// A second Device with empty fields shows that the values come from the module and not
		// from the first object.
		Device read = new Device();
		assertTrue(call(cb -> read.cmdGetinCmd(cb)));
		assertTrue(call(cb -> read.readConfig(cb)));
		assertEquals(9600, read.uart_baudrate);
		assertEquals("EVEN", read.uart_parity);
		assertEquals("TCP", read.socketC.protocol);
		assertEquals(7000, read.socketC.port);
		assertEquals("c.example.com", read.socketC.ip);
		assertEquals("SHORT", read.socketC.mode);
		assertEquals(9100, read.socketB.port);
		assertEquals("SHORT", read.socketB.mode);
	}

	@Test
	public void restartNeedsTheHandshakeAgain() throws Exception {
		// After the restart, command mode is gone. A command without a new handshake must then
		// report false, and one after the handshake must succeed.
		assertTrue(call(cb -> device.cmdRestart(cb)));
		assertFalse(device.isIncmd());
		assertFalse(call(cb -> device.cmdReadUart(cb)));
		assertTrue(call(cb -> device.cmdGetinCmd(cb)));
		assertTrue(call(cb -> device.cmdReadUart(cb)));
	}

	@Test
	public void factoryResetRestoresTheSettings() throws Exception {
		device.uart_baudrate = 9600;
		assertTrue(call(cb -> device.cmdSetUart(cb)));
		// The baud rate of 9600 was written first, so reading back 115200 after cmdReload shows
		// the factory setting came back.
		assertTrue(call(cb -> device.cmdReload(cb)));
		assertTrue(call(cb -> device.cmdReadUart(cb)));
		assertEquals(115200, device.uart_baudrate);
	}

	@Test
	public void heartbeatAndLoginAreSetAndReadBack() throws Exception {
		device.heartBeatTime = 30;
		device.heartBeatLen = 3;
		device.heartBeatStr = "abc";
		// A login length of 0 is expected to clear the login data, which reads back as "".
		device.loginLen = 0;
		assertTrue(call(cb -> device.cmdSetHeartBeat(cb)));
		assertTrue(call(cb -> device.cmdSetLogin(cb)));
		// A second handshake finds the module in command mode already: "+++" comes back.
		Device read = new Device();
		assertTrue(call(cb -> read.cmdGetinCmd(cb)));
		assertTrue(call(cb -> read.cmdReadHeartBeat(cb)));
		assertTrue(call(cb -> read.cmdReadLogin(cb)));
		assertEquals(30, read.heartBeatTime);
		assertEquals(3, read.heartBeatLen);
		assertEquals("abc", read.heartBeatStr);
		assertEquals(0, read.loginLen);
		assertEquals("", read.loginData);
	}

	@Test
	public void upgradeOverXmodemGivesTheImagesVersion() throws Exception {
		// The image sits in files/ beside the work home; its first line is the version the module
		// must report after flashing.
		byte[] image = Files.readAllBytes(Paths.get("../files/firmware-V2.0.bin"));
		assertTrue(call(cb -> device.cmdUpgrade(cb)));
		SerialItf itf = SerialItf.sharedInstance();
		// The port is closed and opened again at 115200 8N1 after cmdUpgrade and before Xmodem
		// sends the image.
		itf.disconnect();
		itf.set(ModuleCable.PORT, 115200, 8, 1, "None");
		assertTrue(itf.connect());
		JProgressBar progress = new JProgressBar();
		// send must return true and leave the bar at 100.
		assertTrue(Xmodem.sharedInstance().send(image, image.length, progress));
		assertEquals(100, progress.getValue());

		// reset drops the Device's state, so a new handshake comes before cmdVersion.
		device.reset();
		assertTrue(call(cb -> device.cmdGetinCmd(cb)));
		assertTrue(call(cb -> device.cmdVersion(cb)));
		// Expected version: the image bytes up to the first newline, read as ASCII.
		assertEquals(new String(image, StandardCharsets.US_ASCII).split("\n")[0], device.version);
	}

	@Test
	public void aCommandIsAnsweredAfterMoreThan2KiBFromTheModule() throws Exception {
		// Bytes written at the module end arrive at the program's port. These 3000 zero bytes come
		// before the answer, and the command must still succeed.
		try (FileOutputStream module = new FileOutputStream(ModuleCable.MODULE)) {
			module.write(new byte[3000]);
		}
		assertTrue(call(cb -> device.cmdReadUart(cb)));
	}

	@Test
	public void aCommandFailsWhileOneIsPendingWithNoAnswerOrOnAClosedPort() throws Exception {
		// With the module removed nothing answers; cmdEmpty is started without waiting, so it
		// stays pending.
		ModuleCable.fixture("remove");
		CompletableFuture<Boolean> pending = new CompletableFuture<>();
		device.cmdEmpty(state -> pending.complete(state));
		// A second command while the first is pending must report false.
		assertFalse(call(cb -> device.cmdReadUart(cb)));
		// The pending command must then fail within 30 seconds, and command mode is lost.
		assertFalse(pending.get(30, TimeUnit.SECONDS));
		assertFalse(device.isIncmd());

		// With the port closed, even cmdEmpty must report false.
		SerialItf.sharedInstance().disconnect();
		assertFalse(call(cb -> device.cmdEmpty(cb)));
	}
}
