package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Provider;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.client.authentication.HttpAuthenticationFeature;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.listenerservice.config.PasswordDecryptionService;
import vc.bjn.catalyst.listenerservice.remote.http.PostAuthenticationFilter;

@Component
/**
 *  Create a WebTarget for an endpoint
 */
public class WebTargetFactory {

	@Autowired
	private PasswordDecryptionService decrypter;
	
	@Autowired
	private Provider<Client> clientProvider;
	
	/** 
	 * Get a web resource for a specific endpoint for the target base path
	 * @param client the client to use to create the resource.  This provides a way to re-use a connection pool
	 * @param endpoint the endpoint for which to create the resource
	 * @return a web resource for the protocol and port defined by the endpoint
	 */
	public WebTarget forEndpoint(Client client, Endpoint endpoint) {
		Integer port = endpoint.getPort();
		ControlProtocol controlProtocol = endpoint.getControlProtocol();
		// With no port stored, the port falls back to the protocol's default control port, or to
		// 80 when no protocol is set either.
		if (port == null) {
			if (controlProtocol == null) {
				port = 80;
			} else {
				port = controlProtocol.getDefaultControlPort();
			}
		}
		try {
			// The scheme is chosen from the port number alone, so a TLS service on any other port
			// is reached over plain http, and 443 or 8443 always get https.
			String scheme = (port == 443 || port == 8443) ? "https" : "http";
			URI uri = new URI(scheme, null, endpoint.getIpAddress().getHostAddress(), port, null, null, null);
			WebTarget target = getTarget(client, uri);
			// Credentials are attached only if a username or a password is stored. A missing
			// username is treated as empty so the auth branches below always receive a non-null
			// value.
			if (endpoint.getUsername() != null || endpoint.getPassword() != null) {
				String username = endpoint.getUsername();
				if (username == null) {
					username = "";
				}
				String decryptedPassword = decrypter.decryptPassword(endpoint);

				if (ControlProtocol.POLYCOM_HTTP_REALPRESENCE.equals(controlProtocol)) {
					// Polycom wants a post
					target.register(new PostAuthenticationFilter(username, decryptedPassword));
				} else if (ControlProtocol.TELY_HTTP.equals(controlProtocol)) {
					// This protocol sends the decrypted password as a "token" query parameter and
					// never sends the username. queryParam returns a new target, so the result
					// must be reassigned.
					target = target.queryParam("token", decryptedPassword);
				} else {
					HttpAuthenticationFeature authenticationFeature;
					if (!username.isEmpty()) {
						authenticationFeature = HttpAuthenticationFeature.universal(username, decryptedPassword);
					} else {
						// No username indicates passthrough auth, so always do pre-emptive basic auth
						authenticationFeature = HttpAuthenticationFeature.basic(username, decryptedPassword);
					}
					target.register(authenticationFeature);
				}
			}
			return target;
			
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		} catch (EncryptionException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Kept as its own protected method so a subclass can change how the target is built from the
	 * client.
	 */
	protected WebTarget getTarget(Client client, URI uri) {
		return client.target(uri);
	}

	/**
	 * Each call returns a client from the provider. The dispatchers wrap it in an auto-closing
	 * client and close it after one operation.
	 */
	public Client getRawClient() {
		return clientProvider.get();
	}
	
	
}
