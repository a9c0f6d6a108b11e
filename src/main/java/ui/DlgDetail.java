/*
 * Shows a modal dialog for a Device's heartbeat and login settings, filled from the device's
 * fields when built. Confirm parses the three numeric texts and writes all five values into the
 * device. It then sends a heartbeat command and a login command, each only if that group's values
 * differ from before. Each command's callback closes the dialog on success, or on failure restores
 * that group's old values into the device and the text fields. The upgrade button opens an Upgrade
 * dialog centred over this one, using the same Device.
 */
package ui;

import iot.DevCmdCB;
import iot.Device;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

public class DlgDetail extends JDialog {
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField txtHeartBeatTime;
	private JTextField txtHeartBeatStr;
	/**
	 * The device edited in place: the fields are read from it here and written back on confirm.
	 */
	private Device device;
	private JTextField txtLoginLen;
	private JTextField txtLoginData;
	private JTextField txtHeartBeatLen;
	
	public DlgDetail(Rectangle bounds, Device dev) {
		this.device = dev;
		setTitle("高级设置");
		setModal(true);
		setBounds(100, 100, 534, 354);
		// Must follow setBounds, since updateBounds keeps the current width and height and only
		// moves the window to centre it on the given rectangle.
		updateBounds(bounds);
		
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		JPanel panel = new JPanel();
		panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), "\u9AD8\u7EA7\u8BBE\u7F6E", TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel.setBounds(14, 13, 488, 211);
		contentPanel.add(panel);
		panel.setLayout(null);
		
        JLabel label = new JLabel("心跳时间：");
		label.setBounds(14, 36, 87, 18);
		panel.add(label);
		
		txtHeartBeatTime = new JTextField();
		txtHeartBeatTime.setHorizontalAlignment(SwingConstants.RIGHT);
		txtHeartBeatTime.setText("0");
		txtHeartBeatTime.setBounds(131, 33, 343, 24);
		panel.add(txtHeartBeatTime);
		txtHeartBeatTime.setColumns(10);
		txtHeartBeatTime.setText(device.heartBeatTime+"");
		
		JLabel label_1 = new JLabel("心跳数据：");
		label_1.setBounds(14, 104, 87, 18);
		panel.add(label_1);
		
		txtHeartBeatStr = new JTextField();
		txtHeartBeatStr.setHorizontalAlignment(SwingConstants.RIGHT);
		txtHeartBeatStr.setColumns(10);
		txtHeartBeatStr.setBounds(131, 101, 343, 24);
		panel.add(txtHeartBeatStr);
		txtHeartBeatStr.setText(device.heartBeatStr);
		
		JLabel label_2 = new JLabel("注册包长度：");
		label_2.setBounds(14, 138, 103, 18);
		panel.add(label_2);
		
		txtLoginLen = new JTextField();
		txtLoginLen.setText("0");
		txtLoginLen.setHorizontalAlignment(SwingConstants.RIGHT);
		txtLoginLen.setColumns(10);
		txtLoginLen.setBounds(131, 135, 343, 24);
		panel.add(txtLoginLen);
		txtLoginLen.setText(device.loginLen+"");
		
		JLabel label_3 = new JLabel("注册数据：");
		label_3.setBounds(14, 172, 118, 18);
		panel.add(label_3);
		
		txtLoginData = new JTextField();
		txtLoginData.setText(null);
		txtLoginData.setHorizontalAlignment(SwingConstants.RIGHT);
		txtLoginData.setColumns(10);
		txtLoginData.setBounds(131, 169, 343, 24);
		panel.add(txtLoginData);
		txtLoginData.setText(device.loginData);
		
		JLabel label_4 = new JLabel("心跳长度：");
		label_4.setBounds(14, 70, 87, 18);
		panel.add(label_4);
		
