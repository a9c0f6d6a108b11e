/*
 * Checks that Xmodem sends a block again after a NAK. The test stops the module process and acts
 * as the receiver on TESTMODULE itself: it sends 'C', reads four 133-byte frames, NAKs the third
 * and ACKs the others, then expects EOT (0x04) and ACKs it. The 300 bytes make blocks 1 and 2 full
 * and block 3 short, so the fourth frame must repeat block 3.
 */
package iot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JProgressBar;

import org.junit.Test;

import serial.ModuleCable;

public class XmodemTest {
	private static final int ACK = 0x06;
	private static final int NAK = 0x15;

	@Test
	public void aNakOnTheShortLastBlockGetsTheSameBlockAgain() throws Exception {
		ModuleCable.connect();
		ModuleCable.stopModule();
		// Blocks of 128, 128 and 44 bytes.
		byte[] data = new byte[300];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;

		CompletableFuture<byte[][]> lastBlock = CompletableFuture.supplyAsync(() -> {
			try (DataInputStream in = new DataInputStream(new FileInputStream(ModuleCable.MODULE));
					FileOutputStream out = new FileOutputStream(ModuleCable.MODULE)) {
				byte[][] sent = new byte[4][133];
				out.write('C');
				for (int i = 0; i < 4; i++) {
					in.readFully(sent[i]);
					out.write(i == 2 ? NAK : ACK);
				}
				assertEquals(0x04, in.read());
				out.write(ACK);
				return new byte[][] { sent[2], sent[3] };
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(Xmodem.sharedInstance().send(data, data.length, new JProgressBar()));
		byte[][] blocks = lastBlock.get(30, TimeUnit.SECONDS);
		// Byte 1 of a frame is its block number, so the NAKed frame is block 3.
		assertEquals(3, blocks[0][1]);
		assertArrayEquals(blocks[0], blocks[1]);
	}
}
