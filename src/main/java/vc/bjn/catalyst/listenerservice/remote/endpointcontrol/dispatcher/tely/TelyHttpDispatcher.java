/*
 * Controls an endpoint through a REST API under /api/v1/. Each command is a POST with no body. Its
 * arguments travel in a "value" query parameter that holds a JSON object, serialized by
 * objectMapper and then query-encoded. Call state is read from the "incall" field returned by a
 * GET to callstatus. Each public method opens its own client from webTargetFactory and closes it
 * when done. Every request target registers TelyErrorInterceptor, which turns two known plain-text
 * error bodies into 403 and 401 exceptions. Caught processing, HTTP and JSON errors are rethrown
 * as RemoteCommandException.
 */
package vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.tely;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ReaderInterceptor;
import javax.ws.rs.ext.ReaderInterceptorContext;

import org.apache.commons.io.IOUtils;
import org.glassfish.jersey.client.AutoClosableClient;
import org.glassfish.jersey.client.AutoClosableClientImpl;
import org.glassfish.jersey.uri.UriComponent;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.enums.Cluster;
import vc.bjn.catalyst.common.enums.ControlProtocol;
import vc.bjn.catalyst.common.exceptions.ListenerException;
import vc.bjn.catalyst.data.entity.DialStyle;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.entity.Meeting;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.connection.WebTargetFactory;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.DialStringGenerator;
import vc.bjn.catalyst.listenerservice.remote.endpointcontrol.dispatcher.Dispatcher;

/**
 * Registered as a Spring component, and reports TELY_HTTP as its control protocol.
 */
