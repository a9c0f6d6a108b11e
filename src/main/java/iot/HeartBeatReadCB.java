/*
 * Handles the reply to a heartbeat read. It clears isBusy, fails on an empty buffer and clears
 * inCmd, and parses a "+ok=" reply into heartBeatTime and heartBeatStr.
 */
package iot;

import java.nio.ByteBuffer;

import serial.SerialReadCB;

import util.ELog;
import util.EUtil;

class HeartBeatReadCB implements SerialReadCB {

	HeartBeatReadCB(Device device,  DevCmdCB cb) {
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
			if (strRpl.length() >= 4 && strRpl.substring(0, 4).equals("+ok=")) {
				String strPara = strRpl.substring(4, strRpl.length()-4);
				// Split without a limit, so the string stops at its first comma, then is cut to
				// the given length, e.g. "30,3,abcdef" gives "abc". heartBeatLen is not set, and
				// fewer than three fields still reports success.
				String[] splits = strPara.split(",");
				if (splits.length >= 3) {
					device.heartBeatTime = Integer.parseInt(splits[0]);
					int len = Integer.parseInt(splits[1]);
					device.heartBeatStr = splits[2].substring(0, len);
				}
				device.cmdCallback(cb, true);
			} else {
				device.cmdCallback(cb, false);
			}
		}
	}
	
	private final Device device;
	private final DevCmdCB cb;

}
