/*
 * Controls a Polycom HDX endpoint by posting form-encoded data to its CGI pages and reading its
 * XML status page. dial posts the number, a fixed speed and an optional connection type to
 * a_manualdial.cgi. hangup posts the API command "hangup all" and judges the result from the XML
 * command status or the HTTP status. isCallActive reads INACALL/STATE from systemstatus.xml. Each
 * public method opens and closes its own client, and every request asks the endpoint to close the
 * connection.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.polycom;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.AutoClosableClient;
import org.glassfish.jersey.client.AutoClosableClientImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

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
 * Logic for controlling Polycom HDX endpoints
 * 
 *
 */
@Component
public class PolycomHttpHdxDispatcher implements Dispatcher {

	@Autowired
	private DialStringGenerator dialStringGenerator;

	@Autowired
	private WebTargetFactory webTargetFactory;

	/**
	 * Paths are appended to the endpoint's base URI from WebTargetFactory.
	 */
	private static final String PATH_STATUS = "/systemstatus.xml";
	private static final String PATH_COMMAND = "/a_apicommand.cgi";
	private static final String PATH_DIAL = "/a_manualdial.cgi";

	/**
	 * Form field names the endpoint's CGI pages expect.
	 */
	private static final String PARAM_SPEEDS = "speeds";
	private static final String PARAM_DIALNUMBER = "dialnumber";
	private static final String PARAM_APICOMMAND = "apicommand";
	private static final String PARAM_SIGNALINGPROTOCOL = "macconnectiontype";

	@Override
	public void dial(Endpoint endpoint, String bridgeAddress) throws RemoteCommandException {
		try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
			Map<String, String> params = new HashMap<>();
			params.put(PARAM_DIALNUMBER, bridgeAddress);
			// The call speed is fixed at 1472 and sent as the text "1472".
			params.put(PARAM_SPEEDS, String.valueOf(1472));
			// The default here is null, so when neither "h323" nor "sip_speakerphone" applies, the
			// macconnectiontype field is left out of the form.
			String signalingProtocol = SignalingProtocol.getForEndpoint(endpoint, null, "h323", "sip_speakerphone");
			if (signalingProtocol != null) {
				params.put(PARAM_SIGNALINGPROTOCOL, signalingProtocol);
			}
			// This overload throws when the reply status is not in the 2xx family.
			sendCommand(client, endpoint, PATH_DIAL, params);
		}
	}

	@Override
	public void dialAndJoin(Endpoint endpoint, String bridgeAddress, Meeting meeting, DialStyle dialStyle) throws RemoteCommandException {
		String dialString = dialStringGenerator.getDialString(bridgeAddress, meeting.getMeetingId(), meeting.getPasscode(), dialStyle, endpoint.getAddressStyle());
		dial(endpoint, dialString);
	}

	@Override
	public void hangup(Endpoint endpoint) throws RemoteCommandException {
		try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
			Map<String, String> params = new HashMap<>();
			params.put(PARAM_APICOMMAND, "hangup all");
			// Asking for the raw Response means an error status does not throw, so the branches
			// below can judge the result themselves.
			Response response = sendCommand(client, endpoint, PATH_COMMAND, params, Response.class);
			boolean succeeded;
			try {
				// A success status is checked in XML responses. Any other media type counts as
				// success when the HTTP status does.
				if (MediaType.APPLICATION_XML_TYPE.equals(response.getMediaType())) {
					// XML
					Document responseDoc = response.readEntity(Document.class);
					// Reads the status attribute of the first <command> element: for example,
					// <command status="success"> gives true, and any other value gives false.
					succeeded = "success".equals(responseDoc.getDocumentElement().getElementsByTagName("command").item(0).getAttributes().getNamedItem("status").getNodeValue());
				} else {
					// For example, 200 or 204 counts as success, while 401 or 500 ends in the
					// "hangup failed" exception.
					succeeded = response.getStatusInfo().getFamily() == Response.Status.Family.SUCCESSFUL;
				}
			} finally {
				// Closing in finally releases the connection even when reading or parsing the XML
				// throws.
				response.close();
			}
			if (!succeeded) {
				throw new RemoteCommandException(endpoint, "hangup failed");
			}
		}
	}

	/**
	 * With a null or Response type, the raw Response comes back whatever the status; any other
	 * type uses the typed post, which converts the body. Only ProcessingException is wrapped here.
	 */
	private <T> T sendCommand(Client client, Endpoint endpoint, String path, Map<String, String> params, Class<T> responseType) throws RemoteCommandException {
		// The single-valued map becomes a form with one value for each field.
		Entity<Form> form = Entity.form(new MultivaluedHashMap<>(params));
		Invocation.Builder request = webTargetFactory.forEndpoint(client, endpoint).path(path).request().header("Connection", "close");
		try {
			if (responseType == null || responseType == Response.class) {
				return (T) request.post(form);
			} else {
				return request.post(form, responseType);
			}
		} catch (ProcessingException e) {
			throw new RemoteCommandException(endpoint, e);
		}
	}

	private void sendCommand(Client client, Endpoint endpoint, String path, Map<String, String> params) throws RemoteCommandException {
		// Closing first is harmless, because the status line is kept on the Response object after
		// the body is released.
		Response response = sendCommand(client, endpoint, path, params, null);
		response.close();
		if (response.getStatusInfo().getFamily() != Response.Status.Family.SUCCESSFUL) {
			// For example, a 500 reply gives the message "HTTP 500 Internal Server Error".
			throw new RemoteCommandException(endpoint, "HTTP " + response.getStatus() + " " + response.getStatusInfo().getReasonPhrase());
		}
	}

	@Override
	public boolean isCallActive(Endpoint endpoint) throws RemoteCommandException {
		try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
			Document responseDoc;
			try {
				// The status page is fetched with GET and parsed into a DOM Document.
				responseDoc = webTargetFactory.forEndpoint(client, endpoint).path(PATH_STATUS).request().header("Connection", "close").get(Document.class);
			} catch (ProcessingException | WebApplicationException e) {
				throw new RemoteCommandException(endpoint, e);
			}
			// Only the first INACALL element is read; a page without one is reported as an empty
			// document.
			Element inACall = (Element) responseDoc.getDocumentElement().getElementsByTagName("INACALL").item(0);
			if (inACall == null) {
				throw new RemoteCommandException(endpoint, "Empty XML document");
			}
			// Not sure how we know there are multiple calls?
			String onOff = inACall.getElementsByTagName("STATE").item(0).getFirstChild().getNodeValue();
			// A STATE text of "off" means no call; any other text, for example "on", counts as an
			// active call.
			return !"off".equals(onOff);
		}
	}

	@Override
	public ControlProtocol getControlProtocol() {
		// Ties this dispatcher to the POLYCOM_HTTP_HDX control protocol.
		return ControlProtocol.POLYCOM_HTTP_HDX;
	}


}
