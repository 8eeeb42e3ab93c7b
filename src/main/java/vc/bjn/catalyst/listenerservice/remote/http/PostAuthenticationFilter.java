package vc.bjn.catalyst.listenerservice.remote.http;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Cookie;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

/**
 * Logs in before each request for devices that want the credentials POSTed rather than sent as HTTP authentication
 * (Polycom RealPresence): posts them as JSON to the device's session resource and sends the session cookie it gets
 * back with the request. A refused login, or one without a session cookie, aborts the request with 401.
 */
public class PostAuthenticationFilter implements ClientRequestFilter {

	public static final String SESSION_PATH = "/rest/session";
	public static final String SESSION_COOKIE = "session_id";

	private final String username;
	private final String password;

	public PostAuthenticationFilter(String username, String password) {
		this.username = username;
		this.password = password;
	}

	@Override
	public void filter(ClientRequestContext requestContext) {
		Map<String, String> login = new HashMap<>();
		login.put("action", "Login");
		login.put("user", username);
		login.put("password", password);
		URI sessionUri = UriBuilder.fromUri(requestContext.getUri()).replacePath(SESSION_PATH).replaceQuery(null).build();
		try (Response response = requestContext.getClient().target(sessionUri).request().post(Entity.json(login))) {
			Cookie session = response.getCookies().get(SESSION_COOKIE);
			if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL || session == null) {
				requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED).build());
				return;
			}
			requestContext.getHeaders().add(HttpHeaders.COOKIE, SESSION_COOKIE + "=" + session.getValue());
		}
	}
}
