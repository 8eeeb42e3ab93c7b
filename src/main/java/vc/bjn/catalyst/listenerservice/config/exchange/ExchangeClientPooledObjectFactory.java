/*
 * Creates, passivates and destroys Exchange SOAP stubs for ExchangeClientPool. create builds an
 * ExchangeServicesStub for the configured URI and sets three options on it: NTLM or Basic
 * authentication, using a password decrypted with the username bytes as key; an HTTPS handler
 * backed by the JVM default SSLContext; and unchunked requests. passivateObject runs when a stub
 * returns to the pool and releases its transport. destroyObject fully cleans up the service client
 * when the pool drops a stub.
 */
package vc.bjn.catalyst.listenerservice.config.exchange;

import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServices;
import com.microsoft.schemas.exchange.services._2006.messages.ExchangeServicesStub;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.net.ssl.SSLContext;

import org.apache.axis2.AxisFault;
import org.apache.axis2.client.ServiceClient;
import org.apache.axis2.java.security.SSLProtocolSocketFactory;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.commons.httpclient.auth.AuthPolicy;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.pool2.PooledObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import vc.bjn.catalyst.common.pool.UsageTrackingPooledObjectFactory;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.remote.http.BackportedNTLMScheme;

/**
 * Exchange Web Services instance pooled object factory. Use this to create non-thread-safe instances of Axis2 ExchangeServices
 * services connectors.
 */
public class ExchangeClientPooledObjectFactory extends UsageTrackingPooledObjectFactory<ExchangeServices> {

    private static final Logger LOGGER = LoggerFactory.getLogger(ExchangeClientPooledObjectFactory.class);
    /**
     * Fixed at construction and read on every create, so every stub in the pool gets the same
     * endpoint and credentials.
     */
    private String soapUriString;
    private String username;
    private String encryptedPassword;
    private String domain;
    private final boolean enableProxy = false;

    public ExchangeClientPooledObjectFactory(String soapUriString, String username, String encryptedPassword, String domain) {
        this.soapUriString = soapUriString;
        this.username = username;
        this.encryptedPassword = encryptedPassword;
        this.domain = domain;
    }

    @Override
    public ExchangeServices create() throws Exception {
        return exchangeClient();
    }

    @Override
    public void passivateObject(PooledObject<ExchangeServices> pooledObject) throws Exception {
        try {
            // The cast relies on create only producing ExchangeServicesStub instances.
            // cleanupTransport releases what the previous request left on the transport before the
            // stub sits idle. An AxisFault is logged, not rethrown, so the stub still goes back to
            // the pool.
            ExchangeServicesStub.class.cast(pooledObject.getObject())._getServiceClient().cleanupTransport();
        } catch (AxisFault e) {
            LOGGER.error("Error cleaning up transport from Exchange Request", e);
        }
        super.passivateObject(pooledObject);
    }

    @Override
    public void destroyObject(PooledObject<ExchangeServices> pooledObject) throws Exception {
        try {
            // An AxisFault is only logged here, so super.destroyObject still runs.
            ExchangeServicesStub.class.cast(pooledObject.getObject())._getServiceClient().cleanup();
        } catch (AxisFault e) {
            LOGGER.error("Error cleaning up ExchangeServicesStub", e);
        }
        super.destroyObject(pooledObject);
    }