		txtHeartBeatLen = new JTextField();
		txtHeartBeatLen.setText(null);
		txtHeartBeatLen.setHorizontalAlignment(SwingConstants.RIGHT);
		txtHeartBeatLen.setColumns(10);
		txtHeartBeatLen.setBounds(131, 67, 343, 24);
		panel.add(txtHeartBeatLen);
		txtHeartBeatLen.setText(device.heartBeatLen+"");
		
		JPanel panel_1 = new JPanel();
		panel_1.setLayout(null);
		panel_1.setBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null));
		panel_1.setBounds(14, 237, 488, 57);
		contentPanel.add(panel_1);
		
		JButton btnConfirm = new JButton("确定");
		btnConfirm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Snapshot of the values before the edit, kept final so the command callbacks can
				// roll the device back to them.
				final int heartBeatTime = device.heartBeatTime;
				final int heartBeatLen = device.heartBeatLen;
				final String heartBeatStr = device.heartBeatStr;
				final int loginLen = device.loginLen;
				final String loginData = device.loginData;
				
				// Parsing throws NumberFormatException on empty or non-numeric input before any
				// command is sent, and before any field of the device is changed.
				int newHeartBeatTime = Integer.parseInt(txtHeartBeatTime.getText());
				int newHeartBeatLen = Integer.parseInt(txtHeartBeatLen.getText());
				int newLoginLen = Integer.parseInt(txtLoginLen.getText());
				device.heartBeatTime = newHeartBeatTime;
				device.heartBeatLen = newHeartBeatLen;
				device.heartBeatStr = txtHeartBeatStr.getText();
				device.loginLen = newLoginLen;
				device.loginData = txtLoginData.getText();
				
				// Any change in time, length or string sends the heartbeat command; when neither
				// group changed, nothing is sent and the dialog stays open.
				if(heartBeatTime!=device.heartBeatTime || heartBeatLen!=device.heartBeatLen || !heartBeatStr.equals(device.heartBeatStr)){
					device.cmdSetHeartBeat(new DevCmdCB(){
						public void cb(boolean state) {
							// On failure only the heartbeat values of the device and the dialog
							// are restored; the login group is handled by its own callback.
							if(!state){
								device.heartBeatTime = heartBeatTime;
								device.heartBeatLen = heartBeatLen;
								device.heartBeatStr = heartBeatStr;
								
								txtHeartBeatStr.setText(device.heartBeatStr);
								txtHeartBeatLen.setText(device.heartBeatLen+"");
								txtHeartBeatTime.setText(device.heartBeatTime+"");
							}else{
								setVisible(false);
							}
						}
					});
				}
				
				// The login command is sent independently of the heartbeat one. With both groups
				// changed, two callbacks run, and a success in either hides the dialog even if the
				// other fails and rolls its group back.
				if(loginLen!=device.loginLen || !loginData.equals(device.loginData)){
					device.cmdSetLogin(new DevCmdCB(){
						public void cb(boolean state) {
							if(!state){
								device.loginLen= loginLen;
								device.loginData = loginData;
								
								txtLoginLen.setText(device.loginLen+"");
								txtLoginData.setText(device.loginData);
							}else{
								setVisible(false);
							}
						}
					});
				}
				
			}
		});
		btnConfirm.setBounds(187, 13, 113, 27);
		panel_1.add(btnConfirm);
		
		JButton btnClose = new JButton("关闭");
		btnClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});
		btnClose.setBounds(337, 13, 113, 27);
		panel_1.add(btnClose);
		
		JButton btnUpgrade = new JButton("设备升级");
		btnUpgrade.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {				
				// Passing this dialog's bounds centres the upgrade dialog over it; being modal, it
				// blocks until closed.
				Upgrade upgrade = new Upgrade(DlgDetail.this.getBounds(), device);
				upgrade.setVisible(true);
			}
		});
		btnUpgrade.setBounds(37, 13, 113, 27);
		panel_1.add(btnUpgrade);
	}

	/**
	 * Centres the window on the given rectangle, clamping left and top at 0: a 534 by 354 window
	 * over a rectangle centred at (200, 150) would start at (-67, -27), so it is placed at (0, 0).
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
}
