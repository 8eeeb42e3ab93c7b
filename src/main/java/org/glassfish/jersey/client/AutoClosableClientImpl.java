/*
 * Adapts a JAX-RS Client to AutoCloseable by forwarding every Client method unchanged to the one
 * client passed in. The wrapper adds no state or behavior of its own. close is what
 * try-with-resources calls, so leaving the block closes the wrapped client. Callers construct it
 * with an open client and then use it exactly as they would use that client.
 */
package org.glassfish.jersey.client;

import java.net.URI;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation.Builder;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Configuration;
import javax.ws.rs.core.Link;
import javax.ws.rs.core.UriBuilder;

/**
 * Not part of Jersey: wraps a {@link Client} so that try-with-resources closes it.
 */
public class AutoClosableClientImpl implements AutoClosableClient {

	/**
	 * The wrapped client. It is never null-checked, so passing null fails with a
	 * NullPointerException on the first call.
	 */
	private final Client client;

	public AutoClosableClientImpl(Client client) {
		this.client = client;
	}

	@Override
	public void close() {
		// Runs when a try-with-resources block exits, whether normally or by exception.
		client.close();
	}

	@Override
	public WebTarget target(String uri) {
		return client.target(uri);
	}

	@Override
	public WebTarget target(URI uri) {
		return client.target(uri);
	}

	@Override
	public WebTarget target(UriBuilder uriBuilder) {
		return client.target(uriBuilder);
	}

	@Override
	public WebTarget target(Link link) {
		return client.target(link);
	}

	@Override
	public Builder invocation(Link link) {
		return client.invocation(link);
	}

	@Override
	public SSLContext getSslContext() {
		return client.getSslContext();
	}

	@Override
	public HostnameVerifier getHostnameVerifier() {
		return client.getHostnameVerifier();
	}

	@Override
	public Configuration getConfiguration() {
		return client.getConfiguration();
	}

	/**
	 * Like each register overload below, this returns the wrapped client's own return value, not
	 * this wrapper. A chained call therefore continues on an object that is not AutoCloseable
	 * through this type.
	 */
	@Override
	public Client property(String name, Object value) {
		return client.property(name, value);
	}

	@Override
	public Client register(Class<?> componentClass) {
		return client.register(componentClass);
	}

	@Override
	public Client register(Class<?> componentClass, int priority) {
		return client.register(componentClass, priority);
	}

	@Override
	public Client register(Class<?> componentClass, Class<?>... contracts) {
		return client.register(componentClass, contracts);
	}

	@Override
	public Client register(Class<?> componentClass, Map<Class<?>, Integer> contracts) {
		return client.register(componentClass, contracts);
	}

	@Override
	public Client register(Object component) {
		return client.register(component);
	}

	@Override
	public Client register(Object component, int priority) {
		return client.register(component, priority);
	}

	@Override
	public Client register(Object component, Class<?>... contracts) {
		return client.register(component, contracts);
	}

	@Override
	public Client register(Object component, Map<Class<?>, Integer> contracts) {
		return client.register(component, contracts);
	}
}
