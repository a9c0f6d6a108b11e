package util;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Small helpers shared by the serial, device and window code.
 */
public class EUtil {

	/**
	 * The given time as "yyyy-MM-dd HH:mm:ss"; null gives the current time.
	 */
	public static String getTimeString(Date date) {
		if(date == null) date = new Date();
		// SimpleDateFormat keeps state while it formats, so each call builds its own.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	public static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * True only for a non-empty run of digits; null and "" are not numbers.
	 */
	public static boolean isNumber(String str) {
		return str != null && str.matches("[0-9]+");
	}

	/**
	 * The buffer's remaining bytes as text.
	 */
	public static String getString(ByteBuffer buffer) {
		byte[] b = new byte[buffer.remaining()];
		buffer.get(b);
		// Decoded with the platform's default charset.
		return new String(b);
	}

	/**
	 * The text without its leading blanks, e.g. " 23" gives "23".
	 */
	public static String removeHeadBlank(String str) {
		// Only the leading run goes; trailing blanks stay.
		return str.replaceFirst("^\\s+", "");
	}

	/**
	 * The folder the program runs in; res/ and files/ are under it.
	 */
	public static String getWorkHome() {
		return System.getProperty("user.dir");
	}
}
