/*
 * Finishes a TCP link read that began in command mode: it closes the waiting view, then redraws
 * that socket's connection label or logs the failure.
 */
package ui;

import iot.DevCmdCB;

import util.ELog;

class SockRefreshCallback implements DevCmdCB {
	final MainFrame frame;
	private final String sockId;
	SockRefreshCallback( MainFrame frame, String sockId){
		this.frame = frame;
		this.sockId = sockId;
	}
	
	@Override
	public void cb(boolean state) {
		Waiting.hideView();
		if( state){
			System.out.println("cmdReadSocket End!");
			frame.updateDeviceSockState(sockId);
		}else{
			ELog.Log(ELog.SCREENLOG, "cmdReadSocket failed!");
		}
	}
}
