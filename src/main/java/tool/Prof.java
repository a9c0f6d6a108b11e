package tool;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import util.EUtil;

/**
 * The upgrade tool's saved profile: the target version and the firmware file, kept in
 * prof.properties under the work home. Both are "" until something is saved.
 */
public class Prof {
	/**
	 * Built on the first sharedInstance() call. The constructor is package-visible, so code in
	 * tool can build a second Prof that rereads the file.
	 */
	private static Prof instance;

	public String Version = "";
	public String FileName = "";

	Prof() {
		Properties props = new Properties();
		// A missing or unreadable file leaves both fields "" through the defaults below.
		try (InputStream in = new FileInputStream(getFile())) {
			props.load(in);
		} catch (IOException e) {
			// Nothing saved yet.
		}
		Version = props.getProperty("Version", "");
		FileName = props.getProperty("FileName", "");
	}

	public static synchronized Prof sharedInstance() {
		if(instance == null) instance = new Prof();
		return instance;
	}

	/**
	 * Rewrites the whole file with both fields. A failed write only prints the trace, and the
	 * values stay in memory.
	 */
	public void save() {
		Properties props = new Properties();
		props.setProperty("Version", Version);
		props.setProperty("FileName", FileName);
		try (OutputStream out = new FileOutputStream(getFile())) {
			props.store(out, null);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static File getFile() {
		return new File(EUtil.getWorkHome(), "prof.properties");
	}
}
