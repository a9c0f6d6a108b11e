/*
 * Ends a socket write chain: it closes the waiting view and logs whether writing socket C
 * succeeded or failed.
 */
package ui;

import iot.DevCmdCB;

import util.ELog;

class SockRefreshSocketCCallback implements DevCmdCB{
	final SockRefreshSocketBCallback parent;
	SockRefreshSocketCCallback( SockRefreshSocketBCallback parent){
		this.parent = parent;
	}

	@Override
	public void cb(boolean state) {
		Waiting.hideView();
		if( state){
			ELog.Log(ELog.SCREENLOG, "doDeviceSet End");
		}else{
			ELog.Log(ELog.SCREENLOG, "doSocketSet C Failed");
		}
	}
}
