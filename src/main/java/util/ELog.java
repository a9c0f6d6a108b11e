package util;

import javax.swing.JTextArea;

public class ELog {
	public final static int lowLevel=0;
	public final static int midLevel=1;
	public final static int highLevel=2;
	public final static int highMaxLevel=3;

	public static int SCREENLOG=0;
	public static int BOTHLOG=10;
	
	
	private static JTextArea txtLog;
	
	public static void registTextArea(JTextArea txt){
		txtLog=txt;
		
		
		
	}
	
	public static void Log(int level,String message){
		message=removeTail(message);
		String timeStr=new StringBuilder("[").append(EUtil.getTimeString(null)).append("]")
				.append(message).append("\r\n").toString();

		// Only levels of BOTHLOG (10) or more reach the text area; the 0 to 3 levels print to the
		// console alone.
		if(level >= BOTHLOG) {
			if(txtLog == null) {
				System.out.println(message);
				return;
			}
			txtLog.append(timeStr);
			// Moves the caret to the end so the area scrolls to the newest line.
			txtLog.setCaretPosition(txtLog.getText().length());
			System.out.println(message);
		}else {
			System.out.println(message);
		}
	}

	// Cuts trailing line breaks: the last 4, 2 or 1 characters when they are all line breaks.
	private static String removeTail(String text) {
		// For example "ab\r\n\r\n" becomes "ab", while "ab\r\nx" stays as it is. Null text throws
		// here.
		int len=text.length();
		if(len>=4 && text.substring(len-4).matches("[\r\n]+")) {
			return text.substring(0, len-4);
		}else if(len>=2 && text.substring(len-2).matches("[\r\n]+")) {
			return text.substring(0, len-2);
		}else if(len>=1 && (text.charAt(len-1)=='\n'||text.charAt(len-1)=='\r')) {
			return text.substring(0, len-1);
		}else {
			return text;
		}
	}
}
