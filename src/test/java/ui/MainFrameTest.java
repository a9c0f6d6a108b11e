/*
 * Starts the serial tool's MainFrame through its main method, with the module on TESTMODULE, and
 * checks its controls and log by reading private fields through Widgets. All tests share one
 * window. Before each, openPort relays the cable if it was cut, inserts the module, closes the
 * port, puts the buttons in their closed state, resets the window's Device and opens the port with
 * the window's own button, so each test starts connected with no cached device values. Commands
 * started by buttons finish after the click returns, so tests wait on field text or on the log.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static serial.ModuleCable.call;
import static ui.Widgets.button;
import static ui.Widgets.click;
import static ui.Widgets.field;
import static ui.Widgets.waitFor;

import java.awt.Window;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import serial.ModuleCable;
import serial.SerialItf;

/** The serial tool's window, started as its main() starts it, against the module stand-in. */
public class MainFrameTest {
	private static MainFrame frame;

	@BeforeClass
	public static void start() throws Exception {
		ModuleCable.connect();
		SerialItf.sharedInstance().disconnect();
		MainFrame.main(new String[0]);
		frame = Widgets.shown(MainFrame.class);
	}

	/** A fresh module, and the port opened from the window. */
	@Before
	public void openPort() throws Exception {
		ModuleCable.connect();
		ModuleCable.fixture("insert");
		SerialItf.sharedInstance().disconnect();
		// The controls are set to their closed-port state, so the next click of btnPcUartOpen
		// opens the port and does not close it.
		SwingUtilities.invokeAndWait(() -> frame.updateButtons(false));
		frame.device.reset();
		click(field(frame, "btnPcUartOpen"));
		assertTrue(SerialItf.sharedInstance().isConnected());
	}

	/**
	 * The module reports socket C with port 0. Emptying the field first makes "0" there a sign
	 * that the read has reached the window.
	 */
	private void readDevice() throws Exception {
		JTextField txtSockcPort = field(frame, "txtSockcPort");
		txtSockcPort.setText("");
		click(field(frame, "btnReadDevice"));
		waitFor(() -> txtSockcPort.getText().equals("0"));
	}

	private String text(String name) {
		return ((JTextField) field(frame, name)).getText();
	}

	@Test
	public void startListsThePortAndRefreshFillsTheListAgain() throws Exception {
		JComboBox<String> combPcUartDevice = field(frame, "combPcUartDevice");
		assertEquals(ModuleCable.PORT, combPcUartDevice.getSelectedItem());
		// RXTX lists the ports it can open: a user refreshes the list with the port closed.
		click(field(frame, "btnPcUartOpen"));
		SwingUtilities.invokeAndWait(() -> combPcUartDevice.setModel(new DefaultComboBoxModel<String>()));
		// The 刷新 for the port list sits in the same panel as the list.
		click(button(combPcUartDevice.getParent(), "刷新"));
		assertEquals(ModuleCable.PORT, combPcUartDevice.getSelectedItem());
	}

	@Test
	public void deviceButtonsFollowThePortAndAReadErrorClosesIt() throws Exception {
		AbstractButton btnPcUartOpen = field(frame, "btnPcUartOpen");
		AbstractButton btnReadDevice = field(frame, "btnReadDevice");
		assertEquals("关闭串口", btnPcUartOpen.getText());
		assertTrue(btnReadDevice.isEnabled());
		// Closing from the window must flip the caption back and disable the device buttons.
		click(btnPcUartOpen);
		assertFalse(SerialItf.sharedInstance().isConnected());
		assertEquals("打开串口", btnPcUartOpen.getText());
		assertFalse(btnReadDevice.isEnabled());

		// A speed that the port refuses leaves it free for the next try.
		JComboBox<?> baud = (JComboBox<?>) Arrays.stream(btnPcUartOpen.getParent().getComponents())
				.filter(c -> c instanceof JComboBox && "115200".equals(((JComboBox<?>) c).getSelectedItem())).findFirst().get();
		SwingUtilities.invokeAndWait(() -> baud.setSelectedItem("380400"));
		click(btnPcUartOpen);
		assertEquals("打开串口", btnPcUartOpen.getText());
		SwingUtilities.invokeAndWait(() -> baud.setSelectedItem("115200"));
		click(btnPcUartOpen);
		assertEquals("关闭串口", btnPcUartOpen.getText());
		// Cutting the cable while it is open must make the window close the port by itself and
		// disable the device buttons. The next openPort lays a new cable.
		ModuleCable.cut();
		waitFor(() -> !SerialItf.sharedInstance().isConnected() && btnPcUartOpen.getText().equals("打开串口"));
		assertFalse(btnReadDevice.isEnabled());
	}

