/*
 * Once socket B has been written successfully, writes socket C with SockRefreshSocketCCallback as
 * the last step; on failure it logs and closes the waiting view.
 */
package ui;

import iot.DevCmdCB;

import util.ELog;

class SockRefreshSocketBCallback implements DevCmdCB{
	final SockRefreshTcpLinkCallback parent;
	SockRefreshSocketBCallback( SockRefreshTcpLinkCallback parent){
		this.parent = parent;
	}
	
	@Override
	public void cb(boolean state) {
		if( state){
			parent.parent.frame.doSocketSet(new SockRefreshSocketCCallback(this), "C");
		}else{
			ELog.Log(ELog.SCREENLOG, "doSocketSet B Failed");
			Waiting.hideView();
		}
	}
}
