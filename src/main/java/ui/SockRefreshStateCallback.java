/*
 * Closes the waiting view after a TCP link read and, on success, uses the parent's frame to redraw
 * the connection label of its stored socket id; on failure it logs.
 */
package ui;

import iot.DevCmdCB;

import util.ELog;

class SockRefreshStateCallback implements DevCmdCB {						
	final SockRefreshCallback parent;
	private final String sockId;
	SockRefreshStateCallback( SockRefreshCallback parent, String sockId){
		this.parent = parent;
		this.sockId = sockId;
	}

	@Override
	public void cb(boolean state) {
		Waiting.hideView();
		if( state){
			System.out.println("cmdReadSocket End!");
			parent.frame.updateDeviceSockState(sockId);
		}else{
			ELog.Log(ELog.SCREENLOG, "cmdReadSocket failed!");
		}
	}
}
