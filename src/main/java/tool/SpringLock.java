/*
 * Keeps a static registry of numbered locks, and each lock wraps a semaphore that starts with one
 * permit. getLock with a negative id creates and registers the next lock, and with a non-negative
 * id it looks up an existing one. Any thread may release a permit, which lets a callback hand the
 * permit back to a thread that is waiting for it.
 */
package tool;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class SpringLock {

	/**
	 * Locks are only appended, in id order, and are never removed.
	 */
	private static ArrayList<SpringLock> instances = new ArrayList<SpringLock>();
	private int lockId;
	private Semaphore semaphore;

	private SpringLock(int lockId) {
		this.lockId = lockId;
		this.semaphore = new Semaphore(1);
	}

	/**
	 * 获取实例
	 * id 小于0时，创建一个新实例；否则返回已存在的实例，不存在返回null
	 * 
	 * @return SpringLock
	 */
	public static SpringLock getLock(int id) {
		if (id < 0) {
			SpringLock tmp = null;
			if (instances.size() == 0) {
				id = 0;
			} else {
				tmp = instances.get(instances.size() - 1);
				// Ids count up from the last lock created: the first lock gets 0, the next 1, and
				// so on.
				id = tmp.lockId + 1;
			}
			tmp = new SpringLock(id);
			instances.add(tmp);
			return tmp;
		} else {
			SpringLock tmp = find(id);
			if (tmp != null)
				return tmp;
		}
		return null;
	}
	
	// 在instances中查找此对象
	private static SpringLock find(int id) {
		for (int i = 0; i < instances.size(); i++) {
			SpringLock tmp = instances.get(i);
			if(tmp.lockId == id) {
				return tmp;
			}
		}
		return null;
	}

	public void lock() {
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			// Still waits: the caller never goes on without the permit.
			semaphore.acquireUninterruptibly();
		}
	}

	public void unlock() {
		semaphore.release();
	}

	/**
	 * Same as lock(); an interrupt is printed and the wait goes on.
	 */
	public void acquire() {
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			semaphore.acquireUninterruptibly();
		}
	}

	/**
	 * There is no owner check, and each extra release beyond the acquires adds another permit.
	 */
	public void release() {
		semaphore.release();
	}

}
