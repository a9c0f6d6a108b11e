package com.sun.awt;

import java.awt.Shape;
import java.awt.Window;

/**
 * Stand-in for com.sun.awt.AWTUtilities, which left the JDK after Java 8 and which no registry
 * serves: only the member that ui.Waiting calls, done through Window.setShape.
 */
public class AWTUtilities {
	public static void setWindowShape(Window window, Shape shape) {
		window.setShape(shape);
	}
}
