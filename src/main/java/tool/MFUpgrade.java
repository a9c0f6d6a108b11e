/*
 * Provides a Swing window that upgrades a module's firmware over a serial port when the module
 * reports a version different from the target version. The constructor builds the form and fills
 * the target version and file path from the shared Prof settings, and the start button opens the
 * port and schedules doStart on a timer thread. doStart runs a small state machine in
 * actionStatus, and its command helpers send a device command and then wait on the one-permit
 * mSignal until that command's callback releases it. An upgrade sends the upgrade command and runs
 * doXmodem on a second timer thread while the worker polls Xmodem. The stop button ends the loop
 * through the volatile started flag.
 */
package tool;

import gnu.io.CommPortIdentifier;

import iot.DevCmdCB;
import iot.Device;
import iot.Xmodem;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import serial.SerialItf;

import ui.DlgAlert;

import util.ELog;
import util.EUtil;

public class MFUpgrade extends JFrame {

	private static final long serialVersionUID = 1L;
	private JPanel contentPane;
	private JTextField txtVersion;
	private JTextField txtFile;
	/**
	 * The button handler writes this on the event thread and the worker loop reads it on the timer
	 * thread, so volatile lets the loop see a stop at its next check.
	 */
	private volatile boolean started = false;
	/**
	 * Holds the port settings copied by initUart, which doXmodem uses to restore the link, and the
	 * version that doStart compares after readVersion.
	 */
	private Device device = new Device();
	private JProgressBar progressBar;
	private JComboBox<String> combCOM;
	private JComboBox<String> combBaudrate;
	private JComboBox<String> combDataBits;
	private JComboBox<String> combParity;
	private JComboBox<String> combStopBits;
	private JLabel lblStatus;
	private JLabel lblVersion;

