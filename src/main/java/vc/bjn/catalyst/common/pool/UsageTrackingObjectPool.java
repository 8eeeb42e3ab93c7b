/*
 * Generic object pool that installs UsageTrackingEvictionPolicy and hands it the borrow limit. The
 * constructor names the policy class, so the pool builds the policy itself. It then reaches that
 * instance through reflection to set its limit, while the pool's own field just records the value.
 */
package vc.bjn.catalyst.common.pool;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.apache.commons.pool2.impl.BaseGenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UsageTrackingObjectPool<T> extends GenericObjectPool<T> {
	private int maxUsageCount;
	private static final Logger LOGGER = LoggerFactory.getLogger(UsageTrackingObjectPool.class);
	public UsageTrackingObjectPool(UsageTrackingPooledObjectFactory<T> factory, int maxUsageCount) {
		super(factory);
		this.maxUsageCount = 50;
		setMaxUsageCount(maxUsageCount);
		// Must come before the reflective lookup so the getter returns this new policy, which the
		// cast below relies on.
		this.setEvictionPolicyClassName(UsageTrackingEvictionPolicy.class.getName());
		try {
			// The eviction policy instance is only reachable through a non-public getter
			Method getEvictionPolicy = BaseGenericObjectPool.class.getDeclaredMethod("getEvictionPolicy", (Class[])null);
			getEvictionPolicy.setAccessible(true);
			UsageTrackingEvictionPolicy<T> policy = (UsageTrackingEvictionPolicy<T>) getEvictionPolicy.invoke(this,  (Object[])null);
			policy.setMaxUsageCount(maxUsageCount);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
			LOGGER.error("Whoa, I didn't see that coming!", e);
		}

	}
	public int getMaxUsageCount() {
		return maxUsageCount;
	}
	/**
	 * Changes only this field; the policy keeps the limit passed to the constructor.
	 */
	public void setMaxUsageCount(int maxUsageCount) {
		this.maxUsageCount = maxUsageCount;
	}
	

	
}
