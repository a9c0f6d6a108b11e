/*
 * Handles the reply to a TCP link read for the id it was built with. It clears isBusy, fails on an
 * empty buffer and clears inCmd, and turns a "+ok=" reply into that socket's tcpLink flag.
 */
package iot;

import java.nio.ByteBuffer;

import serial.SerialReadCB;

import util.ELog;
import util.EUtil;

class TcpLinkReadCB implements SerialReadCB {

	TcpLinkReadCB(Device device,  DevCmdCB cb, String sockId) {
		this.device = device;
		this.cb = cb;
		this.sockId = sockId;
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
				// Only the exact parameter "on" gives true; an id other than "A", "B" or "C"
				// changes nothing but still reports success.
				boolean lk = strPara.equals("on");
				if (sockId.equals("A"))
					device.socketA.tcpLink = lk;
				else if (sockId.equals("B"))
					device.socketB.tcpLink = lk;
				else if (sockId.equals("C"))
					device.socketC.tcpLink = lk;

				device.cmdCallback(cb, true);
			} else {
				device.cmdCallback(cb, false);
			}
		}
	}
	
	private final Device device;
	private final DevCmdCB cb;
	private final String sockId;
}
