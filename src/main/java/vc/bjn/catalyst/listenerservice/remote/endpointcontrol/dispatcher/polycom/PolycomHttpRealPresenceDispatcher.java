/*
 * Controls a Polycom RealPresence endpoint through its REST resources. dial posts a form with
 * address, dialType and rate to /rest/conferences, and if that gets an error status it posts the
 * same form to the connections of conference 0. hangup posts action=hangup to conference 0, and
 * isCallActive reads the JSON list of conferences. For this protocol, WebTargetFactory registers
 * PostAuthenticationFilter when the endpoint has credentials. Each method opens its own client and
 * closes it on return.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

import com.fasterxml.jackson.databind.JsonNode;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;

import org.glassfish.jersey.client.AutoClosableClient;
import org.glassfish.jersey.client.AutoClosableClientImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.enums.SignalingProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerException.RemoteCommandException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.WebTargetFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.DialStringGenerator;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;

/**
 * Logic for controlling Polycom RealPresence endpoints
 * 
 *
 */
@Component
public class PolycomHttpRealPresenceDispatcher implements Dispatcher {

	@Autowired
	private DialStringGenerator dialStringGenerator;

	@Autowired
	private WebTargetFactory webTargetFactory;

	@Override
	public void dial(Endpoint endpoint, String bridgeAddress) throws RemoteCommandException {
		try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
			Form dialParams = new Form();
			dialParams.param("address", bridgeAddress);
			// Picks "AUTO", "H323" or "SIP" from the endpoint's signaling protocol.
			dialParams.param("dialType", SignalingProtocol.getForEndpoint(endpoint, "AUTO", "H323", "SIP"));
			// The rate is fixed at 1472, as for HDX.
			dialParams.param("rate", String.valueOf(1472));
			// Try the conferences resource first, then the connections resource of conference 0
			try {
				// Only an error status (WebApplicationException) leads to the fallback below; a
				// transport failure on this first post ends the dial at once.
				webTargetFactory.forEndpoint(client, endpoint).path("/rest/conferences").request().header("Connection", "close").post(Entity.form(dialParams), String.class);
			} catch (WebApplicationException e) {
				try {
					// The same form is reused; if this second post also fails, its exception is
					// reported and the first one is dropped.
					webTargetFactory.forEndpoint(client, endpoint).path("/rest/conferences/0/connections").request().header("Connection", "close").post(Entity.form(dialParams), String.class);
				} catch (ProcessingException | WebApplicationException e2) {
					throw new RemoteCommandException(endpoint, e2);
				}
			} catch (ProcessingException e) {
				throw new RemoteCommandException(endpoint, e);
			}
		}

	}

	@Override
	public void dialAndJoin(Endpoint endpoint, String bridgeAddress, Meeting meeting, DialStyle dialStyle) throws RemoteCommandException {
		// The dial string built from the meeting and dial style is passed to dial as the address.
		String dialString = dialStringGenerator.getDialString(bridgeAddress, meeting.getMeetingId(), meeting.getPasscode(), dialStyle, endpoint.getAddressStyle());
		dial(endpoint, dialString);
	}

	@Override
	public void hangup(Endpoint endpoint) throws RemoteCommandException {
		try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
			WebTarget webTarget = webTargetFactory.forEndpoint(client, endpoint);
			try {
				// Hangup always targets conference 0 and ignores the response body.
				webTarget.path("/rest/conferences/0").request().header("Connection", "close").post(Entity.form(new Form("action", "hangup")), String.class);
			} catch (ProcessingException | WebApplicationException e) {
				throw new RemoteCommandException(endpoint, e);
			}
		}
	}

	@Override
	public boolean isCallActive(Endpoint endpoint) throws RemoteCommandException {
		try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
			WebTarget webTarget = webTargetFactory.forEndpoint(client, endpoint);
			JsonNode response;
			try {
				// The reply is a JSON array of conferences, for example [{"connections":[{...}]}].
				response = webTarget.path("/rest/conferences").request().header("Connection", "close").get(JsonNode.class);
			} catch (ProcessingException | WebApplicationException e) {
				throw new RemoteCommandException(endpoint, e);
			}
			// Only the first conference in the array is examined. An empty array means no call.
			return 0 != response.size() && 0 != response.get(0).get("connections").size();
		}
	}

	@Override
	public ControlProtocol getControlProtocol() {
		// Ties this dispatcher to the POLYCOM_HTTP_REALPRESENCE control protocol.
		return ControlProtocol.POLYCOM_HTTP_REALPRESENCE;
	}

}
