/*
 * Last step of a network refresh: closes the waiting view and, on success, shows the device's SIM
 * and network values in the frame; on failure it logs.
 */
package ui;

import iot.DevCmdCB;

import util.ELog;

class ReadUartNetCallback implements DevCmdCB{
	final GetinCmdRefreshCallback parent;
	ReadUartNetCallback( GetinCmdRefreshCallback parent){
		this.parent = parent;
	}
	
	@Override
	public void cb(boolean state) {
		Waiting.hideView();
		if( state){
			System.out.println("ReadUart End!");
			parent.listener.frame.updateDeviceNetWork();
		}else{
			ELog.Log(ELog.SCREENLOG, "updateNetWorkState failed!");
		}
	}
}
