package vc.bjn.catalyst.remote.http;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.ext.ContextResolver;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Scope;

/**
 * HTTP clients for room systems, which often present self-signed certificates.
 */
@Configuration
public class HttpClientConfig {

	private final SSLContext gullibleSslContext = createGullibleSslContext();

	/**
	 * A new JAX-RS client each time it is asked for; whoever takes it closes it. It trusts any certificate and host
	 * name, reads and writes JSON with the application's ObjectMapper, and DOM Documents as XML.
	 */
	@Bean
	@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
	public Client jerseyClient(final ObjectMapper objectMapper) {
		return ClientBuilder.newBuilder()
				.sslContext(gullibleSslContext)
				.hostnameVerifier((hostname, session) -> true)
				.register(JacksonFeature.class)
				.register(new ContextResolver<ObjectMapper>() {
					@Override
					public ObjectMapper getContext(Class<?> type) {
						return objectMapper;
					}
				})
				.build();
	}

	/**
	 * @return an SSL context that trusts every certificate
	 */
	private static SSLContext createGullibleSslContext() {
		TrustManager trustAll = new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, new TrustManager[] { trustAll }, null);
			return sslContext;
		} catch (NoSuchAlgorithmException | KeyManagementException e) {
			throw new IllegalStateException(e);
		}
	}
}
