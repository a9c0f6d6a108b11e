/*
 * Checks that after an interrupt, a second acquire on a held SpringLock still waits: the waiter is
 * alive after the interrupt and ends only after release.
 */
package tool;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SpringLockTest {

	@Test
	public void anInterruptedWaitStillWaitsForThePermit() throws Exception {
		SpringLock lock = SpringLock.getLock(-1);
		lock.acquire();
		Thread waiter = new Thread(lock::acquire);
		waiter.start();
		Thread.sleep(200);
		waiter.interrupt();
		waiter.join(500);
		assertTrue(waiter.isAlive());
		lock.release();
		waiter.join(5000);
		assertFalse(waiter.isAlive());
	}
}