	@Test
	public void readDeviceFillsEveryField() throws Exception {
		// Answers show up as combo selections, texts and the 已连接 label; heartbeat and login go
		// only to the Device model.
		readDevice();
		assertEquals("115200", ((JComboBox<?>) field(frame, "combUartBaud")).getSelectedItem());
		assertEquals("TCP", ((JComboBox<?>) field(frame, "combSockaProtocol")).getSelectedItem());
		assertEquals("8899", text("txtSockaPort"));
		assertEquals("server.example.com", text("txtSockaAddress"));
		assertEquals("已连接", ((JLabel) field(frame, "lblSockaState")).getText());
		assertEquals("SHORT", ((JComboBox<?>) field(frame, "combSockbMode")).getSelectedItem());
		assertEquals("udp.example.com", text("txtSockbAddress"));
		assertEquals("460001234567890", text("txtCimi"));
		assertEquals("89860012345678901234", text("txtCcid"));
		assertEquals("Connected", text("txtState"));
		assertEquals("23", text("txtRsi"));
		assertEquals("100.64.12.7", text("txtWanIp"));
		assertEquals(60, frame.device.heartBeatTime);
		assertEquals("hello", frame.device.loginData);
	}

	@Test
	public void clearEmptiesTheModelAndTheFields() throws Exception {
		// Model values are set directly. 清除 must then empty the fields, set socket A back to None
		// and disable its address.
		frame.device.cimi_string = "460001234567890";
		frame.device.socketA.protocol = "TCP";
		click(field(frame, "btnDevClear"));
		assertEquals("", text("txtCimi"));
		assertEquals("None", ((JComboBox<?>) field(frame, "combSockaProtocol")).getSelectedItem());
		assertFalse(((JTextField) field(frame, "txtSockaAddress")).isEnabled());
	}

	@Test
	public void simRefreshReadsCimiAndCcidFirstWhenNotKnown() throws Exception {
		// With CIMI and CCID cleared, the refresh must read them before the network state.
		frame.device.clear();
		click(field(frame, "btnRefresh"));
		waitFor(() -> text("txtWanIp").equals("100.64.12.7"));
		assertEquals("460001234567890", text("txtCimi"));
		assertEquals("89860012345678901234", text("txtCcid"));
		assertEquals("23", text("txtRsi"));
	}

	@Test
	public void socketRefreshShowsItsLinkState() throws Exception {
		JLabel lblSockaState = field(frame, "lblSockaState");
		// A different text first, so the change to 已连接 shows that the refresh ran.
		lblSockaState.setText("未连接");
		click(button((JPanel) field(frame, "panelSockaState"), "刷新"));
		waitFor(() -> lblSockaState.getText().equals("已连接"));
	}

	@Test
	public void protocolEnablesTheControlsThatApply() throws Exception {
		JComboBox<?> protocol = field(frame, "combSockcProtocol");
		JTextField address = field(frame, "txtSockcAddress");
		JComboBox<?> mode = field(frame, "combSockcMode");
		JPanel state = field(frame, "panelSockcState");
		// TCP enables address, mode and the link panel; UDP leaves only the address; None leaves
		// none.
		SwingUtilities.invokeAndWait(() -> protocol.setSelectedItem("TCP"));
		assertTrue(address.isEditable() && mode.isEnabled() && state.isVisible());
		SwingUtilities.invokeAndWait(() -> protocol.setSelectedItem("UDP"));
		assertTrue(address.isEditable() && !mode.isEnabled() && !state.isVisible());
		SwingUtilities.invokeAndWait(() -> protocol.setSelectedItem("None"));
		assertTrue(!address.isEditable() && !mode.isEnabled() && !state.isVisible());
	}

