/*
 * Eviction policy for a commons-pool2 pool that also retires objects that have been borrowed too
 * often. It applies the default idle-time rules first. Only if those would keep the object does it
 * evict once the borrow count passes a limit that starts at 25.
 */
package vc.bjn.catalyst.common.pool;

import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultEvictionPolicy;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.EvictionConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsageTrackingEvictionPolicy<T> extends DefaultEvictionPolicy<T> {
	private static final Logger LOGGER = LoggerFactory.getLogger(UsageTrackingEvictionPolicy.class);
	private int maxUsageCount;
	public UsageTrackingEvictionPolicy() {
		super();
		maxUsageCount = 25;
	}
	@Override
	public boolean evict( EvictionConfig config, PooledObject<T> underTest, int idleCount) {
		LOGGER.trace("config: {}, object: {}, idle: {}", config, underTest, idleCount);
		boolean parentWouldEvict = super.evict(config, underTest, idleCount);
		if(parentWouldEvict) {
			return true;
		}
		else {
			// Throws ClassCastException unless the pool wraps objects in DefaultPooledObject. With
			// the limit at 25, a count of 26 evicts and 25 does not.
			DefaultPooledObject<T> defaultPooledObject = DefaultPooledObject.class.cast(underTest);
			return defaultPooledObject.getBorrowedCount() > maxUsageCount;
		}
	}
	public void setMaxUsageCount(int maxUsageCount) {
		this.maxUsageCount = maxUsageCount;
	}
	
}
