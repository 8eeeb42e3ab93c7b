/*
 * Builds the shared Exchange SOAP client pool from the calendar.exchange.* properties, at most
 * once. exchangeClient() is synchronized and caches the pool in clientPool. initializePool builds
 * the pool only when a SOAP URI is configured, so with no URI the method returns null. After
 * building the pool it borrows one client and returns it, so that a malformed URI, an Axis2 setup
 * error or a password decryption failure shows up when the bean is created rather than on first
 * use.
 */
package vc.bjn.catalyst.listenerservice.config.exchange;

import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServices;

import java.net.MalformedURLException;

import org.apache.axis2.AxisFault;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import vc.bjn.catalyst.crypto.EncryptionException;

@Configuration
public class ExchangeClientConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeClientConfig.class);
    public static final int DEFAULT_POOL_SIZE = 6;

    /**
     * An empty default means Exchange is not configured; initializePool checks for this and skips
     * building the pool.
     */
    @Value("${calendar.exchange.soapUri:}")
    private String soapUriString;

    /**
     * Defaults to 6 and becomes the pool's min idle, max idle and max total.
     */
    @Value("${calendar.exchange.pool_size:" + DEFAULT_POOL_SIZE + "}")
    private int poolSize;

    @Value("${calendar.exchange.username:}")
    private String username;

    @Value("${calendar.exchange.password:}")
    private String encryptedPassword;

    @Value("${calendar.exchange.domain:}")
    private String domain;

    /**
     * Cached pool; it stays null when no SOAP URI is configured.
     */
    private ExchangeClientPool clientPool = null;

    @Bean
    public synchronized ExchangeClientPool exchangeClient() throws AxisFault, EncryptionException, MalformedURLException {
        // Later calls return the same instance, and synchronized keeps two callers from building
        // two pools.
        if (clientPool != null) {
            return clientPool;
        }
        initializePool();
        return clientPool;
    }

    private void initializePool() throws MalformedURLException, AxisFault, EncryptionException {
        // We can return without config. just won't be able to use this
        if (soapUriString.isEmpty()) {
            return;
        }

        LOGGER.debug("Initializing Exchange SOAP client pool.");

        clientPool = new ExchangeClientPool(poolSize, soapUriString, username, encryptedPassword, domain);
        ExchangeServices client = null;

        try {
            // This first borrow makes the factory build a stub, which parses the URI and decrypts
            // the password. Other failures, such as the RuntimeException thrown for a missing
            // username, land in the generic catch and are only logged, so the pool is kept.
            client = clientPool.borrowObject();
        } catch (MalformedURLException e) {
            LOGGER.error("Invalid Exchange SOAP server URI \"{}\". It should look like \"{}\".",
                    soapUriString, "https://my-exchange/EWS/Exchange.asmx");
            throw e;
        } catch (AxisFault | EncryptionException e) {
            LOGGER.error("Error initializing SOAP client", e);
            throw e;
        } catch (Exception e) {
            LOGGER.error("Error borrowing first client from new pool", e);
        } finally {
            if (client != null) {
                // The probe client goes back in finally so it does not stay counted as active.
                clientPool.returnObject(client);
            }
        }
    }

}
