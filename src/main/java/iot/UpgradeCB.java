package iot;

import java.nio.ByteBuffer;

import serial.SerialReadCB;

import util.ELog;
import util.EUtil;

/**
 * Handles the reply to an upgrade command. It clears isBusy, fails on an empty buffer and clears
 * inCmd; any other reply is logged and counts as success, whatever its text.
 */
class UpgradeCB implements SerialReadCB {

	UpgradeCB(Device device,  DevCmdCB cb) {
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
			device.cmdCallback(cb, true);
		}
	}
	
	private final Device device;
	private final DevCmdCB cb;

}
