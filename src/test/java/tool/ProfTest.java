/*
 * Deletes the saved profile and checks that a new Prof then has an empty version and file name. It
 * then saves values through the shared instance and reads them back with a new Prof, including a
 * non-ASCII path.
 */
package tool;

import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Test;

import util.EUtil;

public class ProfTest {

	@Test
	public void savedProfileIsLoadedAfresh() {
		new File(EUtil.getWorkHome(), "prof.properties").delete();
		Prof empty = new Prof();
		assertEquals("", empty.Version);
		assertEquals("", empty.FileName);

		Prof prof = Prof.sharedInstance();
		prof.Version = "V2.0";
		prof.FileName = "files/固件.bin";
		prof.save();
		Prof loaded = new Prof();
		assertEquals("V2.0", loaded.Version);
		assertEquals("files/固件.bin", loaded.FileName);
	}
}
