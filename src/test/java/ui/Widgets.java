/*
 * Test helpers that read a window's private fields by reflection, find buttons by caption, click
 * on the event thread and poll until a condition holds.
 */
package ui;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

/** Reaches a window's controls, and clicks them on the event thread as a user does. */
public class Widgets {

	/**
	 * Reads a field declared on the owner's own class, private or not; inherited fields are not
	 * found. An unknown name ends in IllegalArgumentException carrying that name. The cast is
	 * unchecked, so a wrong target type fails only where the result is used.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) {
		try {
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(name, e);
		}
	}

	/** The button with this caption inside the container. */
	public static AbstractButton button(Container in, String text) {
		// Depth-first over the children: the first match in component order wins, and null means
		// none.
		for (Component c : in.getComponents()) {
			if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return (AbstractButton) c;
			if (c instanceof Container) {
				AbstractButton found = button((Container) c, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	public static void click(AbstractButton button) throws Exception {
		// invokeAndWait, so the click's listeners have run before the test goes on; work they
		// start on other threads may still be running.
		SwingUtilities.invokeAndWait(button::doClick);
	}

	/** The frame of this type, once it is showing. */
	public static <T extends Frame> T shown(Class<T> type) {
		waitFor(() -> Arrays.stream(Frame.getFrames()).anyMatch(f -> type.isInstance(f) && f.isShowing()));
		// After one of this type is showing, returns the first frame of that type in getFrames
		// order.
		return type.cast(Arrays.stream(Frame.getFrames()).filter(type::isInstance).findFirst().get());
	}

	public static void waitFor(BooleanSupplier done) {
		// Polls every 100 ms for up to 60 seconds; the last check fails the test if the condition
		// never held.
		long end = System.currentTimeMillis() + 60000;
		while (!done.getAsBoolean() && System.currentTimeMillis() < end) util.EUtil.sleep(100);
		assertTrue(done.getAsBoolean());
	}
}
