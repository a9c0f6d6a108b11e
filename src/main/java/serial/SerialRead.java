package serial;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

//==========================================
//=============== 串口读取线程 ==============
public class SerialRead implements Runnable {
	
	private static InputStream in;
	private byte[] dataBuffer = new byte[2048];
	private int dataLen = 0; 
	private boolean toClose = false;
	
	/**
	 * Assigns a static field, so every instance reads from the most recently supplied stream.
	 */
	public SerialRead(InputStream in) {
		super();
		SerialRead.in = in;
	}
	
	public synchronized int getDataLen() {
		return dataLen;
	}
	
	/**
	 * 读取当前读取到的所有数据<br>
	 * NOTE: 调用该方法后将清空原有的buffer
	 * @return 数据
	 */
	public synchronized ByteBuffer readBuffer() {
		byte[] b = new byte[dataLen];
		System.arraycopy(dataBuffer, 0, b, 0, dataLen);
		ByteBuffer buf = ByteBuffer.wrap(b);
		dataLen = 0;//清空原buffer
		return buf;
	}
	
	public void setClose() {
		toClose = true;
	}
	
	/**
	 * Starts at 2048 bytes and grows when what is not read yet and a new chunk need more.
	 */
	private synchronized void writeBuffer(byte[] b, int len) {
		if (dataLen + len > dataBuffer.length) dataBuffer = Arrays.copyOf(dataBuffer, Math.max(dataBuffer.length * 2, dataLen + len));
		System.arraycopy(b, 0, dataBuffer, dataLen, len);
		dataLen += len;
	}

	@Override
	public void run() {
		byte[] buffer = new byte[1024];
		int len = -1;
		try {
			// The close flag is tested after each read(), which returns at the latest when the
			// receive timeout set in SerialItf.connect runs out.
			while ( (len = in.read(buffer)) > -1 && toClose == false) {
				if (len > 0) {
					//收到串口数据
					writeBuffer(buffer, len); //写串口缓存
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			SerialItf itf = SerialItf.sharedInstance();
			itf.disconnect();
			// Assumes a frame has been registered; otherwise this throws NullPointerException.
			itf.getFrame().updateButtons(false);
		}
		System.out.println("SerialRead thread end!");
	}
}
