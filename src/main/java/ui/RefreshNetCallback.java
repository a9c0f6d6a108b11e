/*
 * Closes the waiting view after a network-state read and, on success, has the frame show the
 * device's SIM and network values; on failure it logs.
 */
package ui;

import iot.DevCmdCB;

import util.ELog;

class RefreshNetCallback implements DevCmdCB{
	final SockcRefreshListener listener;
	RefreshNetCallback( SockcRefreshListener listener){
		this.listener = listener;
	}

	@Override
	public void cb(boolean state) {
		Waiting.hideView();
		if( state){
			System.out.println("updateNetWorkState End!");
			listener.frame.updateDeviceNetWork();
		}else{
			ELog.Log(ELog.SCREENLOG, "updateNetWorkState failed!");
		}
	}
}
