/*
 * Provides a modal dialog that sends a chosen file to a device over the serial port with Xmodem,
 * showing progress in a bar. Pressing the upgrade button puts the device into command mode first
 * if it is not already there, then asks it to upgrade, with the Waiting view shown meanwhile. On
 * success the transfer runs on a shared timer thread: the port is switched to 115200 baud, the
 * file is sent, and the device's own port settings are restored. The button's label doubles as the
 * state, switching between starting and stopping a transfer.
 */
package ui;

import iot.DevCmdCB;
import iot.Device;
import iot.Xmodem;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import serial.SerialItf;

import util.ELog;
import util.EUtil;

public class Upgrade extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtFileName;
	private JProgressBar progressBar;
	private JButton btnUpgrade;
	/**
	 * The device told to upgrade; its port settings are used for the serial reconnects.
	 */
	private Device device;

	public Upgrade(Rectangle bounds, Device dev) {
		this.device = dev;
		
		setTitle("升级");
		setBounds(100, 100, 577, 242);
		updateBounds(bounds);
		setModal(true);
		
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		JLabel lblFileName = new JLabel("升级文件：");
		lblFileName.setBounds(67, 38, 94, 18);
		contentPanel.add(lblFileName);
		
		txtFileName = new JTextField();
		txtFileName.setBounds(149, 35, 272, 24);
		contentPanel.add(txtFileName);
		txtFileName.setColumns(10);
		
		progressBar = new JProgressBar();
		progressBar.setStringPainted(true);
		progressBar.setBounds(65, 90, 433, 14);
		contentPanel.add(progressBar);
		
		btnUpgrade = new JButton("升级");
		btnUpgrade.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The label decides the action: 升级 starts an upgrade and becomes 停止, while 停止 sets
				// the stop flag on the shared Xmodem instance and resets the label at once.
				if(btnUpgrade.getText().equals("升级")){
					btnUpgrade.setText("停止");
					sendUpgrade();
				}else{
					Xmodem xmodem = Xmodem.sharedInstance();
					xmodem.setStop(true);
					btnUpgrade.setText("升级");
				}
			}
		});
		btnUpgrade.setBounds(258, 140, 113, 27);
		contentPanel.add(btnUpgrade);
		
		JButton btnClose = new JButton("关闭");
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		btnClose.setBounds(385, 140, 113, 27);
		contentPanel.add(btnClose);
		
		JButton btnSelect = new JButton("选择");
		btnSelect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				String fileName = getFileName();
				txtFileName.setText(fileName);
			}
		});
		btnSelect.setBounds(435, 34, 63, 27);
		contentPanel.add(btnSelect);
	}
	
	
	/**
	 * Same centring as in DlgDetail: called after setBounds so the 577 by 242 size is kept, with
	 * left and top clamped at 0.
	 */
	private void updateBounds(Rectangle bounds){
		Rectangle boundsNow = getBounds();
		int centx = (int) bounds.getCenterX();
		int centy = (int) bounds.getCenterY();
		int width = (int) boundsNow.getWidth();
		int height = (int) boundsNow.getHeight();
		int left = (centx-width/2)>0 ? (centx-width/2) : 0;
		int top = (centy-height/2)>0 ? (centy-height/2) : 0;
		
		setBounds(left, top, width, height);
	}
	
	
	private String getFileName(){
		// Files only, starting in the files folder under the work home directory.
		JFileChooser jfc = new JFileChooser();
		jfc.setFileSelectionMode(JFileChooser.FILES_ONLY);
		String workHome = EUtil.getWorkHome();
		File dir = new File(workHome+"/files/");
		
		jfc.setCurrentDirectory(dir);
		
		jfc.showDialog(new JLabel(), "选择");
		File file = jfc.getSelectedFile();
		if (file != null) {
			return file.getAbsolutePath();
		}
		// An empty string is returned when the chooser is cancelled; readFile then fails to open
		// it, and nothing is sent.
		return "";
	}
	
	/**
	 * The whole file, or null when it cannot be read.
	 */
	private byte[] readFile(String fileName){
		// The buffer is sized from the file's length, filled byte by byte while the stream reports
		// bytes available, then trimmed to the count actually read.
		byte[] b = new byte[(int) new File(fileName).length()];
		int len = 0;
		try (DataInputStream in = new DataInputStream(new FileInputStream(fileName))) {
			while(in.available() > 0){
				b[len] = in.readByte();
				len ++;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		byte[] ret = new byte[len];
		System.arraycopy(b, 0, ret, 0, len);
		return ret;
	}
	
	
	
	private void doXmodem(){
		SerialItf serialItf = SerialItf.sharedInstance();
		// The transfer uses 115200 baud, 8 data bits, 1 stop bit and no parity; a failed connect
		// is only logged, and the send is still tried.
		serialItf.disconnect();
		serialItf.set(device.pcCOM, 115200, 8, 1, "None");
		if(serialItf.connect()){
			ELog.Log(ELog.SCREENLOG, "UART Reconnect to 115200!");
		}else{
			ELog.Log(ELog.SCREENLOG, "UART Reconnect Failed!");
		}
		
		String fileName = txtFileName.getText();
		byte[] data = readFile(fileName);
		Xmodem xmodem = Xmodem.sharedInstance();
		System.out.println("Send data len="+(data != null ? data.length : -1));
		// This call blocks until the transfer ends, so it runs on a timer of its own (_doUpgrade): on
		// SerialItf's timer thread, which delivers the replies, it would wait for good. A file that
		// could not be read is not sent, and the upgrade has failed.
		if(data != null && xmodem.send(data, data.length, progressBar)){
			System.out.print("Finished!!!!");
		}else{
			System.out.print("Upgrade failed!!!!");
		}
		// Reset whatever the outcome, since the transfer has ended.
		btnUpgrade.setText("升级");
		
		// The device's own port settings come back after every attempt, successful or not.
		serialItf.disconnect();
		serialItf.set(device.pcCOM, device.pcBaudrate, device.pcDatabits, device.pcStopbits, device.pcParity);
		if(serialItf.connect()){
			ELog.Log(ELog.SCREENLOG, "UART Reconnect to "+device.pcBaudrate+"!");
		}else{
			ELog.Log(ELog.SCREENLOG, "UART Reconnect Failed!");
		}
	}
	
	private void sendUpgrade(){
		Waiting.showView(this.getBounds());
		// A device already in command mode gets the upgrade command directly; otherwise
		// cmdGetinCmd must succeed first. Each failure path logs, resets the button label and
		// hides the Waiting view.
		if(device.isIncmd()==true){
			device.cmdUpgrade(new DevCmdCB(){
				public void cb(boolean state){
					Waiting.hideView();
					if(state){
						System.out.println("cmdReadSocket End!");
						_doUpgrade();
					}else{
						ELog.Log(ELog.SCREENLOG, "cmdReadSocket failed!");
						btnUpgrade.setText("升级");
					}
				}
			});
		}else{
			device.cmdGetinCmd(new DevCmdCB(){
				public void cb(boolean state){
					if(state){
						System.out.println("GetinCmd OK!");
						device.cmdUpgrade(new DevCmdCB(){
							public void cb(boolean state){
								Waiting.hideView();
								if(state){
									System.out.println("cmdReadSocket End!");
									_doUpgrade();
								}else{
									ELog.Log(ELog.SCREENLOG, "cmdReadSocket failed!");
									btnUpgrade.setText("升级");
								}
							}
						});
					}else{
						ELog.Log(ELog.SCREENLOG, "GetinCmd failed!");
						btnUpgrade.setText("升级");
						Waiting.hideView();
					}
				}
			});
		}
	}
	
	/**
	 * A single static java.util.Timer runs its tasks one at a time on one thread, so transfers
	 * started from several Upgrade dialogs run one after another.
	 */
	private static Timer delayTimer = new Timer();
	/**
	 * Returns at once; doXmodem starts 100 ms later on delayTimer's thread.
	 */
	private void _doUpgrade(){
		delayTimer.schedule(new TimerTask(){
			public void run(){
				doXmodem();
			}
		}, 100);
	}
	
}
