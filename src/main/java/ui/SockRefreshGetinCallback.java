/*
 * Second stage of a socket refresh when the device was not yet in command mode: after a successful
 * get-in it reads that socket's TCP link through SockRefreshTcpLinkCallback; on failure it logs
 * and closes the view.
 */
package ui;

import iot.DevCmdCB;

import util.ELog;

class SockRefreshGetinCallback implements DevCmdCB{
	final MainFrame frame;
	private final String sockId;
	SockRefreshGetinCallback( MainFrame frame, String sockId){
		this.frame = frame;
		this.sockId = sockId;
	}
	
	@Override
	public void cb(boolean state) {
		if( state){
			System.out.println("GetinCmd OK!");
			frame.device.cmdReadTcpLink(new SockRefreshTcpLinkCallback(this, sockId), sockId);
		}else{
			ELog.Log(ELog.SCREENLOG, "GetinCmd failed!");
			Waiting.hideView();
		}
	}
}