    private ExchangeServices exchangeClient() throws AxisFault, EncryptionException, MalformedURLException, NoSuchAlgorithmException {
        ExchangeServicesStub exchangeClient = null;

        // We can return without config. just won't be able to use this
        if (soapUriString.isEmpty()) {
            // With no URI this returns null; ExchangeClientConfig does not build the pool in that
            // case.
            return exchangeClient;
        }

        LOGGER.trace("Initializing Exchange SOAP client.");

        exchangeClient = new ExchangeServicesStub(soapUriString);

        try {
            ServiceClient serviceClient = exchangeClient._getServiceClient();
            // The URI is parsed separately to get the host for authentication. A malformed value
            // is logged and rethrown, which ExchangeClientConfig rethrows at startup.
            URL soapUrl = new URL(soapUriString);

            configureAuthentication(serviceClient, soapUrl);
            configureSelfSignedSSL(serviceClient);
            configureTransferEncoding(serviceClient);

        } catch (MalformedURLException e) {
            LOGGER.error("Invalid Exchange SOAP server URI \"{}\". It should look like \"{}\".",
                    soapUriString, "https://my-exchange/EWS/Exchange.asmx");
            throw e;
        }

        return exchangeClient;
    }

    /** Sets up user authentication. */
    private void configureAuthentication(ServiceClient serviceClient, URL soapUrl) throws EncryptionException {

        // A missing username or password throws a bare RuntimeException after logging. In
        // ExchangeClientConfig's probe borrow, this only reaches the generic catch and is logged.
        if (username.isEmpty()) {
            LOGGER.error("Missing required configuration \"{}\"", "calendar.exchange.username");
            throw new RuntimeException();
        }
        if (encryptedPassword.isEmpty()) {
            LOGGER.error("Missing required configuration \"{}\"", "calendar.exchange.password");
            throw new RuntimeException();
        }

        // AuthPolicy is a static registry, so this points the NTLM scheme name at
        // BackportedNTLMScheme for the whole JVM, and it is repeated on each create.
        AuthPolicy.registerAuthScheme("NTLM", BackportedNTLMScheme.class);
        HttpTransportProperties.Authenticator authenticator = new HttpTransportProperties.Authenticator();
        // NTLM is tried first, then Basic.
        authenticator.setAuthSchemes(Arrays.asList("NTLM", "Basic"));
        authenticator.setDomain(domain);
        authenticator.setHost(soapUrl.getHost());
        authenticator.setUsername(username);

        AesSecretKeyPasswordEncrypter aesSecretKeyPasswordEncrypter = new AesSecretKeyPasswordEncrypter();
        // The stored password must have been encrypted with the username's bytes as key. If
        // decryption fails, an EncryptionException propagates to the caller.
        String unencryptedPassword = aesSecretKeyPasswordEncrypter.decrypt(encryptedPassword, username.getBytes());
        authenticator.setPassword(unencryptedPassword);

        serviceClient.getOptions().setProperty(HTTPConstants.AUTHENTICATE, authenticator);

        LOGGER.trace("username: {}, domain: {}", username, domain);
    }

    /** Checks the Exchange server's SSL certificate against the JVM's default trust store, so a self-signed
     * certificate must be added to that trust store (javax.net.ssl.trustStore). */
    private void configureSelfSignedSSL(ServiceClient serviceClient) throws NoSuchAlgorithmException {
        // The server certificate is checked against the default SSLContext, so a self-signed
        // certificate works only if it is in that trust store. 443 is the port used when the URI
        // has none.
        Protocol customProtocol = new Protocol("https",
                (ProtocolSocketFactory) new SSLProtocolSocketFactory(SSLContext.getDefault()), 443);
        serviceClient.getOptions().setProperty(HTTPConstants.CUSTOM_PROTOCOL_HANDLER, customProtocol);
    }

    /** Disables chunked transfer encoding. */
    private void configureTransferEncoding(ServiceClient serviceClient) {
        // With chunking off, each request is sent with a fixed body length instead of in chunks.
        serviceClient.getOptions().setProperty(HTTPConstants.CHUNKED, false);
    }

    /** Useful for debugging. */
    private void configureProxy(ServiceClient serviceClient) {
        HttpTransportProperties.ProxyProperties proxy = new HttpTransportProperties.ProxyProperties();
        proxy.setProxyName("debug-proxy.example");
        proxy.setProxyPort(9998);
        serviceClient.getOptions().setProperty(HTTPConstants.PROXY, proxy);
    }
}