	/**
	 * Starts the upgrade tool, centred on the screen.
	 */
	public static void main(String[] args) {
		// Builds the frame on the Swing event thread and passes the full screen size so that
		// updateBounds can centre the frame.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				MFUpgrade frame = new MFUpgrade(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
				frame.setVisible(true);
			}
		});
	}

	/**
	 * Create the frame.
	 */
	public MFUpgrade(Rectangle bounds) {
		setTitle("升级工具 V1.0");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// updateBounds keeps only this width and height and replaces the position at once.
		setBounds(100, 100, 528, 406);
		updateBounds(bounds);
		
		contentPane = new JPanel();
		contentPane.setBorder(new EmptyBorder(5, 5, 5, 5));
		setContentPane(contentPane);
		contentPane.setLayout(null);
		
		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "设置", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel.setBounds(14, 13, 488, 100);
		contentPane.add(panel);
		panel.setLayout(null);
		
		JLabel lblVer = new JLabel("版本：");
		lblVer.setBounds(14, 29, 72, 18);
		panel.add(lblVer);
		
		txtVersion = new JTextField();
		txtVersion.setBounds(82, 26, 173, 24);
		panel.add(txtVersion);
		txtVersion.setColumns(10);
		
		JLabel lblFile = new JLabel("文件:");
		lblFile.setBounds(14, 63, 72, 18);
		panel.add(lblFile);
		
		txtFile = new JTextField();
		txtFile.setColumns(10);
		txtFile.setBounds(82, 60, 269, 24);
		panel.add(txtFile);
		
		JButton btnSelect = new JButton("...");
		btnSelect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// A cancelled chooser returns an empty string, which clears the field.
				String fileName = getFileName();
				txtFile.setText(fileName);
			}
		});
		btnSelect.setBounds(350, 59, 35, 27);
		panel.add(btnSelect);
		
		JButton btnSet = new JButton("设置");
		btnSet.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String ver = txtVersion.getText();
				String fileName = txtFile.getText();
				// Both fields must be non-empty before they are stored; doXmodem takes the file
				// name from Prof rather than from txtFile.
				if(ver==null || ver.equals("") || fileName==null || fileName.equals("")) {
					DlgAlert dlg = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_ALERT, "警告", "请输入版本和文件名！");
					dlg.setVisible(true);
				} else {
					Prof prof = Prof.sharedInstance();
					prof.Version = ver;
					prof.FileName = fileName;
					prof.save();
				}
			}
		});
		btnSet.setBounds(399, 25, 79, 59);
		panel.add(btnSet);
		
		JPanel panel_3 = new JPanel();
		panel_3.setLayout(null);
		panel_3.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel_3.setBounds(14, 120, 488, 226);
		contentPane.add(panel_3);
		
		JLabel label_2 = new JLabel("COM:");
		label_2.setBounds(14, 24, 62, 18);
		panel_3.add(label_2);
		
		combCOM = new JComboBox<String>();
		String[] comList = getPcUartList();
		combCOM.setModel(new DefaultComboBoxModel<String>(comList));
		// An empty list leaves nothing selected, so initUart then reads a null port name.
		if(comList.length>0)
			combCOM.setSelectedIndex(0);
		combCOM.setBounds(100, 21, 110, 24);
		panel_3.add(combCOM);
		
		JButton btnStart = new JButton("开始");
		btnStart.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if(started==false) {
					String ver = txtVersion.getText();
					String fileName = txtFile.getText();
					if(ver==null || ver.equals("") || fileName==null || fileName.equals("")) {
						DlgAlert dlg = new DlgAlert(getBounds(), DlgAlert.ALERT_TYPE_ALERT, "警告", "请输入版本和文件名！");
						dlg.setVisible(true);
					} else {
						// The port is opened on the event thread with the chosen settings, and the
						// run starts only if connect succeeds; doStart then runs on the timer
						// thread, not on the event thread.
						if(initUart()) {
							lblStatus.setText("开始测试...");
							lblStatus.setForeground(Color.black);
							started = true;
							startTimer();
							btnStart.setText("结束");
						}
					}
				} else {
					// Stop only signals Xmodem and clears the flag; the worker loop ends after its
					// current blocking step returns, and then closes the port.
					Xmodem xmodem = Xmodem.sharedInstance();
					xmodem.setStop(true);
					started = false;
					btnStart.setText("开始");
				}
			}
		});
		btnStart.setBounds(412, 13, 62, 105);
		panel_3.add(btnStart);
		
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		progressBar.setBounds(14, 131, 460, 14);
		panel_3.add(progressBar);
		
		JButton btnRefresh = new JButton("刷新");
		btnRefresh.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String[] comList = getPcUartList();
				// Replacing the whole model drops the previous choice and selects the first port
				// again.
				combCOM.setModel(new DefaultComboBoxModel<String>(comList));
				if(comList.length>0)
					combCOM.setSelectedIndex(0);
			}
		});
		btnRefresh.setBounds(224, 20, 62, 27);
		panel_3.add(btnRefresh);
		
		JLabel label = new JLabel("波特率:");
		label.setBounds(14, 58, 72, 18);
		panel_3.add(label);
		
		combBaudrate = new JComboBox<String>();
		combBaudrate.setModel(new DefaultComboBoxModel<String>(new String[] {"2400", "4800", "9600", "14400", "19200", "38400", "57600", "115200", "230400", "380400", "460800"}));
		// Index 7 is 115200, the rate doXmodem also uses for the transfer; index 3 below selects 8
		// data bits.
		combBaudrate.setSelectedIndex(7);
		combBaudrate.setBounds(100, 55, 110, 24);
		panel_3.add(combBaudrate);
		
		JLabel label_1 = new JLabel("数据位:");
		label_1.setBounds(14, 92, 72, 18);
		panel_3.add(label_1);
		
		combDataBits = new JComboBox<String>();
		combDataBits.setModel(new DefaultComboBoxModel<String>(new String[] {"5", "6", "7", "8"}));
		combDataBits.setSelectedIndex(3);
		combDataBits.setBounds(100, 89, 110, 24);
		panel_3.add(combDataBits);
		
		JLabel label_3 = new JLabel("校验位:");
		label_3.setBounds(224, 56, 62, 18);
		panel_3.add(label_3);
		
		combParity = new JComboBox<String>();
		combParity.setModel(new DefaultComboBoxModel<String>(new String[] {"None", "EVEN", "ODD"}));
		combParity.setSelectedIndex(0);
		combParity.setBounds(290, 53, 110, 24);
		panel_3.add(combParity);
		
		JLabel label_4 = new JLabel("停止位:");
		label_4.setBounds(224, 92, 62, 18);
		panel_3.add(label_4);
		
		combStopBits = new JComboBox<String>();
		combStopBits.setModel(new DefaultComboBoxModel<String>(new String[] {"1", "2"}));
		combStopBits.setSelectedIndex(0);
		combStopBits.setBounds(290, 89, 110, 24);
		panel_3.add(combStopBits);
		
		lblStatus = new JLabel("");
		lblStatus.setFont(new Font("微软雅黑", Font.PLAIN, 24));
		lblStatus.setHorizontalAlignment(SwingConstants.CENTER);
		lblStatus.setBounds(102, 158, 372, 55);
		panel_3.add(lblStatus);
		
		JLabel label_5 = new JLabel("模块版本:");
		label_5.setBounds(14, 167, 85, 18);
		panel_3.add(label_5);
		
		lblVersion = new JLabel("");
		lblVersion.setBounds(14, 195, 85, 18);
		panel_3.add(lblVersion);
		
		// Fills both fields from the same settings that the 设置 button stores.
		Prof prof = Prof.sharedInstance();
		txtVersion.setText(prof.Version);
		txtFile.setText(prof.FileName);
	}
	
	/**
	 * Copies the combo selections into device so that doXmodem can restore them after switching to
	 * 115200, and applies the same values to the shared SerialItf. The result is whether connect
	 * succeeded. parseInt cannot fail here because every list holds only digit strings.
	 */
	private boolean initUart() {
		// 初始化串口信息
		SerialItf serialItf = SerialItf.sharedInstance();
		device.pcCOM = (String) combCOM.getSelectedItem();
		device.pcBaudrate = Integer.parseInt((String)combBaudrate.getSelectedItem());
		device.pcDatabits = Integer.parseInt((String)combDataBits.getSelectedItem());
		device.pcStopbits = Integer.parseInt((String)combStopBits.getSelectedItem());
		device.pcParity = (String)combParity.getSelectedItem();
		serialItf.set((String) combCOM.getSelectedItem(), Integer.parseInt((String) combBaudrate.getSelectedItem()), Integer.parseInt((String)combDataBits.getSelectedItem()), 
				Integer.parseInt((String)combStopBits.getSelectedItem()), (String)combParity.getSelectedItem());
		if(serialItf.connect()==true) {
			return true;
		}else{
			return false;
		}
	}
	
	/**
	 * Opens the chooser in the files folder under the work home and returns the absolute path, or
	 * an empty string when nothing is chosen; the 设置 and 开始 checks reject that empty string.
	 */
	private String getFileName(){
		JFileChooser jfc=new JFileChooser();  
        jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        String workHome = EUtil.getWorkHome();
        File  dir = new File(workHome+"/files/");
        jfc.setCurrentDirectory(dir);
        jfc.showDialog(new JLabel(), "选择");  
        File file=jfc.getSelectedFile();
        if(file!=null) {
        	return file.getAbsolutePath();
        }
        return "";
	}
	
	/**
	 * Maps the ports to their names in enumeration order; with no ports it returns an empty array,
	 * never null.
	 */
	private String[] getPcUartList() {
		String[] uartList = null;
		ArrayList<CommPortIdentifier> comList = getAvailableSerialPorts();
		int len = comList.size();
		if(len!=0) {
			uartList = new String[len];
			for(int i=0; i<len; i++) {
				CommPortIdentifier com = comList.get(i);
				uartList[i] = com.getName();
			}
		}else {
			uartList = new String[0];
		}
		
		return uartList;
	}
	
	public ArrayList<CommPortIdentifier> getAvailableSerialPorts() { 
		ArrayList<CommPortIdentifier> ports = new ArrayList<CommPortIdentifier>();
		Enumeration<?> thePorts = CommPortIdentifier.getPortIdentifiers(); 
		while (thePorts.hasMoreElements()) { 
			CommPortIdentifier com = (CommPortIdentifier) thePorts.nextElement(); 
			// Only identifiers of serial type are kept, and every other port type is skipped.
			switch (com.getPortType()) { 
				case CommPortIdentifier.PORT_SERIAL: 
					try { 
						ports.add(com);
					} 
					catch (Exception e) { 
						System.out.println("Failed to open port " +  
		              com.getName() + e); 
					}
				break; 
			}
		}
		return ports;
    }
	
	/**
	 * One timer thread per frame runs every doStart, so a second start waits in the queue until
	 * the previous loop has returned.
	 */
	private java.util.Timer delayTimer = new java.util.Timer();
	
	private void startTimer() {
		// doStart runs 100 ms later on this timer's thread.
		delayTimer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
            	// 启动升级流程
            	doStart();
            }
        }, 100);
	}
	
	/**
	 * doStart takes the only permit and holds it for the whole run. Each later acquire in a
	 * command helper therefore blocks until that command's callback, or the transfer task,
	 * releases the permit. The release at the end of doStart gives it back for the next run.
	 */
	private SpringLock mSignal = SpringLock.getLock(-1);
	/**
	 * Worker state: 0 waiting for a module, 1 module in command mode, 2 upgrading, 3 module
	 * restarting after an upgrade, 4 version matches and waiting for removal; the command
	 * callbacks also set it.
	 */
	private int actionStatus = 0;
	private void doStart() {
		// The target is read once per run, so edits made while running apply only at the next
		// start.
		String version = txtVersion.getText();
		// 等待获得信号量
		mSignal.acquire();
		// 检测模块是否连接
		actionStatus = 0;
		// Example with target A and a module reporting B: 0, getInCmd succeeds, 1, the versions
		// differ, 2, transfer and reset, 3, getInCmd, 1, the module reads A, 4, checkRemove until
		// cmdEmpty reports false, 0 for the next module.
		while(started==true) {
			if(actionStatus==0 || actionStatus==3) {
				if(actionStatus==0) {
					lblStatus.setText("请连接模块");
					lblStatus.setForeground(Color.red);
					lblVersion.setText("");
				} else {
					lblStatus.setText("模块重启中");
					lblStatus.setForeground(Color.orange);
				}
				// 等待获得信号量
				getInCmd();
			}
			if(actionStatus==1) {
				lblStatus.setText("连接设备成功");
				lblStatus.setForeground(Color.orange);
				// 读取版本信息
				readVersion();
				// Equal versions skip the upgrade, and the removal check runs in this same pass.
				if(device.version.equals(version)) { // 版本信息相同
					lblVersion.setText(device.version);
					System.out.println("Check Version OK!");
					actionStatus = 4;
				} else { // 版本信息不同需要升级
					actionStatus = 2;
					lblStatus.setText("升级中...");
					lblStatus.setForeground(Color.orange);
					// 发送升级命令
					sendUpgrade();
					System.out.println("Upgrade finished!");
					// 通过Xmodem发送升级文件
					_doUpgrade();
					// After the transfer the device is reset and the state becomes 3, so the next
					// pass enters command mode again and rereads the version to confirm it.
					device.reset();
					actionStatus = 3;
				}
				// Both branches show the done text; after an upgrade the next pass replaces it
				// with the restarting text until the version check passes.
				lblStatus.setText("完成,可取走设备!");
				lblStatus.setForeground(Color.green);
			}
			if(actionStatus==4) {
				// Each call waits for one cmdEmpty round; while the module is still present the
				// state stays 4 and the loop repeats.
				checkRemove();
			}
		}
		// Gives back the port, the command mode and the permit, so that the next start runs again.
		SerialItf.sharedInstance().disconnect();
		device.reset();
		mSignal.release();
	}
	
	/**
	 * Sends cmdEmpty and waits; a false result means the module is gone, so the loop goes back to
	 * waiting for a new one.
	 */
	private void checkRemove() {
		device.cmdEmpty(new DevCmdCB() {
			public void cb(boolean state) {
				if(!state) {
					System.out.println("Removed!");
					actionStatus = 0;
				}
				// 发送信号量
				mSignal.release();
			}
		});
		// 等待获得信号量
		mSignal.acquire();
	}
	
	/**
	 * Sends the upgrade command and waits for its callback; a failure is only logged, and doStart
	 * goes on to the transfer anyway.
	 */
	private void sendUpgrade() {
		device.cmdUpgrade(new DevCmdCB() {
			public void cb(boolean state) {
				if(state) {
					System.out.println("cmdUpgrade End!");
				}else {
					ELog.Log(ELog.SCREENLOG, "cmdUpgrade failed!");
				}
				// 发送信号量
				mSignal.release();
			}
		});
		// 等待获得信号量
		mSignal.acquire();
	}
	
	/**
	 * Waits for the cmdVersion callback; doStart compares device.version as soon as this returns.
	 */
	private void readVersion() {
		device.cmdVersion(new DevCmdCB() {
			public void cb(boolean state) {
				if(state) {
					System.out.println("readVersion OK!");
				}
				// 发送信号量
				mSignal.release();
			}
		});
		// 等待获得信号量
		mSignal.acquire();
	}
	
	/**
	 * Only a successful callback moves the state to 1; a failure leaves it at 0 or 3, so the loop
	 * tries again.
	 */
	private void getInCmd() {
		if(!device.isIncmd()) {
			device.cmdGetinCmd(new DevCmdCB() {
				public void cb(boolean state) {
					if(state) {
						System.out.println("GetinCmd OK!");
						actionStatus = 1;
					}
					// 发送信号量
					mSignal.release();
				}
			});
			// 等待获得信号量
			mSignal.acquire();
		}
	}
	
	/**
	 * Switches the shared port to 115200, 8 data bits, 1 stop bit and no parity for the transfer.
	 * It then sends the whole file named in Prof through Xmodem, which updates the progress bar,
	 * and finally reconnects with the settings that initUart saved in device. A failed reconnect
	 * is only logged.
	 */
	private void doXmodem() {
		// 以115200重新连接串口
		SerialItf serialItf = SerialItf.sharedInstance();
		serialItf.disconnect();
    	serialItf.set(device.pcCOM, 115200, 8, 1, "None");
    	if(serialItf.connect()==true) {
    		ELog.Log(ELog.SCREENLOG, "UART Reconnect to 115200!");
    	}else {
    		ELog.Log(ELog.SCREENLOG, "UART Reconnect Failed!");
    	}
    	// 获取升级数据
		Prof prof = Prof.sharedInstance();
		byte[] data = readFile(prof.FileName);
		// 发送数据
		Xmodem xmodem = Xmodem.sharedInstance();
		System.out.println("Send data len="+data.length);
		if(xmodem.send(data, data.length, progressBar)) {
			System.out.print("Finished!!!!");
		}else{
			System.out.print("Upgrade failed!!!!");
		}
		// 恢复原串口设置
		serialItf.disconnect();
    	serialItf.set(device.pcCOM, device.pcBaudrate, device.pcDatabits, device.pcStopbits, device.pcParity);
    	if(serialItf.connect()==true) {
    		ELog.Log(ELog.SCREENLOG, "UART Reconnect to "+device.pcBaudrate+"!");
    	}else {
    		ELog.Log(ELog.SCREENLOG, "UART Reconnect Failed!");
    	}
	}
	
	/**
	 * Reads the whole file. On an I/O error it returns whatever was read, possibly zero bytes.
	 */
	private byte[] readFile(String fileName) {
		// File.length() is 0 for a missing file, and then the FileNotFoundException path leaves
		// len at 0.
		byte[] buffer = new byte[(int) new File(fileName).length()];
		int len = 0;
		try (DataInputStream in = new DataInputStream(new FileInputStream(fileName))) {
			// Reads one byte at a time while available() reports more bytes; len counts the bytes
			// read. For example, a 1024-byte file fills all 1024 slots.
			while(in.available()>0) {
				buffer[len] = in.readByte();
				len++;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Trims the result to the bytes actually read.
		byte[] ret = new byte[len];
		System.arraycopy(buffer, 0, ret, 0, len);
		return ret;
	}
	
	/**
	 * A separate timer is needed because the only thread of delayTimer is busy in doStart, which
	 * blocks in _doUpgrade while the transfer runs.
	 */
	private java.util.Timer upgradeTimer = new java.util.Timer();
	
	/**
	 * Starts doXmodem on a separate timer thread and blocks until it has ended.
	 */
	private void _doUpgrade() {
		// 启动升级定时器
		upgradeTimer.schedule(new java.util.TimerTask() {
            @Override
            public void run() {
            	doXmodem();
            	// 发送信号量
            	mSignal.release();
            }
        }, 100);
		// 等待升级完成
		Xmodem xmodem = Xmodem.sharedInstance();
		// Waits while Xmodem still reports stopped, because the task starts only after 100 ms and
		// must reconnect first. Without this wait, the next loop would end at once.
		while(xmodem.isStopped()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Polls every 100 ms until Xmodem reports stopped again.
		while(!xmodem.isStopped()) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Then for doXmodem to reopen the port, so that the port is not reopened after a stop
		// has closed it.
		mSignal.acquire();
	}
	
	/**
	 * Centres the frame's current size on the given rectangle and clamps left and top at 0. For
	 * example, a 528×406 frame on a 1920×1080 screen has centre 960,540, so left is 960−264=696
	 * and top is 540−203=337.
	 */
	private void updateBounds(Rectangle bounds) {
		Rectangle boundsNow = getBounds();
		int centx = (int) bounds.getCenterX();
		int centy = (int) bounds.getCenterY();
		int width = (int) boundsNow.getWidth();
		int height = (int) boundsNow.getHeight();
		int left = (centx-width/2>0)?centx-width/2:0;
		int top = (centy-height/2>0)?centy-height/2:0;
		setBounds(left, top, width, height);
	}
}
