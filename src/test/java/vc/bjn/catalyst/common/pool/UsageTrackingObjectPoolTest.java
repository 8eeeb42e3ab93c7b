/*
 * Checks that UsageTrackingObjectPool, given a limit of 2, evicts an object only once it has been
 * borrowed more than twice. Two borrow-and-return rounds leave it in the pool; after a third
 * round, evict destroys it.
 */
package vc.bjn.catalyst.common.pool;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UsageTrackingObjectPoolTest {

	private static void borrowAndReturn(UsageTrackingObjectPool<Object> pool) throws Exception {
		pool.returnObject(pool.borrowObject());
	}

	@Test
	public void evictsAnObjectOnlyOnceBorrowedMoreThanTheLimit() throws Exception {
		UsageTrackingObjectPool<Object> pool = new UsageTrackingObjectPool<>(new UsageTrackingPooledObjectFactory<Object>() {
			@Override
			public Object create() {
				return new Object();
			}
		}, 2);
		borrowAndReturn(pool);
		borrowAndReturn(pool);
		pool.evict();
		assertEquals(0, pool.getDestroyedCount());

		borrowAndReturn(pool);
		pool.evict();
		assertEquals(1, pool.getDestroyedCount());
		pool.close();
	}
}
