/*
 * Handles the reply to a socket write. It clears isBusy, fails on an empty buffer and clears
 * inCmd, and otherwise reports success only when the reply starts with "+ok" after preProcess.
 */
package iot;

import java.nio.ByteBuffer;

import serial.SerialReadCB;

import util.ELog;
import util.EUtil;

class SocketSetCB implements SerialReadCB {

	SocketSetCB(Device device,  DevCmdCB cb) {
		this.device = device;
		this.cb = cb;
	}

	@Override
	public void cb(ByteBuffer buffer) {
		device.isBusy = false;
		if (buffer.remaining() == 0) {
			ELog.Log(ELog.SCREENLOG, "RECV:" + "Failed!");
			device.inCmd = false;
			device.cmdCallback(cb, false);
		} else {
			String strRpl = EUtil.getString(buffer);
			strRpl = device.preProcess(strRpl);
			ELog.Log(ELog.BOTHLOG, "RECV:" + strRpl);
			if (strRpl.length() >= 3 && strRpl.substring(0, 3).equals("+ok")) {
				device.cmdCallback(cb, true);
			} else {
				device.cmdCallback(cb, false);
			}
		}
	}
	
	private final Device device;
	private final DevCmdCB cb;

}
