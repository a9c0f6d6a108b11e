/*
 * After a successful get-in command, asks the device for its network state and hands the answer to
 * ReadUartNetCallback; on failure it logs and closes the waiting view.
 */
package ui;

import iot.DevCmdCB;

import util.ELog;

class GetinCmdRefreshCallback implements DevCmdCB{
	final SockcRefreshListener listener;
	GetinCmdRefreshCallback( SockcRefreshListener listener){
		this.listener = listener;
	}

	@Override
	public void cb(boolean state) {
		if( state){
			System.out.println("GetinCmd OK!");
			listener.frame.device.updateNetWorkState( new ReadUartNetCallback(this));
		}else{
			ELog.Log(ELog.SCREENLOG, "GetinCmd OK!");
			Waiting.hideView();
		}
	}
}
