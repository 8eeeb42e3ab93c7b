/*
 * Controls a Lifesize Icon endpoint by posting JSON commands over HTTP. Each command first gets a
 * session id from rest/new using an LSBasic Authorization header, then posts a body of the form
 * {"call": command, "params": {...}} to rest/request/<session>/<command>. Each public method opens
 * its own client from WebTargetFactory.getRawClient and closes it when it returns. The private
 * isCallActive overload takes the caller's client, so dial can check for a call and then dial on
 * the same client. Transport failures and error statuses are wrapped in RemoteCommandException.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.lifesize;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.client.AutoClosableClient;
import org.glassfish.jersey.client.AutoClosableClientImpl;
import org.glassfish.jersey.internal.util.Base64;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerException.RemoteCommandException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.config.PasswordDecryptionService;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.WebTargetFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.DialStringGenerator;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;

/**
 * Logic for controlling Lifesize Icon endpoints
 * 
 *
 */
@Component
public class LifesizeHttpIconDispatcher implements Dispatcher {

	@Autowired
	private DialStringGenerator dialStringGenerator;

	@Autowired
	private WebTargetFactory webTargetFactory;

	@Autowired
	private ObjectMapper objectMapper;

	/**
	 * Used only to build the LSBasic header in requestSessionId; forEndpoint decrypts the password
	 * again on its own for the auth it registers.
	 */
	@Autowired
	private PasswordDecryptionService decrypter;

	/**
	 * Each command name is sent twice: as the "call" value in the body and as the last path
	 * segment of the request.
	 */
	private static final String COMMAND_DIAL = "Conf_dialCall";
	private static final String COMMAND_HANGUP = "Conf_terminateConferenceCalls";
	private static final String COMMAND_ISCALLACTIVE = "Conf_getNumConnectedCalls";

	/**
	 * Keys of the top-level JSON body; the command's arguments are nested under "params".
	 */
	private static final String REQUEST_ENTITY_CALL = "call";
	private static final String REQUEST_ENTITY_PARAMS = "params";

