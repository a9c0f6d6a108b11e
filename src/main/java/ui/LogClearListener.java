/*
 * Empties the frame's shared log text area whenever the button it is attached to is pressed.
 */
package ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class LogClearListener implements ActionListener {
	final MainFrame frame;
    LogClearListener(MainFrame frame){
    	this.frame = frame;
    }
    
	@Override
	public void actionPerformed(ActionEvent e) {
		frame.txtLog.setText("");
	}
}
