/*
 * Swing window for a serial-connected IoT module: it opens a PC serial port, reads the device's
 * UART, SIM/network and socket A, B and C settings into the form, and writes edited values back.
 * All handlers share one Device object that holds the last known device values and runs commands
 * which answer through DevCmdCB callbacks, so each multi-step action is a chain of nested
 * callbacks. Read, refresh and write first send cmdGetinCmd, which refresh and write skip when
 * isIncmd is already true. Most chains show a waiting view first and hide it at their last or
 * failing step.
 */
package ui;

import gnu.io.CommPortIdentifier;

import iot.DevCmdCB;
import iot.DevSocket;
import iot.Device;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.FontUIResource;

import serial.SerialItf;

import util.ELog;
import util.EUtil;

/**
 * Every control the handlers touch after construction is a field, so updateDevice,
 * comboSockProtocolChanged and doSocketSet can read and write them later. The PC port combos other
 * than the device list stay local to the constructor, because only the open button's listener
 * reads them.
 */
public class MainFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtSockaAddress;
	private JTextField txtSockaPort;
	private JTextField txtSockbAddress;
	private JTextField txtSockbPort;
	private JTextField txtSockcAddress;
	private JTextField txtSockcPort;
	private JTextField txtCimi;
	private JTextField txtCcid;
	private JTextField txtState;
	private JTextField txtRsi;
	private JTextField txtWanIp;
	private JComboBox<String> combPcUartDevice;
	private JComboBox<String> combUartBaud;
	private JComboBox<String> combUartDatabits;
	private JComboBox<String> combUartParity;
	private JComboBox<String> combUartStopbits;
	private JComboBox<String> combSockaProtocol;
	private JComboBox<String> combSockbProtocol;
	private JComboBox<String> combSockcProtocol;
	private JComboBox<String> combSockaMode;
	private JComboBox<String> combSockbMode;
	private JComboBox<String> combSockcMode;
	private JButton btnPcUartOpen;
	private JButton btnReadDevice;
	private JButton btnDevClear;
	private JButton btnRestart;
	private JButton btnReload;
	private JButton btnRefresh;
	private JButton btnSetConfig;
	private JButton btnDetail;
	private JPanel panelSockaState;
	private JPanel panelSockbState;
	private JPanel panelSockcState;
	private JLabel lblSockaState;
	private JLabel lblSockbState;
	private JLabel lblSockcState;
	
	/**
	 * Package-private so LogClearListener can empty it; it is also handed to ELog at the end of
	 * the constructor.
	 */
	JTextArea txtLog;
	/**
	 * The one device model for the whole frame; the helper callback classes reach it as
	 * frame.device, and updateDevice, doUartSet and doSocketSet compare the form against its
	 * fields.
	 */
	Device device = new Device();

	/**
	 * Starts the serial tool: the frame, centred on the screen and registered with SerialItf so
	 * that a read error on the open port resets its buttons.
	 */
	public static void main(String[] args) {
		// Builds, registers and shows the frame on the event dispatch thread, where Swing
		// components are meant to be created.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				MainFrame frame = new MainFrame(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
				SerialItf.sharedInstance().registFrame(frame);
				frame.setVisible(true);
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public MainFrame(Rectangle bounds) {
		// The icon path is built from EUtil's work home plus the res folder.
		setIconImage(Toolkit.getDefaultToolkit().getImage(EUtil.getWorkHome()+"/res/iot_title.png"));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		setTitle("IOT串口工具 V1.5");
		// The fixed 1013x751 size must be set before updateBounds, which keeps the current width
		// and height and only moves the window to centre it in the given rectangle.
		setBounds(100, 100, 1013, 751);
		updateBounds(bounds);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		// Null layout: every child below is placed with absolute setBounds, so moving or enlarging
		// a control means changing its numbers by hand.
		contentPanel.setLayout(null);
		
		// Called before any child component is created, so the controls built below take their
		// font from the replaced UIManager defaults.
		InitGlobalFont(new Font("微软雅黑", Font.PLAIN, 12));
		
		JPanel panelPcUart = new JPanel();
		panelPcUart.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "计算机串口参数", TitledBorder.LEADING, TitledBorder.TOP, null, null));
		panelPcUart.setBounds(14, 13, 255, 350);
		contentPanel.add(panelPcUart);
		panelPcUart.setLayout(null);
		
		JLabel lblPcUartNo = new JLabel("串口号：");
		lblPcUartNo.setBounds(14, 48, 72, 18);
		panelPcUart.add(lblPcUartNo);
		
		combPcUartDevice = new JComboBox<String>();
		combPcUartDevice.setBounds(93, 45, 82, 24);
		panelPcUart.add(combPcUartDevice);
		
		JLabel lblPcBaud = new JLabel("波特率：");
		lblPcBaud.setBounds(14, 88, 72, 18);
		panelPcUart.add(lblPcBaud);
		
		JComboBox<String> combPcUartBaud = new JComboBox<String>();
		combPcUartBaud.setModel(new DefaultComboBoxModel<String>(new String[] {"2400", "4800", "9600", "14400", "19200", "38400", "57600", "115200", "230400", "380400", "460800"}));
		// Index 7 of the list is 115200, the default PC baud rate.
		combPcUartBaud.setSelectedIndex(7);
		combPcUartBaud.setBounds(93, 85, 148, 24);
		panelPcUart.add(combPcUartBaud);
		
		JLabel lblPcDatabits = new JLabel("数据位：");
		lblPcDatabits.setBounds(14, 128, 72, 18);
		panelPcUart.add(lblPcDatabits);
		
		JComboBox<String> combPcUartDatabits = new JComboBox<String>();
		combPcUartDatabits.setModel(new DefaultComboBoxModel<String>(new String[] {"5", "6", "7", "8"}));
		// Index 3 selects 8 data bits.
		combPcUartDatabits.setSelectedIndex(3);
		combPcUartDatabits.setBounds(93, 125, 148, 24);
		panelPcUart.add(combPcUartDatabits);
		
		JLabel lblPcParity = new JLabel("校验位：");
		lblPcParity.setBounds(14, 168, 72, 18);
		panelPcUart.add(lblPcParity);
		
		JComboBox<String> combPcUartParity = new JComboBox<String>();
		combPcUartParity.setModel(new DefaultComboBoxModel<String>(new String[] {"None", "EVEN", "ODD"}));
		combPcUartParity.setSelectedIndex(0);
		combPcUartParity.setBounds(93, 165, 148, 24);
		panelPcUart.add(combPcUartParity);
		
		JLabel lblPcStopbits = new JLabel("停止位：");
		lblPcStopbits.setBounds(14, 208, 72, 18);
		panelPcUart.add(lblPcStopbits);
		
		JComboBox<String> combPcUartStopbits = new JComboBox<String>();
		combPcUartStopbits.setModel(new DefaultComboBoxModel<String>(new String[] {"1", "2"}));
		combPcUartStopbits.setSelectedIndex(0);
		combPcUartStopbits.setBounds(93, 205, 148, 24);
		panelPcUart.add(combPcUartStopbits);
		
		btnPcUartOpen = new JButton("打开串口");
		// On each click the five PC port values go into device and into SerialItf.set before the
		// open-or-close branch runs, even when the click closes the port. Integer.parseInt does
		// not throw here, because these combos only hold numeric strings.
		btnPcUartOpen.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SerialItf serialItf = SerialItf.sharedInstance();
				device.pcCOM = (String)combPcUartDevice.getSelectedItem();
				device.pcBaudrate = Integer.parseInt((String)combPcUartBaud.getSelectedItem());
				device.pcDatabits = Integer.parseInt((String)combPcUartDatabits.getSelectedItem());
				device.pcStopbits = Integer.parseInt((String)combPcUartStopbits.getSelectedItem());
				device.pcParity = (String)combPcUartParity.getSelectedItem();
				serialItf.set((String)combPcUartDevice.getSelectedItem(), Integer.parseInt((String)combPcUartBaud.getSelectedItem()),
						Integer.parseInt((String)combPcUartDatabits.getSelectedItem()), Integer.parseInt((String)combPcUartStopbits.getSelectedItem()),
						(String)combPcUartParity.getSelectedItem());
				// The button label doubles as the port state: the open label means connect, any
				// other label means disconnect, and updateButtons keeps the label in step.
				if( btnPcUartOpen.getText().equals("打开串口")){
					if( serialItf.connect()){
						ELog.Log(ELog.SCREENLOG, "UART Connected!");
						updateButtons(true);
					}else{
						// A failed connect leaves the label and the disabled device buttons
						// unchanged, so the user can simply click again.
						ELog.Log(ELog.SCREENLOG, "UART Connect Failed!");
					}
				}else{
					serialItf.disconnect();
					ELog.Log(ELog.SCREENLOG, "UART disConnected!");
					updateButtons(false);
				}
			}
		});
		btnPcUartOpen.setBounds(30, 259, 195, 27);
		panelPcUart.add(btnPcUartOpen);
		
		btnReadDevice = new JButton("读设备参数");
		// Disabled until a port is open; updateButtons enables it together with the other device
		// buttons.
		btnReadDevice.setEnabled(false);
		btnReadDevice.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Waiting.showView(getBounds());
				// Reading always sends the get-in command first, even if the device is already in
				// command mode, and only then reads the full configuration.
				device.cmdGetinCmd(new DevCmdCB(){
					@Override
					public void cb(boolean state) {
						if( state){
							System.out.println("GetinCmd OK!");
							device.readConfig(new DevCmdCB(){
								@Override
								public void cb(boolean state) {
									// The readConfig state is not checked: the view is hidden and
									// the form is redrawn from device whether the read succeeded
									// or not.
									Waiting.hideView();
									System.out.println("ReadUart End!");
									updateDevice();
								}
							});
						}else{
							ELog.Log(ELog.SCREENLOG, "GetinCmd failed!");
							Waiting.hideView();
						}
					}
				});
			}
		});
		btnReadDevice.setBounds(30, 299, 98, 27);
		panelPcUart.add(btnReadDevice);
		
		JButton btnPcUartUpdate = new JButton("刷新");
		btnPcUartUpdate.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Rebuilds the list from the ports present now; with none the model becomes empty
				// and no index is selected, since setSelectedIndex(0) would be out of range.
				String[] comList = getPcUartList();
				combPcUartDevice.setModel(new DefaultComboBoxModel<String>(comList));
				if( comList.length > 0){
					combPcUartDevice.setSelectedIndex(0);
				}
			}
		});
		btnPcUartUpdate.setBounds(178, 44, 63, 27);
		panelPcUart.add(btnPcUartUpdate);
		
		btnDevClear = new JButton("清除数据");
		btnDevClear.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Resets the device model, then redraws every form control from it.
				device.clear();
				updateDevice();
			}
		});
		btnDevClear.setEnabled(false);
		btnDevClear.setBounds(132, 299, 93, 27);
		panelPcUart.add(btnDevClear);
		
		JPanel panelDevice = new JPanel();
		panelDevice.setLayout(null);
		panelDevice.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "设备参数", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelDevice.setBounds(283, 13, 698, 470);
		contentPanel.add(panelDevice);
		
		JPanel panelDevUart = new JPanel();
		panelDevUart.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "串口参数", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelDevUart.setBounds(14, 26, 255, 162);
		panelDevice.add(panelDevUart);
		panelDevUart.setLayout(null);
		
		JLabel lblUartBaud = new JLabel("波特率：");
		lblUartBaud.setBounds(14, 26, 72, 18);
		panelDevUart.add(lblUartBaud);
		
		combUartBaud = new JComboBox<String>();
		combUartBaud.setModel(new DefaultComboBoxModel<String>(new String[] {"2400", "4800", "9600", "14400", "19200", "38400", "57600", "115200", "230400", "380400", "460800"}));
		combUartBaud.setSelectedIndex(7);
		combUartBaud.setBounds(93, 23, 139, 24);
		panelDevUart.add(combUartBaud);
		
		JLabel lblUartDatabits = new JLabel("数据位：");
		lblUartDatabits.setBounds(14, 60, 72, 18);
		panelDevUart.add(lblUartDatabits);
		
		combUartDatabits = new JComboBox<String>();
		combUartDatabits.setModel(new DefaultComboBoxModel<String>(new String[] {"5", "6", "7", "8"}));
		combUartDatabits.setSelectedIndex(3);
		combUartDatabits.setBounds(93, 57, 139, 24);
		panelDevUart.add(combUartDatabits);
		
		JLabel lblUartParity = new JLabel("校验位：");
		lblUartParity.setBounds(14, 94, 72, 18);
		panelDevUart.add(lblUartParity);
		
		combUartParity = new JComboBox<String>();
		combUartParity.setModel(new DefaultComboBoxModel<String>(new String[] {"None", "EVEN", "ODD"}));
		combUartParity.setSelectedIndex(0);
		combUartParity.setBounds(93, 91, 139, 24);
		panelDevUart.add(combUartParity);
		
		JLabel lblUartStopbits = new JLabel("停止位：");
		lblUartStopbits.setBounds(14, 128, 72, 18);
		panelDevUart.add(lblUartStopbits);
		
		combUartStopbits = new JComboBox<String>();
		combUartStopbits.setModel(new DefaultComboBoxModel<String>(new String[] {"1", "2"}));
		combUartStopbits.setSelectedIndex(0);
		combUartStopbits.setBounds(93, 125, 139, 24);
		panelDevUart.add(combUartStopbits);
		
		JPanel panelSockA = new JPanel();
		panelSockA.setLayout(null);
		panelSockA.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "SocketA 参数", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelSockA.setBounds(283, 26, 406, 136);
		panelDevice.add(panelSockA);
		
		JLabel lblSockaProtocol = new JLabel("工作模式:");
		lblSockaProtocol.setBounds(14, 26, 72, 18);
		panelSockA.add(lblSockaProtocol);
		
		combSockaProtocol = new JComboBox<String>();
		combSockaProtocol.setModel(new DefaultComboBoxModel<String>(new String[] {"None", "TCP", "UDP"}));
		combSockaProtocol.setSelectedIndex(0);
		combSockaProtocol.setBounds(93, 23, 100, 24);
		// Only SELECTED events are handled, because a change of selection also fires a DESELECTED
		// event for the old item; this way the handler runs once per change.
		combSockaProtocol.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.SELECTED) {
					comboSockProtocolChanged("A");
				}
			}
		});
		panelSockA.add(combSockaProtocol);
		
		JLabel lblIp = new JLabel("IP/域名:");
		lblIp.setBounds(14, 60, 72, 18);
		panelSockA.add(lblIp);
		
		JLabel lblSockaPort = new JLabel("端口:");
		lblSockaPort.setBounds(207, 26, 53, 18);
		panelSockA.add(lblSockaPort);
		
		txtSockaAddress = new JTextField();
		txtSockaAddress.setHorizontalAlignment(SwingConstants.RIGHT);
		// Address and port start disabled because the default protocol is None;
		// comboSockProtocolChanged and updateDevice enable them for TCP or UDP.
		txtSockaAddress.setEnabled(false);
		txtSockaAddress.setEditable(false);
		txtSockaAddress.setBounds(93, 57, 298, 24);
		panelSockA.add(txtSockaAddress);
		txtSockaAddress.setColumns(10);
		
		txtSockaPort = new JTextField();
		txtSockaPort.setEnabled(false);
		txtSockaPort.setEditable(false);
		txtSockaPort.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSockaPort.setColumns(10);
		txtSockaPort.setBounds(274, 23, 117, 24);
		panelSockA.add(txtSockaPort);
		
		JLabel lblSockaMode = new JLabel("模式:");
		lblSockaMode.setBounds(14, 97, 45, 18);
		panelSockA.add(lblSockaMode);
		
		combSockaMode = new JComboBox<String>();
		// The mode combo is enabled only while the protocol is TCP.
		combSockaMode.setEnabled(false);
		combSockaMode.setModel(new DefaultComboBoxModel<String>(new String[] {"LONG", "SHORT"}));
		combSockaMode.setSelectedIndex(0);
		combSockaMode.setBounds(93, 94, 100, 24);
		panelSockA.add(combSockaMode);
		
		panelSockaState = new JPanel();
		panelSockaState.setLayout(null);
		panelSockaState.setBounds(207, 94, 184, 32);
		panelSockA.add(panelSockaState);
		// The status panel with its refresh button is hidden until TCP is selected.
		panelSockaState.setVisible(false);
		
		JLabel lblSockaStateTitle = new JLabel("状态:");
		lblSockaStateTitle.setBounds(0, 4, 38, 18);
		panelSockaState.add(lblSockaStateTitle);
		
		JButton btnSockaRefresh = new JButton("刷新");
		btnSockaRefresh.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				sockRefreshClicked("A");
			}
		});
		btnSockaRefresh.setBounds(121, 0, 63, 27);
		panelSockaState.add(btnSockaRefresh);
		
		lblSockaState = new JLabel("未连接");
		lblSockaState.setBounds(52, 4, 53, 18);
		panelSockaState.add(lblSockaState);
		
		JPanel panelSockB = new JPanel();
		panelSockB.setLayout(null);
		panelSockB.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "SocketB 参数", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelSockB.setBounds(283, 175, 406, 136);
		panelDevice.add(panelSockB);
		
		JLabel lblSockbProtocol = new JLabel("工作模式:");
		lblSockbProtocol.setBounds(14, 26, 72, 18);
		panelSockB.add(lblSockbProtocol);
		
		combSockbProtocol = new JComboBox<String>();
		combSockbProtocol.setModel(new DefaultComboBoxModel<String>(new String[] {"None", "TCP", "UDP"}));
		combSockbProtocol.setSelectedIndex(0);
		combSockbProtocol.setBounds(93, 23, 100, 24);
		combSockbProtocol.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.SELECTED) {
					comboSockProtocolChanged("B");
				}
			}
		});
		panelSockB.add(combSockbProtocol);
		
		JLabel lblSockbIp = new JLabel("IP/域名:");
		lblSockbIp.setBounds(14, 60, 72, 18);
		panelSockB.add(lblSockbIp);
		
		JLabel lblSockbPort = new JLabel("端口:");
		lblSockbPort.setBounds(207, 26, 45, 18);
		panelSockB.add(lblSockbPort);
		
		txtSockbAddress = new JTextField();
		txtSockbAddress.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSockbAddress.setEditable(false);
		txtSockbAddress.setEnabled(false);
		txtSockbAddress.setColumns(10);
		txtSockbAddress.setBounds(93, 57, 298, 24);
		panelSockB.add(txtSockbAddress);
		
		txtSockbPort = new JTextField();
		txtSockbPort.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSockbPort.setEditable(false);
		txtSockbPort.setEnabled(false);
		txtSockbPort.setColumns(10);
		txtSockbPort.setBounds(274, 23, 117, 24);
		panelSockB.add(txtSockbPort);
		
		JLabel lblSockbMode = new JLabel("模式:");
		lblSockbMode.setBounds(14, 97, 45, 18);
		panelSockB.add(lblSockbMode);
		
		combSockbMode = new JComboBox<String>();
		combSockbMode.setEnabled(false);
		combSockbMode.setModel(new DefaultComboBoxModel<String>(new String[] {"LONG", "SHORT"}));
		combSockbMode.setSelectedIndex(0);
		combSockbMode.setBounds(93, 94, 100, 24);
		panelSockB.add(combSockbMode);
		
		panelSockbState = new JPanel();
		panelSockbState.setLayout(null);
		panelSockbState.setBounds(207, 94, 184, 32);
		panelSockB.add(panelSockbState);
		panelSockbState.setVisible(false);
		
		JLabel lblSockbStateTitle = new JLabel("状态:");
		lblSockbStateTitle.setBounds(0, 4, 38, 18);
		panelSockbState.add(lblSockbStateTitle);
		
		JButton btnSockbRefresh = new JButton("刷新");
		btnSockbRefresh.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				sockRefreshClicked("B");
			}
		});
		btnSockbRefresh.setBounds(121, 0, 63, 27);
		panelSockbState.add(btnSockbRefresh);
		
		lblSockbState = new JLabel("未连接");
		lblSockbState.setBounds(52, 4, 53, 18);
		panelSockbState.add(lblSockbState);
		
		JPanel panelSockC = new JPanel();
		panelSockC.setLayout(null);
		panelSockC.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "SocketC 参数", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelSockC.setBounds(283, 324, 406, 136);
		panelDevice.add(panelSockC);
		
		JLabel lblSockcProtocol = new JLabel("工作模式:");
		lblSockcProtocol.setBounds(14, 26, 72, 18);
		panelSockC.add(lblSockcProtocol);
		
		combSockcProtocol = new JComboBox<String>();
		combSockcProtocol.setModel(new DefaultComboBoxModel<String>(new String[] {"None", "TCP", "UDP"}));
		combSockcProtocol.setSelectedIndex(0);
		combSockcProtocol.setBounds(93, 23, 100, 24);
		combSockcProtocol.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if(e.getStateChange() == ItemEvent.SELECTED) {
					comboSockProtocolChanged("C");
				}
			}
		});
		panelSockC.add(combSockcProtocol);
		
		JLabel lblSockcIp = new JLabel("IP/域名:");
		lblSockcIp.setBounds(14, 60, 72, 18);
		panelSockC.add(lblSockcIp);
		
		JLabel lblSockcPort = new JLabel("端口:");
		lblSockcPort.setBounds(207, 26, 55, 18);
		panelSockC.add(lblSockcPort);
		
		txtSockcAddress = new JTextField();
		txtSockcAddress.setEnabled(false);
		txtSockcAddress.setEditable(false);
		txtSockcAddress.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSockcAddress.setColumns(10);
		txtSockcAddress.setBounds(93, 57, 298, 24);
		panelSockC.add(txtSockcAddress);
		
		txtSockcPort = new JTextField();
		txtSockcPort.setEnabled(false);
		txtSockcPort.setEditable(false);
		txtSockcPort.setHorizontalAlignment(SwingConstants.RIGHT);
		txtSockcPort.setColumns(10);
		txtSockcPort.setBounds(276, 23, 115, 24);
		panelSockC.add(txtSockcPort);
		
		JLabel lblSockcMode = new JLabel("模式:");
		lblSockcMode.setBounds(14, 97, 45, 18);
		panelSockC.add(lblSockcMode);
		
		combSockcMode = new JComboBox<String>();
		combSockcMode.setEnabled(false);
		combSockcMode.setModel(new DefaultComboBoxModel<String>(new String[] {"LONG", "SHORT"}));
		combSockcMode.setSelectedIndex(0);
		combSockcMode.setBounds(93, 94, 100, 24);
		panelSockC.add(combSockcMode);
		
		panelSockcState = new JPanel();
		panelSockcState.setBounds(207, 91, 184, 32);
		panelSockC.add(panelSockcState);
		panelSockcState.setLayout(null);
		panelSockcState.setVisible(false);
		
		JLabel lblSockcStateTitle = new JLabel("状态:");
		lblSockcStateTitle.setBounds(0, 4, 38, 18);
		panelSockcState.add(lblSockcStateTitle);
		
		lblSockcState = new JLabel("未连接");
		lblSockcState.setBounds(52, 4, 53, 18);
		panelSockcState.add(lblSockcState);
		
		JButton btnSockcRefresh = new JButton("刷新");
		// Socket C's refresh goes through the SockcRefreshListener class instead of an inline
		// listener, but ends in the same sockRefreshClicked call with id C.
		btnSockcRefresh.addActionListener(new SockcRefreshListener(this));
		btnSockcRefresh.setBounds(119, 0, 63, 27);
		panelSockcState.add(btnSockcRefresh);
		
		JPanel panelSim = new JPanel();
		panelSim.setBounds(14, 201, 264, 259);
		panelDevice.add(panelSim);
		panelSim.setLayout(null);
		panelSim.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "SIM卡参数", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		
		JLabel lblCimi = new JLabel("CIMI:");
		lblCimi.setBounds(14, 26, 72, 18);
		panelSim.add(lblCimi);
		
		JLabel lblCcid = new JLabel("CCID:");
		lblCcid.setBounds(14, 60, 72, 18);
		panelSim.add(lblCcid);
		
		JLabel lblLinkState = new JLabel("链接状态:");
		lblLinkState.setBounds(14, 94, 72, 18);
		panelSim.add(lblLinkState);
		
		JLabel lblRsi = new JLabel("信号强度:");
		lblRsi.setBounds(14, 128, 72, 18);
		panelSim.add(lblRsi);
		
		// The SIM and network fields are only written by updateDeviceNetWork; this class never
		// reads their text back.
		txtCimi = new JTextField();
		txtCimi.setBounds(99, 23, 151, 24);
		panelSim.add(txtCimi);
		txtCimi.setColumns(10);
		
		txtCcid = new JTextField();
		txtCcid.setColumns(10);
		txtCcid.setBounds(99, 57, 151, 24);
		panelSim.add(txtCcid);
		
		txtState = new JTextField();
		txtState.setColumns(10);
		txtState.setBounds(99, 91, 151, 24);
		panelSim.add(txtState);
		
		txtRsi = new JTextField();
		txtRsi.setColumns(10);
		txtRsi.setBounds(99, 125, 151, 24);
		panelSim.add(txtRsi);
		
		JLabel lblWanIp = new JLabel("网络IP:");
		lblWanIp.setBounds(14, 162, 72, 18);
		panelSim.add(lblWanIp);
		
		txtWanIp = new JTextField();
		txtWanIp.setColumns(10);
		txtWanIp.setBounds(99, 159, 151, 24);
		panelSim.add(txtWanIp);
		
		btnRefresh = new JButton("刷新");
		btnRefresh.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Waiting.showView(getBounds());
				// When device already reports command mode, the get-in step is skipped; both paths
				// hide the waiting view and call updateDeviceNetWork on success.
				if( device.isIncmd()){
					device.updateNetWorkState(new DevCmdCB(){
						@Override
						public void cb(boolean state) {
							Waiting.hideView();
							if( state){
								System.out.println("updateNetWorkState End!");
								updateDeviceNetWork();
							}else{
								ELog.Log(ELog.SCREENLOG, "updateNetWorkState failed!");
							}
						}
					});
				}else{
					device.cmdGetinCmd(new DevCmdCB(){
						@Override
						public void cb(boolean state) {
							if( state){
								System.out.println("GetinCmd OK!");
								device.updateNetWorkState(new DevCmdCB(){
									@Override
									public void cb(boolean state) {
										Waiting.hideView();
										if( state){
											System.out.println("ReadUart End!");
											updateDeviceNetWork();
										}else{
											ELog.Log(ELog.SCREENLOG, "updateNetWorkState failed!");
										}
									}
								});
							}else{
								ELog.Log(ELog.SCREENLOG, "GetinCmd failed!");
								Waiting.hideView();
							}
						}
					});
				}
			}
		});
		btnRefresh.setEnabled(false);
		btnRefresh.setBounds(34, 207, 195, 27);
		panelSim.add(btnRefresh);
		
		JPanel panelButtons = new JPanel();
		panelButtons.setLayout(null);
		panelButtons.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		panelButtons.setBounds(14, 365, 255, 118);
		contentPanel.add(panelButtons);
		
		btnRestart = new JButton("设备重启");
		btnRestart.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Restart shows no waiting view and logs its end whatever state the callback
				// reports.
				device.cmdRestart(new DevCmdCB(){
					@Override
					public void cb(boolean state) {
						ELog.Log(ELog.SCREENLOG, "Restart End!");
					}
				});
			}
		});
		btnRestart.setEnabled(false);
		btnRestart.setBounds(33, 9, 98, 27);
		panelButtons.add(btnRestart);
		
		btnReload = new JButton("恢复出厂设置");
		btnReload.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Waiting.showView(getBounds());
				// Factory reset only logs its outcome; the form is not redrawn afterwards.
				device.cmdReload(new DevCmdCB(){
					@Override
					public void cb(boolean state) {
						Waiting.hideView();
						if( state){
							ELog.Log(ELog.SCREENLOG, "cmdReload OK!");
						}else{
							ELog.Log(ELog.SCREENLOG, "cmdReload Failed!");
						}
					}
				});
			}
		});
		btnReload.setEnabled(false);
		btnReload.setBounds(33, 45, 195, 27);
		panelButtons.add(btnReload);
		
		btnSetConfig = new JButton("确认设置");
		btnSetConfig.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				doDeviceSet();
			}
		});
		btnSetConfig.setEnabled(false);
		btnSetConfig.setBounds(33, 81, 195, 27);
		panelButtons.add(btnSetConfig);
		
		btnDetail = new JButton("高级设置");
		btnDetail.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog gets the frame bounds and the same shared device object.
				DlgDetail dlg = new DlgDetail(getBounds(), device);
				dlg.setVisible(true);
			}
		});
		btnDetail.setEnabled(false);
		btnDetail.setBounds(135, 9, 93, 27);
		panelButtons.add(btnDetail);
		
		JPanel panelLog = new JPanel();
		panelLog.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "操作记录", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panelLog.setBounds(14, 496, 967, 195);
		contentPanel.add(panelLog);
		panelLog.setLayout(null);
		
		JButton btnClear = new JButton("清除");
		btnClear.addActionListener(new LogClearListener(this));
		btnClear.setBounds(831, 155, 122, 27);
		panelLog.add(btnClear);
		
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setBounds(14, 27, 939, 127);
		panelLog.add(scrollPane);
		
		txtLog = new JTextArea();
		scrollPane.setViewportView(txtLog);
		txtLog.setEditable(false);
		
		ELog.registTextArea(txtLog);
		// Runs last, after combPcUartDevice exists, to fill the port list once at startup.
		init();
	}

	/**
	 * Fills the PC port combo at startup; when no ports exist it keeps the combo's initial empty
	 * model, like the refresh button does.
	 */
	private void init(){
		// 初始化串口列表
		String[] comList = getPcUartList();
		if( comList.length > 0){
			combPcUartDevice.setModel(new DefaultComboBoxModel<String>(comList));
			combPcUartDevice.setSelectedIndex(0);
		}
	}
	
	/**
	 * Walks every key in the UIManager defaults and replaces only the values that are
	 * FontUIResource, so colours, borders and other defaults stay as they were.
	 */
	private void InitGlobalFont(Font font) {
		FontUIResource fontRes = new FontUIResource(font);
		for( Enumeration<Object> keys = UIManager.getDefaults().keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			Object value = UIManager.get(key);
			if( value instanceof FontUIResource) {
				UIManager.put(key, fontRes);
			}
		}
	}
	
	/**
	 * Keeps the current size and centres it on the given rectangle, clamping left and top to 0.
	 * Example: a 1920x1080 screen has centre (960,540), so the 1013x751 frame goes to left
	 * 960-506=454 and top 540-375=165; on an 800x600 screen both values would be negative and
	 * become 0.
	 */
	private void updateBounds(Rectangle bounds){
		Rectangle boundsNow = this.getBounds();
		int centx = (int)bounds.getCenterX();
		int centy = (int)bounds.getCenterY();
		int width = (int)boundsNow.getWidth();
		int height = (int)boundsNow.getHeight();
		int left = (centx-width/2) > 0 ? (centx-width/2) : 0;
		int top = (centy-height/2) > 0 ? (centy-height/2) : 0;
		this.setBounds(left, top, width, height);
	}
	
	/**
	 * Returns the names of the available serial ports in enumeration order, or an empty array
	 * (never null) when there are none.
	 */
	private String[] getPcUartList(){
		String[] uartList = null;
		ArrayList<CommPortIdentifier> comList = this.getAvailableSerialPorts();
		int len = comList.size();
		if( len != 0){
			uartList = new String[len];
			for( int i = 0; i < len; i++){
				CommPortIdentifier com = comList.get(i);
				uartList[i] = com.getName();
			}
		}else{
			uartList = new String[0];
		}
		return uartList;
	}
	
    /**
     * Keeps only identifiers whose type is PORT_SERIAL from the gnu.io port enumeration; other
     * port types match no case of the switch and are skipped.
     */
    public ArrayList<CommPortIdentifier> getAvailableSerialPorts() {  
        ArrayList<CommPortIdentifier> ports = new ArrayList<>();
        Enumeration thePorts = CommPortIdentifier.getPortIdentifiers();  
        while (thePorts.hasMoreElements()) {  
        	CommPortIdentifier com = (CommPortIdentifier) thePorts.nextElement();  
            switch (com.getPortType()) {  
            case CommPortIdentifier.PORT_SERIAL:  
                try {  
                	ports.add(com);
                } catch (Exception e) {  
                	System.out.println("Failed to open port " +  com.getName() + e);
                }  
            }  
        }
        
        return ports;
    }
	
    /**
     * Redraws the whole form from device: the UART combos, the SIM/network fields, then for each
     * socket its protocol, enabled fields, TCP status label, address, port and mode.
     */
    private void updateDevice(){
		// Uart
    	combUartBaud.setModel(new DefaultComboBoxModel<String>(new String[] {"2400", "4800", "9600", "14400", "19200", "38400", "57600", "115200", "230400", "380400", "460800"}));
		// The model has just been rebuilt, so its selection is the first entry, 2400; a baud value
		// not in the list leaves 2400 selected, because a non-editable combo ignores unknown
		// items. The other combos keep their previous selection in the same case.
		combUartBaud.setSelectedItem(""+device.uart_baudrate);
		combUartDatabits.setSelectedItem(""+device.uart_databits);
		combUartStopbits.setSelectedItem(""+device.uart_stopbits);
		combUartParity.setSelectedItem(device.uart_parity);
		
		// Network
		updateDeviceNetWork();
		
		// SocketA
		combSockaProtocol.setSelectedItem(device.socketA.protocol);
		// If the protocol changed, the setSelectedItem above has already run
		// comboSockProtocolChanged through the item listener; these lines set the same state again
		// so it also holds when the protocol did not change, and they add the TCP link label.
		if(!device.socketA.protocol.equals("None")) {
			txtSockaAddress.setEnabled(true);
			txtSockaAddress.setEditable(true);
			txtSockaPort.setEnabled(true);
			txtSockaPort.setEditable(true);
		}else {
			txtSockaAddress.setEnabled(false);
			txtSockaAddress.setEditable(false);
			txtSockaPort.setEnabled(false);
			txtSockaPort.setEditable(false);
		}
		if(device.socketA.protocol.equals("TCP")){
			panelSockaState.setVisible(true);
			// A false tcpLink shows the not-connected text and a true one shows the connected
			// text, the same mapping that updateDeviceSockState uses.
			if( !device.socketA.tcpLink){
				lblSockaState.setText("未连接");
			}else{
				lblSockaState.setText("已连接");
			}
			combSockaMode.setEnabled(true);
		}else {
			panelSockaState.setVisible(false);
			combSockaMode.setEnabled(false);
		}
		// Address, port and mode are written even when disabled, so a None socket still shows its
		// stored values; a port of 0 is shown as "0".
		txtSockaAddress.setText(device.socketA.ip);
		txtSockaPort.setText(""+device.socketA.port);
		combSockaMode.setSelectedItem(device.socketA.mode);
		
		// SocketB
		combSockbProtocol.setSelectedItem(device.socketB.protocol);
		if(!device.socketB.protocol.equals("None")) {
			txtSockbAddress.setEnabled(true);
			txtSockbPort.setEnabled(true);
			txtSockbAddress.setEditable(true);
			txtSockbPort.setEditable(true);
		}else {
			txtSockbAddress.setEnabled(false);
			txtSockbPort.setEnabled(false);
			txtSockbAddress.setEditable(false);
			txtSockbPort.setEditable(false);
		}
		if(device.socketB.protocol.equals("TCP")){
			panelSockbState.setVisible(true);
			if( !device.socketB.tcpLink){
				lblSockbState.setText("未连接");
			}else{
				lblSockbState.setText("已连接");
			}
			combSockbMode.setEnabled(true);
		}else {
			panelSockbState.setVisible(false);
			combSockbMode.setEnabled(false);
		}
		txtSockbAddress.setText(device.socketB.ip);
		txtSockbPort.setText(""+device.socketB.port);
		combSockbMode.setSelectedItem(device.socketB.mode);
		
		// SocketC
		combSockcProtocol.setSelectedItem(device.socketC.protocol);
		if(!device.socketC.protocol.equals("None")) {
			txtSockcAddress.setEnabled(true);
			txtSockcPort.setEnabled(true);
			txtSockcAddress.setEditable(true);
			txtSockcPort.setEditable(true);
		}else {
			txtSockcAddress.setEnabled(false);
			txtSockcPort.setEnabled(false);
			txtSockcAddress.setEditable(false);
			txtSockcPort.setEditable(false);
		}
		if(device.socketC.protocol.equals("TCP")){
			panelSockcState.setVisible(true);
			if( !device.socketC.tcpLink){
				lblSockcState.setText("未连接");
			}else{
				lblSockcState.setText("已连接");
			}
			combSockcMode.setEnabled(true);
		}else {
			panelSockcState.setVisible(false);
			combSockcMode.setEnabled(false);
		}
		txtSockcAddress.setText(device.socketC.ip);
		txtSockcPort.setText(""+device.socketC.port);
		combSockcMode.setSelectedItem(device.socketC.mode);
	}
    
	/**
	 * Sets the open button's label, which the open handler reads as the port state, and enables or
	 * disables all seven device action buttons together.
	 */
	public void updateButtons(boolean connected){
		if( connected){
			btnPcUartOpen.setText("关闭串口");
		}else{
			btnPcUartOpen.setText("打开串口");
		}
		btnReadDevice.setEnabled(connected);
		btnDevClear.setEnabled(connected);
		btnRefresh.setEnabled(connected);
		btnReload.setEnabled(connected);
		btnRestart.setEnabled(connected);
		btnSetConfig.setEnabled(connected);
		btnDetail.setEnabled(connected);
	}
	
	/**
	 * Copies the SIM and network values from device into their text fields; it is shared by the
	 * refresh button, updateDevice and the network callback classes.
	 */
	final void updateDeviceNetWork() {
		txtCimi.setText(device.cimi_string);
		txtCcid.setText(device.gcid_number);
		txtState.setText(device.network_state);
		txtRsi.setText(""+device.network_rsi);
		txtWanIp.setText(device.wanIp);
	}
	
	/**
	 * Changes only the connection label of socket A, B or C from its tcpLink flag; any other id
	 * changes nothing. The socket refresh callbacks call it after cmdReadTcpLink.
	 */
	final void updateDeviceSockState(String sockId) {
		if( sockId.equals("A")) {
			if( !device.socketA.tcpLink){
				lblSockaState.setText("未连接");
			}else{
				lblSockaState.setText("已连接");
			}
		}else if( sockId.equals("B")) {
			if( !device.socketB.tcpLink){
				lblSockbState.setText("未连接");
			}else{
				lblSockbState.setText("已连接");
			}
		}else if( sockId.equals("C")) {
			if( !device.socketC.tcpLink){
				lblSockcState.setText("未连接");
			}else{
				lblSockcState.setText("已连接");
			}
		}
	}
	
    /**
     * Applies a protocol choice to one socket's controls: None disables address and port, TCP or
     * UDP enables them, and only TCP shows the status panel and enables the mode combo. Nothing is
     * stored in device here; only doSocketSet writes the values.
     */
    private void comboSockProtocolChanged(String sockId) {
    	if( sockId.equals("A")) {
    		String proto = (String)combSockaProtocol.getSelectedItem();
			if(!proto.equals("None")) {
				txtSockaAddress.setEnabled(true);
				txtSockaAddress.setEditable(true);
				txtSockaPort.setEnabled(true);
				txtSockaPort.setEditable(true);
			}else {
				txtSockaAddress.setEnabled(false);
				txtSockaAddress.setEditable(false);
				txtSockaPort.setEnabled(false);
				txtSockaPort.setEditable(false);
			}
			if(proto.equals("TCP")){
				panelSockaState.setVisible(true);
				combSockaMode.setEnabled(true);
			}else {
				panelSockaState.setVisible(false);
				combSockaMode.setEnabled(false);
			}
    	}else if( sockId.equals("B")){
    		String proto = (String)combSockbProtocol.getSelectedItem();
			if(!proto.equals("None")) {
				txtSockbAddress.setEnabled(true);
				txtSockbAddress.setEditable(true);
				txtSockbPort.setEnabled(true);
				txtSockbPort.setEditable(true);
			}else {
				txtSockbAddress.setEnabled(false);
				txtSockbAddress.setEditable(false);
				txtSockbPort.setEnabled(false);
				txtSockbPort.setEditable(false);
			}
			if(proto.equals("TCP")){
				panelSockbState.setVisible(true);
				combSockbMode.setEnabled(true);
			}else {
				panelSockbState.setVisible(false);
				combSockbMode.setEnabled(false);
			}
    	}else if( sockId.equals("C")) {
    		String proto = (String)combSockcProtocol.getSelectedItem();
			if(!proto.equals("None")) {
				txtSockcAddress.setEnabled(true);
				txtSockcAddress.setEditable(true);
				txtSockcPort.setEnabled(true);
				txtSockcPort.setEditable(true);
			}else {
				txtSockcAddress.setEnabled(false);
				txtSockcAddress.setEditable(false);
				txtSockcPort.setEnabled(false);
				txtSockcPort.setEditable(false);
			}
			if(proto.equals("TCP")){
				panelSockcState.setVisible(true);
				combSockcMode.setEnabled(true);
			}else {
				panelSockcState.setVisible(false);
				combSockcMode.setEnabled(false);
			}
    	}
    }

	
	/**
	 * Shows the waiting view, then reads the TCP link of socket sockId, sending get-in first when
	 * the device is not in command mode; the callback classes hide the view and redraw the label.
	 */
	final void sockRefreshClicked(String sockId) {
		Waiting.showView(this.getBounds());
		if( device.isIncmd()){
			device.cmdReadTcpLink(new SockRefreshCallback(this, sockId), sockId);
		}else{
			device.cmdGetinCmd(new SockRefreshGetinCallback(this, sockId));
		}
	}
    
    /**
     * If the device is already in command mode the write runs at once, and _doDeviceSet shows the
     * waiting view itself. Otherwise the view is shown here and get-in runs first, with
     * DeviceSetGetinCallback calling _doDeviceSet on success.
     */
    private void doDeviceSet() {
    	if( device.isIncmd()){
    		this._doDeviceSet();
		}else{
			Waiting.showView(this.getBounds());
			device.cmdGetinCmd(new DeviceSetGetinCallback(this));
		}
    }
    
    /**
     * Writes in a fixed order: UART, then socket A, B and C, each step starting only from the
     * previous step's success callback. The first failure logs which step failed, hides the view
     * and ends the chain; groups written before it stay applied.
     */
    final void _doDeviceSet() {
    	Waiting.showView(this.getBounds());
		this.doUartSet( new DevCmdCB(){
			@Override
			public void cb(boolean state) {
				if( state){
					doSocketSet(new DevCmdCB(){
						@Override
						public void cb(boolean state) {
							if( state){
								doSocketSet(new DevCmdCB(){
									@Override
									public void cb(boolean state) {
										if( state){
											doSocketSet(new DevCmdCB(){
												@Override
												public void cb(boolean state) {
													// The last callback hides the view before logging,
													// whether socket C succeeded or failed.
													Waiting.hideView();
													if( state){
														ELog.Log(ELog.SCREENLOG, "doDeviceSet End");
													}else{
														ELog.Log(ELog.SCREENLOG, "doSocketSet C Failed");
													}
												}
											}, "C");
										}else{
											ELog.Log(ELog.SCREENLOG, "doSocketSet B Failed");
											Waiting.hideView();
										}
									}
								}, "B");
							}else{
								ELog.Log(ELog.SCREENLOG, "doSocketSet A Failed");
								Waiting.hideView();
							}
						}
					}, "A");
				}else{
					ELog.Log(ELog.SCREENLOG, "doUartSet Failed");
					Waiting.hideView();
				}
			}
		});
    }
    
    /**
     * If all four UART combos match device, it reports success without sending anything. Otherwise
     * it stores the new values in device, sends cmdSetUart and restores the saved values on
     * failure. Example: device holds 115200 and the form shows 9600, so the command is sent; if it
     * fails, device goes back to 115200.
     */
    private void doUartSet(final DevCmdCB cb){
    	int baudrate = Integer.parseInt((String)combUartBaud.getSelectedItem());
    	int databits = Integer.parseInt((String)combUartDatabits.getSelectedItem());
    	int stopbits = Integer.parseInt((String)combUartStopbits.getSelectedItem());
    	String parity = (String)combUartParity.getSelectedItem();
    	if( (device.uart_baudrate == baudrate) && (device.uart_databits == databits) &&
    			(device.uart_stopbits == stopbits) && (device.uart_parity.equals(parity))){
    		if( cb != null){
    			cb.cb(true);
    		}
    	}else{
    		// The old values are captured in finals so the callback can restore them.
    		final int tmpBaud = device.uart_baudrate;
    		final int tmpData = device.uart_databits;
    		final int tmpStop = device.uart_stopbits;
    		final String tmpParity = device.uart_parity;
    		
    		// Set before the command call, which takes only a callback and no values.
    		device.uart_baudrate = baudrate;
    		device.uart_databits = databits;
    		device.uart_stopbits = stopbits;
    		device.uart_parity = parity;
    		device.cmdSetUart(new DevCmdCB() {
				@Override
				public void cb(boolean state) {
					if( state == false){
						device.uart_baudrate = tmpBaud;
			    		device.uart_databits = tmpData;
			    		device.uart_stopbits = tmpStop;
			    		device.uart_parity = tmpParity;
					}
					// cb may be null; when it is present, the command's state is passed on
					// unchanged.
					if( cb != null){
		    			cb.cb(state);
		    		}
				}
			});
    	}
    }
    
    /**
     * Reads socket sockId's form values, reports success without a command when they match the
     * stored socket, and otherwise stores them, sends cmdSetSocket and rolls back on failure. An
     * id other than A, B or C returns without calling cb.
     */
    final void doSocketSet(final DevCmdCB cb, final String sockId){
    	final DevSocket socket;
    	String protocol;
    	String str;
    	int port;
    	String ip;
    	String mode;
    	// The catch reports failure through cb before any field of socket has changed.
    	try{
    		if( sockId.equals("A")){
    			socket = device.socketA;
    			protocol = (String)combSockaProtocol.getSelectedItem();
    			str = txtSockaPort.getText();
    			// An empty port field is sent as port 0; non-numeric text fails this step.
    			if( str == null || str.isEmpty()){
    				port = 0;
    			}else{
    				port = Integer.parseInt(str);
    			}
    			ip = txtSockaAddress.getText();
    			mode = (String)combSockaMode.getSelectedItem();
    		}else if( sockId.equals("B")){
    			socket = device.socketB;
    			protocol = (String)combSockbProtocol.getSelectedItem();
    			str = txtSockbPort.getText();
    			if( str == null || str.isEmpty()){
    				port = 0;
    			}else{
    				port = Integer.parseInt(str);
    			}
    			ip = txtSockbAddress.getText();
    			mode = (String)combSockbMode.getSelectedItem();
    		}else if( sockId.equals("C")){
    			socket = device.socketC;
    			protocol = (String)combSockcProtocol.getSelectedItem();
    			str = txtSockcPort.getText();
    			if( str == null || str.isEmpty()){
    				port = 0;
    			}else{
    				port = Integer.parseInt(str);
    			}
    			ip = txtSockcAddress.getText();
    			mode = (String)combSockcMode.getSelectedItem();
    		}else{
    			return;
    		}
    	}catch( NumberFormatException e){
    		if( cb != null){
    			cb.cb(false);
    		}
    		return;
    	}
    	// The stored values are kept so the failure callback can restore them.
    	final String tmpProto = socket.protocol;
    	final int tmpPort = socket.port;
    	final String tmpIp = socket.ip;
    	final String tmpMode = socket.mode;
    	// Two entries match when the protocols are equal and the protocol is None (address, port
    	// and mode are then ignored), or port and address are equal and, for TCP, the mode is too;
    	// UDP ignores mode. Example: stored TCP LONG and form TCP SHORT with the same port and
    	// address, so the command is sent.
    	if( tmpProto.equals(protocol) && (protocol.equals("None") || (tmpPort == port && tmpIp.equals(ip) && 
    			(protocol.equals("UDP") || tmpMode.equals(mode))))){
    		if( cb != null){
    			cb.cb(true);
    		}
    	}else{
    		// All four values are stored even for None, so the contents of the disabled address,
    		// port and mode fields also end up in device.
    		socket.protocol = protocol;
    		socket.port = port;
    		socket.ip = ip;
    		socket.mode = mode;
    		device.cmdSetSocket(new DevCmdCB(){
				@Override
				public void cb(boolean state) {
					// On failure all four socket fields return to their earlier values before cb
					// is told.
					if( state == false){
						socket.protocol = tmpProto;
						socket.port = tmpPort;
						socket.ip = tmpIp;
						socket.mode = tmpMode;
					}
					if( cb != null){
		    			cb.cb(state);
		    		}
				}
    		}, sockId);
    	}
    }
}
