package ui;

import iot.DevCmdCB;

import util.ELog;

/**
 * Last step of the enter-command then link-read chain; hides the waiting view and updates the
 * socket's link label on success.
 */
class SockRefreshTcpLinkCallback implements DevCmdCB {
	final SockRefreshGetinCallback listener;
	private final String sockId;
	SockRefreshTcpLinkCallback( SockRefreshGetinCallback listener, String sockId){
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
