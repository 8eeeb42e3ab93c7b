package vc.bjn.catalyst.common.pool;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * Base factory for a {@link UsageTrackingObjectPool}: wraps each object in a {@link DefaultPooledObject}, which counts
 * its borrows for {@link UsageTrackingEvictionPolicy}.
 */
public abstract class UsageTrackingPooledObjectFactory<T> extends BasePooledObjectFactory<T> {

	@Override
	public PooledObject<T> wrap(T object) {
		return new DefaultPooledObject<T>(object);
	}
}