	@Override
	public void dial(Endpoint endpoint, String bridgeAddress) throws RemoteCommandException {
		try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
			// When a call is already connected, nothing is dialed and the method returns without
			// error. A dial therefore makes four requests: a session and a count query, then a
			// second session and the dial itself.
			if (!isCallActive(client, endpoint)) {
				Map<String, Object> requestEntity = new HashMap<>();
				requestEntity.put(REQUEST_ENTITY_CALL, COMMAND_DIAL);
				Map<String, Object> requestEntityParams = new HashMap<>();
				// Apart from "number" and "protocol", every dial parameter is a fixed value:
				// bitrate "0", type "video", and empty strings for the rest.
				requestEntityParams.put("bitrate", "0");
				requestEntityParams.put("confUid", "");
				requestEntityParams.put("from", "");
				requestEntityParams.put("name", "");
				requestEntityParams.put("number", bridgeAddress);
				// Picks "", "h323" or "sip" from the endpoint's signaling protocol.
				requestEntityParams.put("protocol", SignalingProtocol.getForEndpoint(endpoint, "", "h323", "sip"));
				requestEntityParams.put("transId", "");
				requestEntityParams.put("type", "video");
				requestEntity.put(REQUEST_ENTITY_PARAMS, requestEntityParams);
				try {
					// The response body is read and ignored. Only transport failures or error
					// statuses reach the caller.
					getTargetWithSession(client, endpoint).path(COMMAND_DIAL).request().
						post(Entity.json(requestEntity), String.class);
				} catch (ProcessingException | WebApplicationException e) {
					throw new RemoteCommandException(endpoint, e);
				}
			}
		}
	}

	@Override
	public void dialAndJoin(Endpoint endpoint, String bridgeAddress, Meeting meeting, DialStyle dialStyle) throws RemoteCommandException {
		// The meeting id, passcode, dial style and the endpoint's address style are folded into
		// one dial string, which then goes through dial, including its skip when a call is already
		// connected.
		String dialString = dialStringGenerator.getDialString(bridgeAddress, meeting.getMeetingId(), meeting.getPasscode(), dialStyle, endpoint.getAddressStyle());
		dial(endpoint, dialString);
	}

	@Override
	public void hangup(Endpoint endpoint) throws RemoteCommandException {
		try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
			Map<String, Object> requestEntity = new HashMap<>();
			requestEntity.put(REQUEST_ENTITY_CALL, COMMAND_HANGUP);
			Map<String, Object> requestEntityParams = new HashMap<>();
			// Hangup sends only an empty confUid; no conference is named.
			requestEntityParams.put("confUid", "");
			requestEntity.put(REQUEST_ENTITY_PARAMS, requestEntityParams);
			try {
				// As in dial, the response body is read as a String and discarded.
				getTargetWithSession(client, endpoint).path(COMMAND_HANGUP).request().
					post(Entity.json(requestEntity), String.class);
			} catch (ProcessingException | WebApplicationException e) {
				throw new RemoteCommandException(endpoint, e);
			}
		}
	}

	@Override
	public boolean isCallActive(Endpoint endpoint) throws RemoteCommandException {
		try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
			return isCallActive(client, endpoint);
		}
	}

	/**
	 * Shares the caller's client, so that dial makes no second client for its check.
	 */
	private boolean isCallActive(Client client, Endpoint endpoint) throws RemoteCommandException {
		Map<String, Object> requestEntity = new HashMap<>();
		requestEntity.put(REQUEST_ENTITY_CALL, COMMAND_ISCALLACTIVE);
		requestEntity.put(REQUEST_ENTITY_PARAMS, new HashMap<String, Object>());
		JsonNode response;
		try {
			response = getTargetWithSession(client, endpoint).path(COMMAND_ISCALLACTIVE).request()
				.post(Entity.json(requestEntity), JsonNode.class);
		} catch (ProcessingException | WebApplicationException e) {
			throw new RemoteCommandException(endpoint, e);
		}
		// "total" is the connected-call count: for example, 2 gives true and 0 gives false.
		return 0 != response.get("total").asInt();
	}

	// make an http request to get a session for doing other commands
	private WebTarget getTargetWithSession(Client client, Endpoint endpoint) throws RemoteCommandException {
		// A new session is requested for every command; session ids are not cached between calls.
		String sessionId = requestSessionId(client, endpoint);
		return webTargetFactory.forEndpoint(client,  endpoint).path("rest/request").path(sessionId);
	}

	/**
	 * The Authorization header uses the "LSBasic" scheme with Base64 of "username:password". A
	 * null username is sent as empty. The header is set by hand on top of any auth
	 * feature that forEndpoint registers.
	 */
	private String requestSessionId(Client client, Endpoint endpoint) throws RemoteCommandException {
		String authHeaderValue = null;
		try {
			// A failure to decrypt the password is reported as a RemoteCommandException before any
			// request is sent.
			authHeaderValue = "LSBasic " + Base64.encodeAsString((endpoint.getUsername() == null ? "" : endpoint.getUsername()) + ":" + decrypter.decryptPassword(endpoint));
		} catch (EncryptionException e1) {
			throw new RemoteCommandException(endpoint, e1);
		}
		JsonNode response;
		try {
			// The session request is a GET; any auth that forEndpoint registers on the target
			// still applies alongside this header.
			response = webTargetFactory.forEndpoint(client,  endpoint).path("rest/new").request().header("Authorization", authHeaderValue).get(JsonNode.class);
		} catch (ProcessingException | WebApplicationException e) {
			throw new RemoteCommandException(endpoint, e);
		}
		// The session id is the text of the "session" field in the JSON reply.
		return response.get("session").textValue();
	}

	@Override
	public ControlProtocol getControlProtocol() {
		// Ties this dispatcher to the LIFESIZE_HTTP_ICON control protocol.
		return ControlProtocol.LIFESIZE_HTTP_ICON;
	}


}
