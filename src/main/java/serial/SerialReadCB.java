package serial;

import java.nio.ByteBuffer;

/**
 * 串口读完数据的回调接口
 */
public interface SerialReadCB {
	/**
	 * 读取完成回调
	 * @param buf 串口数据的ByteBuffer
	 */
	public void cb(ByteBuffer buf);
}
