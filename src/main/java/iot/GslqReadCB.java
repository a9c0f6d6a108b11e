/*
 * Handles the reply to a GSLQ read. It clears isBusy first; an empty buffer fails and clears
 * inCmd. A "+ok=" reply has its parameter, minus the last four characters, split on commas and
 * stored as network_state and network_rsi.
 */
package iot;

import java.nio.ByteBuffer;

import serial.SerialReadCB;

import util.ELog;
import util.EUtil;

class GslqReadCB implements SerialReadCB {

	GslqReadCB(Device device,  DevCmdCB cb) {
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
				String[] splits = strPara.split(",");
				// Exactly two fields are required; unlike cmdReadGslq, any other count reports
				// failure.
				if (splits.length == 2) {
					device.network_state = splits[0];
					device.network_rsi = Integer.parseInt(EUtil.removeHeadBlank(splits[1]));

					device.cmdCallback(cb, true);
				} else {
					device.cmdCallback(cb, false);
				}
			} else {
				device.cmdCallback(cb, false);
			}
		}
	}
	
	private final Device device;
	private final DevCmdCB cb;

}
