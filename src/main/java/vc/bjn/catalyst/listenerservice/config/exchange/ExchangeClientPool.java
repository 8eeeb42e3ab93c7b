/*
 * Bounded pool of Exchange SOAP stubs, each created by ExchangeClientPooledObjectFactory. The
 * constructor sets size, blocking, eviction and abandonment rules. The borrow and return overrides
 * only add trace logs of the idle and active counts after delegating.
 */
package vc.bjn.catalyst.listenerservice.config.exchange;

import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServices;

import org.apache.commons.pool2.impl.AbandonedConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.common.pool.UsageTrackingObjectPool;

/**
 * Pool of borrowable Exchange API client instances. The pool size bounds the number of concurrent
 * connections made to the Exchange server.
 */
public class ExchangeClientPool extends UsageTrackingObjectPool<ExchangeServices> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeClientPool.class);

    public ExchangeClientPool(int poolSize, String soapUriString, String username, String encryptedPassword, String domain) {
        super(new ExchangeClientPooledObjectFactory(soapUriString, username, encryptedPassword, domain), 25);
        // All three limits equal poolSize: with 6, the pool aims to keep 6 idle clients and never
        // lends more than 6 at once.
        setMaxIdle(poolSize);
        setMinIdle(poolSize);
        setMaxTotal(poolSize);
        // With blocking on, a seventh concurrent borrower waits up to 5000 ms, then the borrow
        // fails with an exception.
        setMaxWaitMillis(5000);
        setBlockWhenExhausted(true);
        setTimeBetweenEvictionRunsMillis(60 * 1000);
        setMinEvictableIdleTimeMillis(1000 * 60 * 2);

        // Clients held past the abandoned timeout are reclaimed on borrow and during maintenance;
        // usage tracking restarts that clock whenever a client is used.
        AbandonedConfig abandonedConfig = new AbandonedConfig();
        abandonedConfig.setLogAbandoned(true);
        abandonedConfig.setUseUsageTracking(true);
        abandonedConfig.setRemoveAbandonedTimeout(60 * 1000);
        abandonedConfig.setRemoveAbandonedOnBorrow(true);
        abandonedConfig.setRemoveAbandonedOnMaintenance(true);
        setAbandonedConfig(abandonedConfig);
    }

    @Override
    public ExchangeServices borrowObject(long borrowMaxWaitMillis) throws Exception {
        ExchangeServices object = super.borrowObject(borrowMaxWaitMillis);
        // identityHashCode lets trace lines pair each borrow with its return.
        LOGGER.trace("Borrowing client " + System.identityHashCode(object) + ", idle/active count is now {}/{}", getNumIdle(), getNumActive());
        return object;
    }

    @Override
    public void returnObject(ExchangeServices object) {
        super.returnObject(object);
        LOGGER.trace("Returned client " + System.identityHashCode(object) + ", idle/active count is now {}/{}", getNumIdle(), getNumActive());
    }
}
