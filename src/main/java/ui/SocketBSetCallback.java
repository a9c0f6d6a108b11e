/*
 * Once socket B has been written successfully, writes socket C and chains on to
 * SocketCSetCallback; on failure it logs and closes the waiting view.
 */
package ui;

import iot.DevCmdCB;

import util.ELog;

class SocketBSetCallback implements DevCmdCB{
	final SocketASetCallback parent;
	SocketBSetCallback( SocketASetCallback parent){
		this.parent = parent;
	}

	@Override
	public void cb(boolean state) {
		if( state){
			parent.parent.frame.doSocketSet(new SocketCSetCallback(this), "C");
		}else{
			ELog.Log(ELog.SCREENLOG, "doSocketSet B Failed");
			Waiting.hideView();
		}
	}
}
