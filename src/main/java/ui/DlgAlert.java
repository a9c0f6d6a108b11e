/*
 * Builds a fixed-size modal message dialog centred on a given rectangle, with buttons that depend
 * on the alert type, and offers static checks of a text field's length or numeric value. The
 * constructor lays out the labels and buttons, then _init picks the button set. showCheckAlert
 * builds and shows the dialog, blocking until a button hides it.
 */
package ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

import util.EUtil;

public class DlgAlert extends JDialog {
	public static final int ALERT_TYPE_ALERT = 1;
	public static final int ALERT_TYPE_INFO = 2;
	public static final int ALERT_TYPE_CONFIRM = 3;
	
	public static final int ALERT_STATE_CANCEL = 0;
	public static final int ALERT_STATE_CONFIRM = 1;
	
	/**
	 * The dialog itself, which the button listeners hide.
	 */
	private DlgAlert instance;
	
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JButton btnConfirm;
	private JButton btnCancel;

	/**
	 * Create the dialog.
	 */
	public DlgAlert(Rectangle bounds, int type, String title, String word) {
		setResizable(false);
		instance = this;
		setModal(true);
		
		// Centres on the given rectangle using width 444 and height 115: a centre of (500, 400)
		// gives a top-left of (278, 343), while the window itself is set 126 high.
		int centx = (int) bounds.getCenterX();
		int centy = (int) bounds.getCenterY();
		int width = 444;
		int height = 115;
		
		setBounds(centx-width/2, centy-height/2, width, 126);
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(null);
		
		JLabel lblIcon = new JLabel("");
		// Only the alert type gets a caption; the info and confirm types and any other value get an
		// empty title.
		if(type==ALERT_TYPE_ALERT){
			setTitle("警告");
		}else if(type==ALERT_TYPE_CONFIRM){
			setTitle("");
		}else{
			setTitle("");
		}
		lblIcon.setBounds(22, 17, 39, 47);
		contentPanel.add(lblIcon);

		
		JLabel lblTitle = new JLabel(title);
		lblTitle.setFont(new Font("微软雅黑", Font.BOLD, 14));
		lblTitle.setBounds(71, 17, 264, 15);
		contentPanel.add(lblTitle);
		
		btnConfirm = new JButton("确认");
		// Confirm and cancel both only hide the dialog, so a modal setVisible(true) call returns
		// the same way for either.
		btnConfirm.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				instance.setVisible(false);
			}
		});
		btnConfirm.setBounds(345, 54, 83, 23);
		contentPanel.add(btnConfirm);
		
		btnCancel = new JButton("取消");
		btnCancel.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				instance.setVisible(false);
			}
		});
		btnCancel.setBounds(345, 21, 83, 23);
		contentPanel.add(btnCancel);
		
		JTextPane txtWord = new JTextPane();
		txtWord.setBackground(SystemColor.control);
		txtWord.setEditable(false);
		txtWord.setText(word);
		txtWord.setBounds(71, 38, 264, 39);
		txtWord.setForeground(Color.BLACK);
		contentPanel.add(txtWord);
		
		_init(type);
	}
	
	private void _init(int type){
		// Only the confirm type shows the cancel button and keeps the label 确认; every other type
		// hides it and relabels the single button 关闭.
		if(type==ALERT_TYPE_CONFIRM){
			btnCancel.setVisible(true);
			btnConfirm.setText("确认");
		}else{
			btnCancel.setVisible(false);
			btnConfirm.setText("关闭");
		}
	}
	
    
	public static void showCheckAlert(String word, Rectangle bounds){
    	// Being modal, the dialog blocks the caller inside setVisible until a button is pressed.
    	DlgAlert alert = new DlgAlert(bounds, ALERT_TYPE_ALERT, "警告", word);
		alert.setVisible(true);
    }
	
	/**
	 * Bounds are inclusive and either may be null to skip it: with text abc, min 3 and max 5 pass,
	 * but min 4 fails. A null text fails at once.
	 */
	public static boolean textCheckString(JTextField txt, Integer minlen, Integer maxlen){
		String str = txt.getText();
		if(str == null) return false;
		int len = str.length();
		if(minlen==null && maxlen==null) return true;
		if(minlen!=null){
			if(len<minlen){
				return false;
			}
		}
		if(maxlen!=null){
			if(len>maxlen){
				return false;
			}
		}
		return true;
	}
	
	public static boolean textCheckNumber(JTextField txt, Integer min, Integer max){
		String str = txt.getText();
		if(str==null || str.equals("")) return false;
		if(!EUtil.isNumber(str)) return false;
		// Texts over 8 characters are rejected before parseInt, so a digit string that gets this
		// far is at most 99999999 and fits an int.
		if(str.length() > 8) return false;
		int number = Integer.parseInt(str);
		if( min==null && max==null ) return true;
		// As in textCheckString, min and max are inclusive and a null one is skipped: 42 passes
		// with min 0 and max 100, and 101 fails.
		if(min!=null){
			if(number < min){
				return false;
			}
		}
		if(max!=null){
			if(number>max){
				return false;
			}
		}
		
		return true;
	}
}
