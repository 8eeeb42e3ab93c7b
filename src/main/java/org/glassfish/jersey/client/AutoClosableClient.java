package org.glassfish.jersey.client;

import javax.ws.rs.client.Client;

/**
 * Not part of Jersey: this project's {@link Client} that can be closed by try-with-resources.
 */
public interface AutoClosableClient extends Client, AutoCloseable {

	@Override
	void close();
}