	@Test
	public void confirmSendsWhatChangedAndRestoresTheModelWhenRefused() throws Exception {
		readDevice();
		SwingUtilities.invokeAndWait(() -> {
			((JComboBox<?>) field(frame, "combUartBaud")).setSelectedItem("9600");
			((JComboBox<?>) field(frame, "combSockcProtocol")).setSelectedItem("UDP");
			((JTextField) field(frame, "txtSockcPort")).setText("7001");
			((JTextField) field(frame, "txtSockcAddress")).setText("c.example.com");
		});
		click(field(frame, "btnSetConfig"));
		// Only changed settings go out: the UART line and socket C are sent, socket A is not.
		waitFor(() -> frame.txtLog.getText().matches("(?s).*SEND:AT\\+SOCKC=UDP,7001,c.example.com\r\n.*RECV:\\+ok.*"));
		assertTrue(frame.txtLog.getText().contains("SEND:AT+UART=9600,8,1,None,NFC"));
		assertFalse(frame.txtLog.getText().contains("SEND:AT+SOCKA="));

		// A port that is not a number fails that step, and the busy view goes.
		((JTextField) field(frame, "txtSockaPort")).setText("88a");
		click(field(frame, "btnSetConfig"));
		// Nothing shows up to wait for, so a fixed pause. The busy Waiting window must be gone and
		// the model must keep 8899.
		Thread.sleep(500);
		assertTrue(Arrays.stream(Window.getWindows()).noneMatch(w -> w instanceof Waiting && w.isShowing()));
		assertEquals(8899, frame.device.socketA.port);
		((JTextField) field(frame, "txtSockaPort")).setText("8899");

		// With the module removed, the click sets the model to 4800 at once. The failed send then
		// puts back 9600, the value sent earlier in this test.
		ModuleCable.fixture("remove");
		SwingUtilities.invokeAndWait(() -> ((JComboBox<?>) field(frame, "combUartBaud")).setSelectedItem("4800"));
		click(field(frame, "btnSetConfig"));
		assertEquals(4800, frame.device.uart_baudrate);
		waitFor(() -> frame.device.uart_baudrate == 9600);
	}

	@Test
	public void restartSendsAtZAndTheLogShowsItUntilCleared() throws Exception {
		// Handshake first, so that the restart starts from command mode.
		assertTrue(call(cb -> frame.device.cmdGetinCmd(cb)));
		click(field(frame, "btnRestart"));
		assertFalse(frame.device.isIncmd());
		assertTrue(frame.txtLog.getText().contains("SEND:AT+Z"));
		// The 清除 button is searched from three levels above the log.
		click(button(frame.txtLog.getParent().getParent().getParent(), "清除"));
		assertEquals("", frame.txtLog.getText());
	}

	@Test
	public void factoryResetRestoresTheModulesSettings() throws Exception {
		frame.device.uart_baudrate = 9600;
		assertTrue(call(cb -> frame.device.cmdGetinCmd(cb)));
		// 9600 is written to the module first, so the reload has something to undo.
		assertTrue(call(cb -> frame.device.cmdSetUart(cb)));
		click(field(frame, "btnReload"));
		waitFor(() -> frame.txtLog.getText().matches("(?s).*SEND:AT\\+RELD\r\n.*RECV:\\+ok.*"));
		assertTrue(call(cb -> frame.device.cmdReadUart(cb)));
		assertEquals(115200, frame.device.uart_baudrate);
	}

	@Test
	public void advancedSettingsSendWhatChanged() throws Exception {
		readDevice();
		// DlgDetail edits frame.device. A non-numeric length makes 确定 change nothing, so
		// heartBeatTime stays 60.
		DlgDetail dlg = new DlgDetail(frame.getBounds(), frame.device);
		// A length that is not a number changes nothing.
		((JTextField) field(dlg, "txtHeartBeatTime")).setText("30");
		((JTextField) field(dlg, "txtHeartBeatLen")).setText("4x");
		SwingUtilities.invokeLater(button(dlg.getContentPane(), "确定")::doClick);
		// The click is queued, and the empty invokeAndWait returns only after the queued click has
		// run.
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(60, frame.device.heartBeatTime);
		((JTextField) field(dlg, "txtHeartBeatLen")).setText("4");
		((JTextField) field(dlg, "txtLoginLen")).setText("0");
		click(button(dlg.getContentPane(), "确定"));
		// A login length of 0 is sent as AT+LOGIN=None; the heartbeat goes out with the PING
		// string read before.
		waitFor(() -> frame.txtLog.getText().contains("SEND:AT+LOGIN=None"));
		assertTrue(frame.txtLog.getText().contains("SEND:AT+HEART=30,4,PING"));
		// A pause lets the sends finish before reset and a fresh read over the same port.
		Thread.sleep(1000);
		frame.device.reset();
		assertTrue(call(cb -> frame.device.cmdGetinCmd(cb)));
		assertTrue(call(cb -> frame.device.cmdReadLogin(cb)));
		assertEquals(0, frame.device.loginLen);
	}
}
