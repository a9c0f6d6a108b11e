/*
 * Closes the waiting view after a TCP link read and, on success, redraws the connection label of
 * the socket id (A, B or C) it holds; otherwise logs the failure.
 */
package ui;

import iot.DevCmdCB;

import util.ELog;

class LogSockStateCallback implements DevCmdCB {
	final LogClearListener listener;
	private final String sockId;
	LogSockStateCallback( LogClearListener listener, String sockId){
		this.listener = listener;
		this.sockId = sockId;
	}

	@Override
	public void cb(boolean state) {
		Waiting.hideView();
		if( state){
			System.out.println("cmdReadSocket End!");
			listener.frame.updateDeviceSockState(sockId);
		}else{
			ELog.Log(ELog.SCREENLOG, "cmdReadSocket failed!");
		}
	}
}
