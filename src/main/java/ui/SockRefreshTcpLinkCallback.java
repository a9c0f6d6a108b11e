/*
 * Last stage of a socket refresh that needed the get-in command first: it closes the waiting view
 * and, if the TCP link read worked, redraws that socket's label; otherwise it logs.
 */
package ui;

import iot.DevCmdCB;

import util.ELog;

class SockRefreshTcpLinkCallback implements DevCmdCB {
	final SockRefreshGetinCallback parent;
	private final String sockId;
	SockRefreshTcpLinkCallback( SockRefreshGetinCallback parent, String sockId){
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
