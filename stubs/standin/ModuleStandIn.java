package standin;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the serial 4G/IoT module, a device we don't have. It answers, from its own state,
 * the AT protocol that iot.Device and iot.Xmodem speak, on one end of a socat cable.
 * Start: ModuleStandIn CABLE-END STATE-FILE. Its state is a set of values named after the AT
 * commands (UART, SOCKA, ..., VER), read from the state file at start, on "insert" and on AT+RELD.
 * A line "remove" on standard input makes it stop answering (the module taken off the fixture);
 * "insert" brings a fresh module.
 */
public class ModuleStandIn {
	private static final int SOH = 0x01;
	private static final int EOT = 0x04;
	private static final int ACK = 0x06;
	private static final int NAK = 0x15;

	// Modes: DATA until "+++", ESCAPE until the "a" that follows, then COMMAND; UPGRADE while an
	// Xmodem transfer is received; REMOVED while off the fixture.
	private static final int DATA = 0;
	private static final int ESCAPE = 1;
	private static final int COMMAND = 2;
	private static final int UPGRADE = 3;
	private static final int REMOVED = 4;

	private final String stateFile;
	private final OutputStream out;
	private Properties state;
	private int mode;
	private StringBuilder received = new StringBuilder();
	private ByteArrayOutputStream block = new ByteArrayOutputStream();
	private ByteArrayOutputStream image;
	private int blockNum;
	private long lastByte;

	public static void main(String[] args) throws IOException {
		final ModuleStandIn module = new ModuleStandIn(args[0], args[1]);
		Thread fixture = new Thread(new Runnable() {
			public void run() {
				module.readFixture();
			}
		});
		fixture.setDaemon(true);
		fixture.start();
		module.readCable(new FileInputStream(args[0]));
	}

	ModuleStandIn(String cable, String stateFile) throws IOException {
		this.stateFile = stateFile;
		out = new FileOutputStream(cable);
		insert();
	}

	private synchronized void insert() {
		state = loadState();
		restart();
	}

	private Properties loadState() {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(stateFile)) {
			props.load(in);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return props;
	}

	private void restart() {
		mode = DATA;
		received.setLength(0);
		System.out.println("module: data mode, VER=" + state.getProperty("VER"));
	}

	/** "remove" and "insert" on standard input. */
	private void readFixture() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().equals("remove")) {
					synchronized (this) {
						mode = REMOVED;
					}
					System.out.println("module: removed");
				} else if (line.trim().equals("insert")) {
					insert();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void readCable(InputStream in) throws IOException {
		byte[] buffer = new byte[1024];
		int len;
		while ((len = in.read(buffer)) > -1) {
			for (int i = 0; i < len; i++) {
				take(buffer[i] & 0xff);
			}
		}
	}

	private synchronized void take(int b) throws IOException {
		lastByte = System.currentTimeMillis();
		switch (mode) {
		case DATA:
			received.append((char) b);
			if (received.length() > 3) received.deleteCharAt(0);
			if (received.toString().equals("+++")) {
				mode = ESCAPE;
				send("a");
			}
			break;
		case ESCAPE:
			if (b == 'a') {
				mode = COMMAND;
				received.setLength(0);
				send("+ok");
			} else {
				restart();
				take(b);
			}
			break;
		case COMMAND:
			out.write(b);
			if (b == '\n') {
				String line = received.toString().trim();
				received.setLength(0);
				if (line.startsWith("AT")) runCommand(line);
			} else {
				received.append((char) b);
			}
			break;
		case UPGRADE:
			receiveXmodem(b);
			break;
		default:
			break;
		}
	}

	private void runCommand(String line) throws IOException {
		System.out.println("module: " + line);
		String name = line.substring(line.startsWith("AT+") ? 3 : 2);
		int eq = name.indexOf('=');
		String value = null;
		if (eq >= 0) {
			value = name.substring(eq + 1);
			name = name.substring(0, eq);
		}
		if (name.isEmpty()) {
			answer("+ok");
		} else if (name.equals("Z")) {
			restart();
		} else if (name.equals("RELD")) {
			state = loadState();
			answer("+ok");
		} else if (name.equals("UPGRADE")) {
			answer("+ok");
			startUpgrade();
		} else if (!state.containsKey(name)) {
			answer("+ERR=-2");
		} else if (value == null) {
			answer("+ok=" + state.getProperty(name));
		} else {
			String[] fields = value.split(",");
			String[] old = state.getProperty(name).split(",");
			// A UDP socket is set without its mode, and keeps the one it had.
			if (name.startsWith("SOCK") && fields.length == 3 && fields[0].equals("UDP")) {
				value += "," + (old.length == 4 ? old[3] : "LONG");
			}
			state.setProperty(name, value);
			answer("+ok");
		}
	}

	private void answer(String text) throws IOException {
		send(text + "\r\n\r\n");
	}

	private void send(String text) throws IOException {
		// Each char is a byte as it came in, so the module answers the bytes it was given.
		out.write(text.getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/**
	 * Receives an Xmodem-CRC transfer: "C" about every half second until the first block, then
	 * ACK or NAK for each block; a transfer that goes silent for ten seconds is given up.
	 */
	private void startUpgrade() {
		mode = UPGRADE;
		image = new ByteArrayOutputStream();
		block.reset();
		blockNum = 1;
		Thread requests = new Thread(new Runnable() {
			public void run() {
				while (true) {
					synchronized (ModuleStandIn.this) {
						if (mode != UPGRADE) return;
						try {
							if (blockNum == 1 && block.size() == 0) {
								out.write('C');
							} else if (System.currentTimeMillis() - lastByte > 10000) {
								System.out.println("module: upgrade given up");
								restart();
								return;
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					sleep(500);
				}
			}
		});
		requests.setDaemon(true);
		requests.start();
	}

	private void receiveXmodem(int b) throws IOException {
		if (block.size() == 0 && b == EOT) {
			out.write(ACK);
			String text = new String(image.toByteArray(), StandardCharsets.US_ASCII);
			state.setProperty("VER", text.split("[\r\n\0]", 2)[0].trim());
			System.out.println("module: upgraded, " + image.size() + " bytes");
			restart();
			return;
		}
		if (block.size() == 0 && b != SOH) return;
		block.write(b);
		if (block.size() < 133) return;
		byte[] p = block.toByteArray();
		block.reset();
		int num = p[1] & 0xff;
		int crc = ((p[131] & 0xff) << 8) | (p[132] & 0xff);
		if (num + (p[2] & 0xff) != 255 || crc != crc16(p, 3, 128)) {
			out.write(NAK);
		} else if (num == (blockNum & 0xff)) {
			image.write(p, 3, 128);
			blockNum++;
			out.write(ACK);
		} else if (num == ((blockNum - 1) & 0xff)) {
			// The same block again, after an ACK that was lost.
			out.write(ACK);
		} else {
			out.write(NAK);
		}
	}

	/** CRC-16/XMODEM: polynomial 0x1021, start 0. */
	private static int crc16(byte[] data, int start, int len) {
		int crc = 0;
		for (int i = start; i < start + len; i++) {
			crc ^= (data[i] & 0xff) << 8;
			for (int k = 0; k < 8; k++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
			crc &= 0xffff;
		}
		return crc;
	}

	private static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
