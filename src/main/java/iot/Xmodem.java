/*
 * Sends a byte array over the shared serial interface as XMODEM-CRC blocks and reports progress on
 * a Swing progress bar. send builds 133-byte frames in a loop and waits in readRpl before each
 * one. readRpl starts an asynchronous serial read, and its callback updates the shared valid,
 * packetnum and pos fields from the reply byte. A one-permit semaphore makes readRpl block until
 * that callback has run. The stop flag marks idle, running or aborted, so only one transfer runs
 * at a time in the single shared instance.
 */
package iot;

import java.nio.ByteBuffer;
import java.util.concurrent.Semaphore;

import javax.swing.JProgressBar;

import serial.SerialItf;
import serial.SerialReadCB;

public class Xmodem {
	private static final int XMODEM_SOH = 0x01;
	private static final int XMODEM_EOT = 0x04;
	private static final int XMODEM_ACK = 0x06;
	private static final int XMODEM_NAK = 0x15;
	private static final int XMODEM_CAN = 0x18;
	/**
	 * Reply byte that starts a CRC-mode transfer; the callback restarts numbering at block 1 when
	 * it arrives.
	 */
	private static final int XMODEM_CRC = 0x43;

	private static Xmodem instance = new Xmodem();

	public static Xmodem sharedInstance() {
		return instance;
	}

	/**
	 * Table-driven CRC-16 with initial value 0 over len bytes starting at index 3, which skips the
	 * SOH, block number and complement.
	 */
	private int get_CRC16(byte[] xbuff, int len) {
		int i;
		int CRC = 0;
		for (i = 3; i < (len + 3); ++i) {
			// xbuff[i] is sign-extended, so the final & 0x00ff keeps the index within 0..255, and
			// & 0xff00 drops bits shifted past 16.
			CRC = ((CRC << 8) & 0xff00) ^ CRC16TAB[(((CRC >> 8) & 0xff) ^ xbuff[i]) & 0x00ff];
		}
		return CRC;
	}

	/**
	 * True means idle or aborted; volatile because setStop may be called from another thread while
	 * send and readRpl poll it.
	 */
	private volatile boolean stop = true;

	public void setStop(boolean stop) {
		this.stop = stop;
	}

