/*
 * Controls an endpoint over its HTTP XML API. Status is read with a GET to
 * /getxml?location=/Status/Call, and commands built by TandbergCommands are posted as XML to
 * /putxml. Each public operation opens its own client from webTargetFactory in try-with-resources
 * and reuses it for every request it makes. dialAndJoin builds a dial string through
 * dialStringGenerator and hands it to dial, which checks the call state first. Caught HTTP and
 * processing failures are logged and rethrown as RemoteCommandException, or as
 * AuthenticationFailed for HTTP 401.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tandberg;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.AutoClosableClient;
import org.glassfish.jersey.client.AutoClosableClientImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.WebTargetFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.DialStringGenerator;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;

/**
 * Registered as a Spring component, and reports TANDBERG_HTTP as its control protocol.
 */
@Component
public class TandbergHttpDispatcher
        implements Dispatcher {

    private static final Logger LOGGER = LoggerFactory.getLogger(TandbergHttpDispatcher.class);

    private static final String STATUS_CALL = "/Status/Call";

    @Autowired private DialStringGenerator dialStringGenerator;

    @Autowired private WebTargetFactory webTargetFactory;

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.TANDBERG_HTTP;
    }

    @Override
    public boolean isCallActive(Endpoint endpoint)
            throws ListenerException.RemoteCommandException {
        // The client is closed when the block exits, including when the status query throws.
        try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
            return isCallActive(client, endpoint);
        }
    }

    @Override
    public void dial(Endpoint endpoint, String bridgeAddress)
            throws ListenerException.RemoteCommandException {
        try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
            // The dial is sent only when the status shows no active call. On an endpoint already
            // in a call, this method only performs the status query.
            if (!isCallActive(client, endpoint)) {
                LOGGER.trace("not in a call, dialing...");
                // The endpoint's signaling protocol may be null, in which case the dial command
                // carries no Protocol element.
                sendCommand(client, endpoint, TandbergCommands.dial(bridgeAddress, endpoint.getSignalingProtocol()));
            } else {
                LOGGER.trace("in a call, skipping...");
            }
        }
    }

    @Override
    public void dialAndJoin(Endpoint endpoint, String bridgeAddress, Meeting meeting, DialStyle dialStyle)
            throws ListenerException.RemoteCommandException {
        // Dereferences meeting, so the meeting must be non-null. The generated dial string
        // replaces the plain bridge address passed to dial.
        String dialString = dialStringGenerator.getDialString(bridgeAddress, meeting.getMeetingId(), meeting.getPasscode(), dialStyle, endpoint.getAddressStyle());
        dial(endpoint, dialString);
    }

    @Override
    public void hangup(Endpoint endpoint)
            throws ListenerException.RemoteCommandException {
        try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
            // Both disconnect command forms are sent in this order. If the first post throws, the
            // second is never sent.
            sendCommand(client, endpoint, TandbergCommands.disconnectAllTCEndpoints());
            sendCommand(client, endpoint, TandbergCommands.disconnectAllFEndpoints());
        }
    }

    /**
     * Decides from the root element of the status document. EmptyResult means no call. Status
     * means the Call elements are scanned. Any other root also gives false.
     */
    private boolean isCallActive(Client client, Endpoint endpoint)
            throws ListenerException.RemoteCommandException {

        Document document = this.getStatus(client, endpoint, STATUS_CALL);

        String rootElementName = document.getDocumentElement().getTagName();

        if ("EmptyResult".equals(rootElementName)) {
            return false;
        }

        if ("Status".equals(rootElementName)) {

            NodeList callStatuses = document.getDocumentElement().getElementsByTagName("Call");

            for (int i=0; i<callStatuses.getLength(); i++) {

                String statusText = null;

                Element callEl = (Element) callStatuses.item(i);
                // A status attribute takes precedence over a Status child element. For example,
                // <Call status="Connected"> returns true, while
                // <Call><Status>Disconnected</Status></Call> moves on to the next Call. A Call
                // with neither is skipped.
                Node statusAttribute = callEl.getAttributes().getNamedItem("status");
                NodeList statusChildEl = callEl.getElementsByTagName("Status");

                if (statusAttribute != null) {
                    statusText = statusAttribute.getNodeValue();
                } else if (statusChildEl.getLength() > 0) {
                    statusText = statusChildEl.item(0).getTextContent();
                }

                // Anything other than 'Disconnected' means the endpoint is in a call
                if ( statusText != null && !statusText.equals("Disconnected") ) {
                    return true;
                }

            }
        }

        return false;
    }

    private void sendCommand(Client client, Endpoint endpoint, Object commandEnvelope)
            throws ListenerException.RemoteCommandException {

        try {
            // The command Document is posted as text/xml. The response is read as a String and
            // then discarded, so only a thrown error affects the caller.
            webTargetFactory.forEndpoint(client, endpoint)
                    .path("/putxml")
                    .request()
                    .post(Entity.entity(commandEnvelope, MediaType.TEXT_XML_TYPE), String.class);
        } catch (WebApplicationException e) {
            throw transformEndpointException(endpoint, e);
        } catch (ProcessingException e) {
            throw transformEndpointException(endpoint, e);
        }
    }

    private ListenerException.RemoteCommandException transformEndpointException(Endpoint endpoint,
                                                                                ProcessingException e) {
        // Processing failures, such as connection or response-reading errors, have no HTTP status.
        // They are always rethrown as a plain RemoteCommandException.
        LOGGER.error("Processing exception {}: {}", endpoint.getIpAddress().getHostAddress(), e);
        return new ListenerException.RemoteCommandException(endpoint, e);
    }

    private ListenerException.RemoteCommandException transformEndpointException(Endpoint endpoint,
                                                                                WebApplicationException e) {
        // For 401, only whether a password is set goes into the log. AuthenticationFailed receives
        // the username and that same flag.
        if (e.getResponse().getStatus() == Response.Status.UNAUTHORIZED.getStatusCode()) {
            boolean isPasswordEmpty = endpoint.getPassword() == null ||
                    endpoint.getPassword().isEmpty();
            LOGGER.error("Unauthorized HTTP API access to Tandberg endpoint {} for username {} and {}.",
                    endpoint.getIpAddress().getHostAddress(),
                    endpoint.getUsername(), isPasswordEmpty ? "no password" : "a password");
            return new ListenerException.AuthenticationFailed(endpoint, endpoint.getUsername(), !isPasswordEmpty);
        } else {
            // Any other HTTP error status is logged with its code and wrapped as a generic
            // RemoteCommandException.
            LOGGER.error("Unsuccessful HTTP API access to Tandberg endpoint {}: status code {}.",
                    endpoint.getIpAddress().getHostAddress(), e.getResponse().getStatus());
            return new ListenerException.RemoteCommandException(endpoint, e);
        }
    }

    private Document getStatus(Client client, Endpoint endpoint, String locationPath)
            throws ListenerException.RemoteCommandException {
        try {
            // The response body is read into a DOM Document. A non-2xx status makes get throw
            // WebApplicationException, which is handled below.
            return webTargetFactory.forEndpoint(client, endpoint)
                    .path("/getxml")
                    .queryParam("location", locationPath)
                    .request()
                    .header("Connection", "close")
                    .get(Document.class);
        } catch (WebApplicationException e) {
            throw transformEndpointException(endpoint, e);
        } catch (ProcessingException e) {
            throw transformEndpointException(endpoint, e);
        }
    }

}
