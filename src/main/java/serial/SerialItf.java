package serial;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.Timer;
import java.util.TimerTask;

import ui.MainFrame;

import util.EUtil;

/**
 * 串口通信接口
 */
public class SerialItf {

	/**
	 * Single shared instance; SerialRead reaches it through sharedInstance() to disconnect after a
	 * read error.
	 */
	private static SerialItf instance = new SerialItf();
	private String portName = "COM3";
	private int baudRate = 115200;
	private int databits = 8;
	private int stopbits = 1;
	private int parity = SerialPort.PARITY_NONE;

	private SerialPort serialPort;
	private boolean connected = false;
	private SerialRead serialRead;

	private CommPortIdentifier portIdentifier;
	
	private OutputStream out;
	private MainFrame frame = null;
	
	private SerialItf() {}

	public static SerialItf sharedInstance() { return instance; }
	
	public boolean isConnected() { return connected; }
	
	public void registFrame(MainFrame f) {
		frame = f;
	}
	
	public MainFrame getFrame() {
		return frame;
	}
	
	/**
	 * The port name is upper-cased, and any parity text other than "EVEN" or "ODD" (matched
	 * case-sensitively) falls back to no parity.
	 */
	public void set(String port, int speed, int data, int stop, String parityName) {
		this.portName = port.toUpperCase();
		this.baudRate = speed;
		this.databits = data;
		this.stopbits = stop;
		
		if (parityName.equals("None")) {
			parity = SerialPort.PARITY_NONE;
		} else if (parityName.equals("EVEN")) {
			parity = SerialPort.PARITY_EVEN;
		} else if (parityName.equals("ODD")) {
			parity = SerialPort.PARITY_ODD;
		} else {
			parity = SerialPort.PARITY_NONE;
		}
	}
	
	/**
	 * @return 串口缓存数据的长度
	 */
	public int uartHasData() {
		// Throws NullPointerException if called before the first successful connect(), since
		// serialRead is only created there.
		return serialRead.getDataLen();
	}
	
	/**
	 * 向串口发送数据
	 * @param data 数据buffer
	 * @param len  数据长度
	 */
	public void uartSend(byte[] data, int len) {
		// Sends are silently dropped while disconnected, and an IOException is only printed, so
		// callers get no failure signal.
		if (connected == false) return;
		try {
			byte[] buffer = new byte[len];
			for (int i=0; i < len; i++) buffer[i] = data[i];
			out.write(buffer);
			// Blocks the caller 10 ms after every write.
			Thread.sleep(10);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	//=============== 读取串口 ================
	/**
	 * 读取串口的所有数据,该函数带有等待读取完毕功能.
	 * @param mxTime: 最大读取时间(秒)
	 * @param rcall: 读取完成回调函数(若为null则直接清空缓存数据)
	 * @param minSize: 最小读取的数据长度
	 */
	public void uartRead(int mxTime, final SerialReadCB rcall, int minSize) {
		// Blocks the calling thread until two samples 50 ms apart see the same buffer length.
		waitUartReading();
		//等待Serial thread写buffer完成，即串口读数据结束
		
		if (rcall == null) {
			//直接读取最新缓存数据(非阻塞)
			serialRead.readBuffer();
			return;
		}
		
		int dataLen = serialRead.getDataLen();
		
		//如果暂时没有足够多的数据，则启动定时器，循环检查串口，直到数据足够或超时
		if (dataLen < minSize) {
			// Polls every 500 ms. mxTime is in seconds, so mxTime=3 gives total=3000 ms, which is
			// about 6 polls before the callback fires anyway.
			uartReadTimer(rcall, 0, mxTime * 1000, 500, minSize);
		} else {
			//读串口数据
			final ByteBuffer buffer = serialRead.readBuffer();
			//回调，将会获得buffer数据
			if (rcall != null) rcall.cb(buffer);
		}
	}
	
	/**
	 * 比较快速的周期读取，用于快速连读的命令.
     * @param mxTime: 最大读取时间(秒)
	 * @param rcall: 读取完成回调函数
	 */
	public void uartReadFast(int mxTime, SerialReadCB rcall) {
		// minSize 0 means the first 10 ms tick already satisfies the check, so the callback runs
		// on the timer thread after one period.
		uartReadTimer(rcall, 0, mxTime * 1000, 10, 0);
	}
	
	/**
	 * 断开串口
	 */
	public void disconnect() {
		if (connected) {
			serialRead.setClose();
			// Gives the reader thread time to see the close flag before the port is closed under
			// it.
			EUtil.sleep(100);
			serialPort.close();
			connected = false;
		}
	}
	
	//=================== Private ===================
	Timer timer = new Timer();
	/**
	 * Each tick schedules the next one on the same Timer instead of repeating. On timeout the
	 * callback still receives whatever data is buffered, which may be shorter than minSize or
	 * empty.
	 */
	private void uartReadTimer(final SerialReadCB rcall, 
			final int waited,
			final int total,
			final int period,
			final int minSize) {
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				int dataLen = serialRead.getDataLen();//实际已读取的数据量
				if (dataLen < minSize && waited < total) {
					//该数据不够大，继续读取
					uartReadTimer(rcall, waited + period, total, period, minSize);
				} else {
					System.out.println("dataLen="+dataLen+",waited="+waited+",total="+total);
					//等待Serial thread写buffer完成，即串口读数据结束
					waitUartReading();
					
					//读串口缓存中的所有数据
					final ByteBuffer buffer = serialRead.readBuffer();
					//回调，将会获得buffer数据
					rcall.cb(buffer);
				}
			}
		}, period);
	}
	
	/**
	 * 循环等待，直到缓存数据长度不再变化
	 */
	private void waitUartReading() {
		int dataLen = 0;
		while (true) {
			int tmp = uartHasData();
			if (tmp == dataLen) break;
			dataLen = tmp;
			//等待Serial thread写buffer完成，即串口读数据结束
			EUtil.sleep(50);
		}
	}
	
	/**
	 * 连接串口
	 * @return 是否连接成功
	 */
	public boolean connect() {
		// Returns false, not true, when already connected.
		if (connected) return false;
		boolean ret = false;
		try {
			portIdentifier = CommPortIdentifier.getPortIdentifier(portName);
		
			if (portIdentifier.isCurrentlyOwned()) {
				System.out.println("Error: Port is currently in use");
				return false;
			} else {
				// Waits up to 2000 ms for the port to be released.
				CommPort commPort = portIdentifier.open(this.getClass().getName(), 2000);
				
				if (commPort instanceof SerialPort) {
					serialPort = (SerialPort) commPort;
					serialPort.setSerialPortParams(
							baudRate,
							databits, 
							stopbits, 
							parity);
					// A read returns at least every 100 ms, so that the reader thread sees the close
					// flag: RXTX's close() waits for a read in progress to end.
					serialPort.enableReceiveTimeout(100);
					
					out = serialPort.getOutputStream();
					
					serialRead = new SerialRead(serialPort.getInputStream());
					(new Thread(serialRead)).start();
					
					connected = true;
					
					ret = true;
				}
			}
			
		} catch (NoSuchPortException e) {
			e.printStackTrace();
		} catch (PortInUseException e) {
			e.printStackTrace();
		} catch (UnsupportedCommOperationException e) {
			e.printStackTrace();
			// The settings were refused after the port was opened: it is closed again, so that
			// other settings can open it.
			serialPort.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return ret;
	}
}