	public boolean isStopped() {
		if (stop) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * valid: 1 after a handled reply, 0 to read again, -1 after CAN. packetnum is the current
	 * block number, pos the next data index, progress the last percentage shown.
	 */
	int valid = 1;
	int packetnum = 0;
	int pos = 0;
	int progress = 0;

	private Semaphore semaphore;

	private Xmodem() {
		semaphore = new Semaphore(1);
	}

	/**
	 * Returns false at once if a transfer is running, false on CAN, and true after EOT or after an
	 * external stop.
	 */
	public boolean send(byte[] data, final int len, JProgressBar progressBar) {

		if (stop == false) {
			System.out.println("xmodem send::ret false 1");
			return false;
		}

		stop = false;

		SerialItf itf = SerialItf.sharedInstance();

		// 133 bytes = SOH + block number + complement + 128 data bytes + 2 CRC bytes.
		byte[] dataSend = new byte[133];

		valid = 1;
		packetnum = 0;
		pos = 0;

		progress = 0;
		progressBar.setValue(progress);

		while (true) {
			readRpl();
			if (stop) {
				System.out.println("stoped");
				System.out.println("xmodem send::ret true");
				return true;
			}

			int newProg;
			// Example: len = 300, pos = 256 gives 85; a result capped at 99 keeps 100 for when all
			// data is sent.
			if (pos >= len) {
				newProg = 100;
			} else {
				newProg = (pos * 100) / len;
				if (newProg >= 100) {
					newProg = 99;
				}
			}

			if (progress != newProg) {
				progress = newProg;
				progressBar.setValue(progress);
			}

			// readRpl only returns with valid 0 when stop is set, so here valid is 1 or -1, and -1
			// means CAN.
			if (valid <= 0) {
				System.out.println("xmodem send::ret false 2");
				stop = true;

				return false;
			}

			// EOT follows the reply to the last block; no reply to EOT is awaited.
			if (pos >= len) {
				byte[] b = new byte[1];
				b[0] = XMODEM_EOT;
				itf.uartSend(b, 1);
				System.out.println("xmodem send::ret true 2");
				stop = true;
				return true;
			}

			dataSend[0] = XMODEM_SOH;
			// Block number and its complement, both truncated to a byte, so block 1 gives 0x01 and
			// 0xFE.
			dataSend[1] = (byte) packetnum;
			dataSend[2] = (byte) (255 - packetnum);

			// Indices 3..130 carry 128 bytes; with len = 300, the third block holds 44 data bytes
			// and 84 zeros.
			for (int i = 3; i < (131); i++) {
				if (pos < len) {
					dataSend[i] = data[pos];
					pos++;
				} else {
					dataSend[i] = 0;
				}
			}

			int CRC = get_CRC16(dataSend, 128);
			dataSend[131] = (byte) (CRC >> 8);
			dataSend[132] = (byte) (CRC & 0xff);

			itf.uartSend(dataSend, 133);
			System.out.println("send packet " + packetnum + ",pos=" + pos);
		}
	}

	// Waits for a reply byte; the read callback releases the semaphore that the next lock() blocks on.
	private void readRpl() {

		SerialItf itf = SerialItf.sharedInstance();

		// Zero makes the first pass start a read; later passes leave only when the callback set
		// valid non-zero or stop is set.
		valid = 0;

		while (true) {

			lock();
			if ((valid != 0) || stop) {
				break;
			}
			valid = 1;
			// Asynchronous read; the callback runs later and must unlock in every branch, or the
			// next lock() blocks forever.
			itf.uartReadFast(2, new SerialReadCB() {
				@Override
				public void cb(ByteBuffer data) {
					if (data.remaining() > 0) {
						int len = data.remaining();
						byte[] b = new byte[len];
						data.get(b);

						// Only the last received byte decides, so an ACK after noise still counts.
						switch (b[len - 1]) {

						case XMODEM_ACK:
							System.out.println("XMODEM_ACK");
							packetnum++;
							break;
						case XMODEM_NAK:
							System.out.println("XMODEM_NAK");
							// A NAK sends the same block again, from its start: the last block may
							// have taken fewer than 128 bytes.
							pos = (packetnum - 1) * 128;
							break;
						case XMODEM_CAN:
							System.out.println("XMODEM_CAN");
							valid = -1;
						case XMODEM_CRC:
							System.out.println("XMODEM_CRC");
							packetnum = 1;
							break;
						default:
							// An unrecognised byte leaves valid 0, so readRpl issues another read.
							valid = 0;
							break;
						}
					}

					else {
						valid = 0;
					}
					
					unlock();
				}
			});
		}
		// Returns the permit taken by the final lock() so the next call's first lock() does not
		// block.
		unlock();

	}

	private void lock() {
		// An interrupt is printed and swallowed, and lock returns without holding the permit.
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void unlock() {
		semaphore.release();
	}

	/**
	 * Lookup table for get_CRC16, indexed by the CRC high byte XOR the data byte.
	 */
	private static final int[] CRC16TAB = { 0x00, 0x1021, 0x2042, 0x3063, 0x4084, 0x50a5, 0x60c6, 0x70e7, 0x8108,
			0x9129, 0xa14a, 0xb16b, 0xc18c, 0xd1ad, 0xe1ce, 0xf1ef, 0x1231, 0x0210, 0x3273, 0x2252, 0x52b5, 0x4294,
			0x72f7, 0x62d6, 0x9339, 0x8318, 0xb37b, 0xa35a, 0xd3bd, 0xc39c, 0xf3ff, 0xe3de, 0x2462, 0x3443, 0x0420,
			0x1401, 0x64e6, 0x74c7, 0x44a4, 0x5485, 0xa56a, 0xb54b, 0x8528, 0x9509, 0xe5ee, 0xf5cf, 0xc5ac, 0xd58d,
			0x3653, 0x2672, 0x1611, 0x0630, 0x76d7, 0x66f6, 0x5695, 0x46b4, 0xb75b, 0xa77a, 0x9719, 0x8738, 0xf7df,
			0xe7fe, 0xd79d, 0xc7bc, 0x48c4, 0x58e5, 0x6886, 0x78a7, 0x0840, 0x1861, 0x2802, 0x3823, 0xc9cc, 0xd9ed,
			0xe98e, 0xf9af, 0x8948, 0x9969, 0xa90a, 0xb92b, 0x5af5, 0x4ad4, 0x7ab7, 0x6a96, 0x1a71, 0x0a50, 0x3a33,
			0x2a12, 0xdbfd, 0xcbdc, 0xfbbf, 0xeb9e, 0x9b79, 0x8b58, 0xbb3b, 0xab1a, 0x6ca6, 0x7c87, 0x4ce4, 0x5cc5,
			0x2c22, 0x3c03, 0x0c60, 0x1c41, 0xedae, 0xfd8f, 0xcdec, 0xddcd, 0xad2a, 0xbd0b, 0x8d68, 0x9d49, 0x7e97,
			0x6eb6, 0x5ed5, 0x4ef4, 0x3e13, 0x2e32, 0x1e51, 0x0e70, 0xff9f, 0xefbe, 0xdfdd, 0xcffc, 0xbf1b, 0xaf3a,
			0x9f59, 0x8f78, 0x9188, 0x81a9, 0xb1ca, 0xa1eb, 0xd10c, 0xc12d, 0xf14e, 0xe16f, 0x1080, 0x00a1, 0x30c2,
			0x20e3, 0x5004, 0x4025, 0x7046, 0x6067, 0x83b9, 0x9398, 0xa3fb, 0xb3da, 0xc33d, 0xd31c, 0xe37f, 0xf35e,
			0x02b1, 0x1290, 0x22f3, 0x32d2, 0x4235, 0x5214, 0x6277, 0x7256, 0xb5ea, 0xa5cb, 0x95a8, 0x8589, 0xf56e,
			0xe54f, 0xd52c, 0xc50d, 0x34e2, 0x24c3, 0x14a0, 0x0481, 0x7466, 0x6447, 0x5424, 0x4405, 0xa7db, 0xb7fa,
			0x8799, 0x97b8, 0xe75f, 0xf77e, 0xc71d, 0xd73c, 0x26d3, 0x36f2, 0x0691, 0x16b0, 0x6657, 0x7676, 0x4615,
			0x5634, 0xd94c, 0xc96d, 0xf90e, 0xe92f, 0x99c8, 0x89e9, 0xb98a, 0xa9ab, 0x5844, 0x4865, 0x7806, 0x6827,
			0x18c0, 0x08e1, 0x3882, 0x28a3, 0xcb7d, 0xdb5c, 0xeb3f, 0xfb1e, 0x8bf9, 0x9bd8, 0xabbb, 0xbb9a, 0x4a75,
			0x5a54, 0x6a37, 0x7a16, 0x0af1, 0x1ad0, 0x2ab3, 0x3a92, 0xfd2e, 0xed0f, 0xdd6c, 0xcd4d, 0xbdaa, 0xad8b,
			0x9de8, 0x8dc9, 0x7c26, 0x6c07, 0x5c64, 0x4c45, 0x3ca2, 0x2c83, 0x1ce0, 0x0cc1, 0xef1f, 0xff3e, 0xcf5d,
			0xdf7c, 0xaf9b, 0xbfba, 0x8fd9, 0x9ff8, 0x6e17, 0x7e36, 0x4e55, 0x5e74, 0x2e93, 0x3eb2, 0x0ed1, 0x1ef0 };
}
