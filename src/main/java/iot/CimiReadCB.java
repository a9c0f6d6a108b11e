/*
 * Handles the reply to a CIMI read for one device. It clears the device's isBusy flag first. An
 * empty buffer reports failure and clears inCmd. Otherwise, after preProcess, a reply starting
 * "+ok=" has its text between that prefix and the last four characters stored in cimi_string, and
 * success is reported.
 */
package iot;

import java.nio.ByteBuffer;

import serial.SerialReadCB;

import util.ELog;
import util.EUtil;

class CimiReadCB implements SerialReadCB {

	CimiReadCB(Device device,  DevCmdCB cb) {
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
				// The parameter runs from index 4 to four characters before the end, e.g. "+ok="
				// then "123" then four more characters gives "123".
				String strPara = strRpl.substring(4, strRpl.length()-4);
				device.cimi_string = strPara;
				device.cmdCallback(cb, true);
			} else {
				device.cmdCallback(cb, false);
			}
		}
	}
	
	private final Device device;
	private final DevCmdCB cb;

}