@Component
public class TelyHttpDispatcher
        implements Dispatcher {

    @Autowired private DialStringGenerator dialStringGenerator;

    @Autowired private WebTargetFactory webTargetFactory;

    @Autowired private ObjectMapper objectMapper;

    @Override
    public void dial(Endpoint endpoint, String bridgeAddress)
        throws ListenerException.RemoteCommandException {

        // The dial is posted without first checking whether a call is active.
        try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
            try {
                // Produces value={"touri":"<address>"}, with the braces and quotes percent-encoded
                // as %7B, %7D and %22.
                Map<String, String> valueParam = Collections.singletonMap(
                        "touri", bridgeAddress);
                // The response is read as a String and discarded. Reading it still runs the body
                // through TelyErrorInterceptor, so a plain-text error body becomes an exception.
                getWebTarget(client, endpoint)
                        .path("service/sip/call/start/")
                        .queryParam("value", getJsonQueryParamValue(valueParam))
                        .request()
                        .post(null, String.class);
            } catch (ProcessingException | WebApplicationException | JsonProcessingException e) {
                throw new ListenerException.RemoteCommandException(endpoint, e);
            }
        }
    }

    @Override
    public void dialAndJoin(Endpoint endpoint, String bridgeAddress, Meeting meeting, DialStyle dialStyle)
            throws ListenerException.RemoteCommandException {
        // A null cluster counts as production. A meeting id is also required. For example, cluster
        // null with meetingId "123" uses the meeting start call, while a non-PROD cluster or a
        // null meetingId falls back to dialing a generated dial string.
        boolean isProdMeeting = (meeting.getCluster() == null || Cluster.PROD.equals(meeting.getCluster())) &&
                meeting.getMeetingId() != null;
        if (isProdMeeting) {
            dialAndJoinNativeBlueJeansMeeting(endpoint, meeting);
        } else {
            String dialString = dialStringGenerator.getDialString(bridgeAddress, meeting.getMeetingId(), meeting.getPasscode(), dialStyle, endpoint.getAddressStyle());
            dial(endpoint, dialString);
        }
    }

    public void dialAndJoinNativeBlueJeansMeeting(Endpoint endpoint, Meeting meeting)
            throws ListenerException.RemoteCommandException {
        try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
            try {
                Map<String, String> valueParam = new HashMap<>();
                valueParam.put("meetingid", meeting.getMeetingId());
                // A null passcode is sent as "", so the JSON always has both keys, for example
                // {"meetingid":"123","passcode":""}.
                valueParam.put("passcode", meeting.getPasscode() == null ? "" : meeting.getPasscode());
                getWebTarget(client, endpoint)
                        .path("service/bluejeans/call/start/")
                        .queryParam("value", getJsonQueryParamValue(valueParam))
                        .request()
                        .post(null, String.class);
            } catch (ProcessingException | WebApplicationException | JsonProcessingException e) {
                throw new ListenerException.RemoteCommandException(endpoint, e);
            }
        }
    }

    @Override
    public void hangup(Endpoint endpoint)
            throws ListenerException.RemoteCommandException {
        try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
            try {
                // Integer values keep callid a JSON number, giving {"callid":-1} rather than a
                // quoted string.
                Map<String, Integer> valueParam = Collections.singletonMap(
                        "callid", -1);
                getWebTarget(client, endpoint)
                        .path("service/sip/call/end/")
                        .queryParam("value", getJsonQueryParamValue(valueParam))
                        .request()
                        .post(null, String.class);
            } catch (ProcessingException | WebApplicationException | JsonProcessingException e) {
                throw new ListenerException.RemoteCommandException(endpoint, e);
            }
        }
    }

    @Override
    public boolean isCallActive(Endpoint endpoint)
            throws ListenerException.RemoteCommandException {
        try (AutoClosableClient client = new AutoClosableClientImpl(webTargetFactory.getRawClient())) {
            return isCallActive(client, endpoint);
        }
    }

    private boolean isCallActive(Client client, Endpoint endpoint)
            throws ListenerException.RemoteCommandException {
        try {
            // The callstatus response is parsed as JSON, and call state comes from its "incall"
            // field.
            JsonNode response = getWebTarget(client, endpoint).path("callstatus").request().get(JsonNode.class);
            return response.get("incall").asBoolean();
        } catch (ProcessingException | WebApplicationException e) {
            throw new ListenerException.RemoteCommandException(endpoint, e);
        }
    }

    @Override
    public ControlProtocol getControlProtocol() {
        return ControlProtocol.TELY_HTTP;
    }

    private WebTarget getWebTarget(Client client, Endpoint endpoint) {
        // Later path segments are appended after /api/v1/. The interceptor is registered on each
        // target, so it applies only to requests made through this method.
        return webTargetFactory.forEndpoint(client, endpoint)
                .path("/api/v1/").register(TelyErrorInterceptor.class);
    }

    private String getJsonQueryParamValue(Object jsonObject)
        throws JsonProcessingException {
        // Serializes the map to JSON and then percent-encodes it as a query-parameter value. The
        // contextual encoder leaves sequences that are already percent-encoded as they are.
        String payload = objectMapper.writeValueAsString(jsonObject);
        return UriComponent.contextualEncode(payload, UriComponent.Type.QUERY_PARAM);
    }

    /**
     * Reads error replies that arrive as plain-text bodies and raises them as HTTP exceptions. The
     * dispatcher methods then wrap those exceptions.
     */
    static final class TelyErrorInterceptor implements ReaderInterceptor {

        private static final String NO_API_LICENSE_ERROR_MESSAGE = "Tely Device API license not found!";
        private static final String UNAUTHORIZED_ERROR_MESSAGE = "Authentication failure";

        @Override
        public Object aroundReadFrom(ReaderInterceptorContext responseContext) throws IOException, WebApplicationException {
            // Other media types go straight to proceed. A text/plain type with parameters, such as
            // a charset, does not equal TEXT_PLAIN_TYPE and is also passed through.
            if (MediaType.TEXT_PLAIN_TYPE.equals(responseContext.getMediaType())) {
                // The stream can be read only once, so the whole body is buffered and decoded as
                // UTF-8 before it is compared.
                byte[] responseBodyBytes = IOUtils.toByteArray(responseContext.getInputStream());
                String responseBody = new String(responseBodyBytes, StandardCharsets.UTF_8);
                IOUtils.closeQuietly(responseContext.getInputStream());
                if (NO_API_LICENSE_ERROR_MESSAGE.equals(responseBody)) {
                    // The missing-license text becomes 403 Forbidden, and the authentication text
                    // below becomes 401 Unauthorized.
                    throw new WebApplicationException(NO_API_LICENSE_ERROR_MESSAGE, Response.Status.FORBIDDEN);
                } else if (UNAUTHORIZED_ERROR_MESSAGE.equals(responseBody)) {
                    throw new WebApplicationException(UNAUTHORIZED_ERROR_MESSAGE, Response.Status.UNAUTHORIZED);
                }
                // A fresh stream over the buffered bytes is put back, so the normal reader still
                // receives the full body for any other text.
                responseContext.setInputStream(new ByteArrayInputStream(responseBodyBytes));
            }
            return responseContext.proceed();
        }
    }
}
