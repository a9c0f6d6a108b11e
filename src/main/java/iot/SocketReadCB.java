/*
 * Handles the reply to a socket read for the id it was built with. It clears isBusy, fails on an
 * empty buffer and clears inCmd, and parses a "+ok=" reply, minus its last four characters, into
 * that socket's protocol, port, ip and mode.
 */
package iot;

import java.nio.ByteBuffer;

import serial.SerialReadCB;

import util.ELog;
import util.EUtil;

class SocketReadCB implements SerialReadCB {

	SocketReadCB(Device device,  DevCmdCB cb, String sockId) {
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
				String[] splits = strPara.split(",");
				// Four fields give protocol, port, ip and mode in order; a single field has to be
				// "None", since any other protocol reads fields 1 to 3.
				if (splits.length == 4 || splits.length == 1) {
					DevSocket sock = null;
					if (sockId.equals("A"))
						sock = device.socketA;
					else if (sockId.equals("B"))
						sock = device.socketB;
					else if (sockId.equals("C"))
						sock = device.socketC;
					else {
						// An id other than "A", "B" or "C" fails here, and no socket changes.
						device.cmdCallback(cb, false);
						return;
					}

					sock.protocol = splits[0];
					if (!sock.protocol.equals("None")) {
						sock.port = Integer.parseInt(splits[1]);
						sock.ip = splits[2];
						sock.mode = splits[3];
					} else {
						// Protocol "None" zeroes the port and empties ip and mode, so no values
						// from an earlier read remain.
						sock.port = 0;
						sock.ip = "";
						sock.mode = "";
					}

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
	private final String sockId;
}
