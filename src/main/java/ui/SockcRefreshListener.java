/*
 * Refresh button handler for socket C: it calls the frame's shared socket refresh routine with id
 * C.
 */
package ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

class SockcRefreshListener implements ActionListener {
	final MainFrame frame;
    SockcRefreshListener(MainFrame frame){
    	this.frame = frame;
    }
    
	@Override
	public void actionPerformed(ActionEvent e) {
		frame.sockRefreshClicked("C");
	}
}
