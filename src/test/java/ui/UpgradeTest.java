/*
 * Drives the Upgrade dialog on a Device that is in command mode and holds PC port settings of 9600
 * 8N1, through three runs. A full transfer must reach 100, reopen the port at 9600 and leave the
 * module reporting V2.0. An image over 1 MiB is stopped by a second click and must also reopen the
 * port. A file that cannot be read must send nothing.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static serial.ModuleCable.call;
import static ui.Widgets.click;
import static ui.Widgets.field;
import static ui.Widgets.waitFor;

import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JProgressBar;
import javax.swing.JTextField;

import org.junit.Test;

import iot.Device;
import serial.ModuleCable;
import serial.SerialItf;

public class UpgradeTest {

	@Test
	public void upgradeAfterReadingSendsTheFileAndReopensThePort() throws Exception {
		ModuleCable.connect();
		ModuleCable.fixture("insert");
		Device device = new Device();
		// These pc settings are what the port is expected to be reopened with after each run; the
		// test checks this on SerialItf's private baudRate.
		device.pcCOM = ModuleCable.PORT;
		device.pcBaudrate = 9600;
		device.pcDatabits = 8;
		device.pcStopbits = 1;
		device.pcParity = "None";
		// In command mode, as after 读设备参数.
		assertTrue(call(cb -> device.cmdGetinCmd(cb)));

		Upgrade upgrade = new Upgrade(new Rectangle(0, 0, 800, 600), device);
		Widgets.<JTextField>field(upgrade, "txtFileName").setText(new File("../files/firmware-V2.0.bin").getPath());
		JButton btnUpgrade = field(upgrade, "btnUpgrade");
		JProgressBar progressBar = field(upgrade, "progressBar");
		click(btnUpgrade);
		waitFor(() -> progressBar.getValue() == 100 && btnUpgrade.getText().equals("升级"));
		SerialItf itf = SerialItf.sharedInstance();
		waitFor(() -> itf.isConnected() && (int) field(itf, "baudRate") == 9600);

		Device check = new Device();
		assertTrue(call(cb -> check.cmdGetinCmd(cb)));
		assertTrue(call(cb -> check.cmdVersion(cb)));
		assertEquals("V2.0", check.version);

		// An image over 1 MiB is sent too; 停止 ends it.
		File big = File.createTempFile("firmware", ".bin");
		big.deleteOnExit();
		Files.write(big.toPath(), new byte[1024 * 1024 + 1]);
		Widgets.<JTextField>field(upgrade, "txtFileName").setText(big.getPath());
		click(btnUpgrade);
		waitFor(() -> progressBar.getValue() == 1);
		click(btnUpgrade);
		waitFor(() -> btnUpgrade.getText().equals("升级") && itf.isConnected() && (int) field(itf, "baudRate") == 9600);
		// Stopped early, so progress stays under 100.
		assertTrue(progressBar.getValue() < 100);

		// A file that cannot be read is not sent.
		ModuleCable.fixture("insert");
		// A new handshake before the third run.
		assertTrue(call(cb -> device.cmdGetinCmd(cb)));
		// Zeroed, so an untouched bar shows that nothing was sent.
		progressBar.setValue(0);
		Widgets.<JTextField>field(upgrade, "txtFileName").setText("missing.bin");
		click(btnUpgrade);
		waitFor(() -> btnUpgrade.getText().equals("升级") && itf.isConnected() && (int) field(itf, "baudRate") == 9600);
		assertEquals(0, progressBar.getValue());
	}
}
