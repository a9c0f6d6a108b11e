/*
 * Closes the waiting view once the get-in command answers, then starts the frame's settings write
 * on success or logs the failure.
 */
package ui;

import iot.DevCmdCB;

import util.ELog;

class DeviceSetGetinCallback implements DevCmdCB {
	final MainFrame frame;
	DeviceSetGetinCallback( MainFrame frame){
		this.frame = frame;
	}
	
	@Override
	public void cb(boolean state) {
		Waiting.hideView();
		if( state){
			frame._doDeviceSet();
		}else{
			ELog.Log(ELog.SCREENLOG, "cmdGetinCmd failed");
		}
	}
}
