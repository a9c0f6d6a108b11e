/*
 * Once socket A has been written successfully, writes socket B and chains on to
 * SocketBSetCallback; on failure it logs and closes the waiting view.
 */
package ui;

import iot.DevCmdCB;

import util.ELog;

class SocketASetCallback implements DevCmdCB {
	final DeviceSetGetinCallback parent;
	SocketASetCallback( DeviceSetGetinCallback parent){
		this.parent = parent;
	}
	
	@Override
	public void cb(boolean state) {
		if( state){
			parent.frame.doSocketSet(new SocketBSetCallback(this), "B");
		}else{
			ELog.Log(ELog.SCREENLOG, "doSocketSet A Failed");
			Waiting.hideView();
		}
	}
}
