/*
 * Starts the upgrade tool's window through its main method, as a user would, with the module on
 * TESTMODULE, and clicks its buttons on the event thread. start saves a profile first, so the
 * window opens showing version V2.0 and the firmware path. It also closes the port that
 * ModuleCable opened. All tests share the one window and the saved profile, so a test that changes
 * the version or file name sets it back before it ends.
 */
package tool;

import static org.junit.Assert.assertEquals;
import static ui.Widgets.button;
import static ui.Widgets.click;
import static ui.Widgets.field;
import static ui.Widgets.waitFor;

import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

import serial.ModuleCable;
import serial.SerialItf;
import ui.DlgAlert;
import ui.Widgets;

/** The upgrade tool's window, started as its main() starts it, against the module stand-in. */
public class MFUpgradeTest {
	/**
	 * Absolute, so it equals the text txtFile shows from the saved profile.
	 */
	private static final String FILE = new File("../files/firmware-V2.0.bin").getAbsolutePath();
	private static MFUpgrade frame;

	@BeforeClass
	public static void start() throws Exception {
		ModuleCable.connect();
		// Closed here, so that the window itself opens the port.
		SerialItf.sharedInstance().disconnect();
		Prof prof = Prof.sharedInstance();
		prof.Version = "V2.0";
		prof.FileName = FILE;
		prof.save();
		MFUpgrade.main(new String[0]);
		frame = Widgets.shown(MFUpgrade.class);
	}

	@Test
	public void startShowsTheProfileAndRefreshListsThePorts() throws Exception {
		assertEquals("V2.0", ((JTextField) field(frame, "txtVersion")).getText());
		assertEquals(FILE, ((JTextField) field(frame, "txtFile")).getText());
		JComboBox<String> combCOM = field(frame, "combCOM");
		assertEquals(ModuleCable.PORT, combCOM.getSelectedItem());
		SwingUtilities.invokeAndWait(() -> combCOM.setModel(new DefaultComboBoxModel<String>()));
		// After the list is emptied, 刷新 must list TESTCOM again and select it.
		click(button(frame.getContentPane(), "刷新"));
		assertEquals(ModuleCable.PORT, combCOM.getSelectedItem());
	}

	@Test
	public void setSavesTheProfileAndAnEmptyFieldShowsTheAlert() throws Exception {
		JTextField txtVersion = field(frame, "txtVersion");
		AbstractButton set = button(frame.getContentPane(), "设置");
		txtVersion.setText("");
		// The click is queued, not awaited, and the test waits for the DlgAlert that the empty
		// version brings up, then hides it.
		SwingUtilities.invokeLater(set::doClick);
		waitFor(() -> Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof DlgAlert && w.isShowing()));
		for (Window w : Window.getWindows()) if (w instanceof DlgAlert) SwingUtilities.invokeAndWait(() -> w.setVisible(false));

		txtVersion.setText("V2.1");
		click(set);
		// A new Prof reads the file afresh, so this checks what 设置 saved and not the shared
		// instance; V2.0 is then saved back.
		assertEquals("V2.1", new Prof().Version);
		txtVersion.setText("V2.0");
		click(set);
	}

	@Test
	public void anImageOver1MiBIsSentUntilStop() throws Exception {
		File big = File.createTempFile("firmware", ".bin");
		big.deleteOnExit();
		// One byte over 1 MiB. The first 开始 must get progress to 1, the second must stop the
		// transfer and close the port. The shared profile then gets the real file back.
		Files.write(big.toPath(), new byte[1024 * 1024 + 1]);
		Prof.sharedInstance().FileName = big.getPath();
		JProgressBar progressBar = field(frame, "progressBar");
		AbstractButton start = button(frame.getContentPane(), "开始");
		ModuleCable.fixture("insert");
		click(start);
		waitFor(() -> progressBar.getValue() == 1);
		click(start);
		waitFor(() -> !SerialItf.sharedInstance().isConnected());
		Prof.sharedInstance().FileName = FILE;
	}

	@Test
	public void startUpgradesEachModuleAndRunsAgainAfterStop() throws Exception {
		JLabel lblStatus = field(frame, "lblStatus");
		JLabel lblVersion = field(frame, "lblVersion");
		AbstractButton start = button(frame.getContentPane(), "开始");
		ModuleCable.fixture("insert");
		click(start);
		// A finished module shows V2.0 and the done status. Removing it must show the connect
		// prompt, and inserting another must start the next upgrade with no click.
		waitFor(() -> lblVersion.getText().equals("V2.0") && lblStatus.getText().equals("完成,可取走设备!"));
		ModuleCable.fixture("remove");
		waitFor(() -> lblStatus.getText().equals("请连接模块"));
		ModuleCable.fixture("insert");
		waitFor(() -> lblStatus.getText().equals("升级中..."));
		waitFor(() -> lblVersion.getText().equals("V2.0") && lblStatus.getText().equals("完成,可取走设备!"));

		// A click while running stops it: the caption must be 开始 at once and the port must close.
		// A second run then upgrades and stops the same way.
		click(start);
		assertEquals("开始", start.getText());
		waitFor(() -> !SerialItf.sharedInstance().isConnected());
		ModuleCable.fixture("insert");
		click(start);
		waitFor(() -> lblVersion.getText().equals("V2.0") && lblStatus.getText().equals("完成,可取走设备!"));
		click(start);
		waitFor(() -> !SerialItf.sharedInstance().isConnected());
		assertEquals("开始", start.getText());
	}
}
