/*
 * Handles the reply to a UART read. It clears isBusy, fails on an empty buffer and clears inCmd,
 * and parses a "+ok=" reply, minus its last four characters, into baud rate, data bits, stop bits
 * and parity.
 */
package iot;

import java.nio.ByteBuffer;

import serial.SerialReadCB;

import util.ELog;
import util.EUtil;

class UartReadCB implements SerialReadCB {

	UartReadCB(Device device,  DevCmdCB cb) {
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
				// Exactly five fields are required; the fifth is split off but not stored, and any
				// other count fails without changing the fields.
				if (splits.length == 5) {
					device.uart_baudrate = Integer.parseInt(splits[0]);
					device.uart_databits = Integer.parseInt(splits[1]);
					device.uart_stopbits = Integer.parseInt(splits[2]);
					device.uart_parity = splits[3];
					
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
