/*
 * Sends endpoint control commands through one RunningService to a RoomSystem, for each HTTP
 * control protocol, and checks both the results and the call RoomSystem records. Further tests
 * cover a wrong password, a protocol with no dispatcher, and a device answering HTTP 500. The
 * service and RoomSystem are shared by all tests in the class, so a test that dials also hangs up.
 */
package vc.bjn.catalyst.listenerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.RoomSystem;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;

/**
 * Endpoint control commands, through the running service, against the room system stand-in.
 */
public class EndpointControlTest {

	/**
	 * LIFESIZE_SSH is left out of this list; it is used below as the protocol no dispatcher
	 * speaks.
	 */
	private static final String[] HTTP_PROTOCOLS = new String[] { "TANDBERG_HTTP", "POLYCOM_HTTP_HDX", "POLYCOM_HTTP_REALPRESENCE", "LIFESIZE_HTTP_ICON", "TELY_HTTP" };

	private static RunningService service;
	private static RoomSystem roomSystem;

	@BeforeClass
	public static void start() throws Exception {
		service = new RunningService();
		roomSystem = new RoomSystem(0, "admin", "secret");
	}

	@AfterClass
	public static void stop() {
		roomSystem.stop();
		service.close();
	}

	/**
	 * Builds the endpoint JSON as a map. The port is RoomSystem's, unless a test overrides it.
	 */
	private static Map<String, Object> endpoint(String controlProtocol, String password) throws Exception {
		Map<String, Object> endpoint = new HashMap<>();
		endpoint.put("name", "Room");
		endpoint.put("ipAddress", "127.0.0.1");
		endpoint.put("port", roomSystem.getPort());
		endpoint.put("controlProtocol", controlProtocol);
		endpoint.put("username", "admin");
		// The password is encrypted symmetrically with the bytes of "admin", the same text as the
		// username.
		endpoint.put("password", new AesSecretKeyPasswordEncrypter().encrypt(password, "admin".getBytes(StandardCharsets.UTF_8)));
		return endpoint;
	}

	private static JsonNode send(String commandName, Map<String, Object> endpoint, Object... fields) throws Exception {
		Map<String, Object> command = new HashMap<>();
		command.put("endpoint", endpoint);
		// Extra fields come as name/value pairs; an odd count throws
		// ArrayIndexOutOfBoundsException on the last name.
		for (int i = 0; i < fields.length; i += 2) {
			command.put((String) fields[i], fields[i + 1]);
		}
		return service.send(commandName, command);
	}

	private static boolean isCallActive(Map<String, Object> endpoint) throws Exception {
		JsonNode result = send("IsCallActive", endpoint);
		// The whole reply is the failure message, so an ErrorResult shows its details.
		assertEquals(result.toString(), "IsCallActiveResult", result.get("type").asText());
		return result.get("callActive").asBoolean();
	}

	@Test
	public void controlsEachProtocol() throws Exception {
		Map<String, String> meeting = new HashMap<>();
		meeting.put("meetingId", "111222");
		meeting.put("passcode", "4321");
		for (String protocol : HTTP_PROTOCOLS) {
			Map<String, Object> endpoint = endpoint(protocol, "secret");
			// Each protocol runs the same sequence: no call, then dial, then call active, then
			// hang up, then no call.
			assertFalse(protocol, isCallActive(endpoint));
			assertEquals(protocol, "RemoteResult", send("Dial", endpoint, "bridgeAddress", "127.0.0.1").get("type").asText());
			assertEquals(protocol, "127.0.0.1", roomSystem.getCall());
			assertTrue(protocol, isCallActive(endpoint));
			assertEquals(protocol, "RemoteResult", send("Hangup", endpoint).get("type").asText());
			assertNull(protocol, roomSystem.getCall());
			assertFalse(protocol, isCallActive(endpoint));

			send("DialAndJoin", endpoint, "bridgeAddress", "localhost", "meeting", meeting);
			String expected = protocol.equals("TELY_HTTP") ? "meeting 111222 passcode 4321" : "111222.4321@127.0.0.1";
			assertEquals(protocol, expected, roomSystem.getCall());
			// Hangs up so the next protocol starts with no call, as its first assertion requires.
			send("Hangup", endpoint);
		}
	}

	@Test
	public void answersWrongPasswordsAndUnsupportedProtocolsWithErrors() throws Exception {
		for (String protocol : HTTP_PROTOCOLS) {
			for (String command : new String[] { "IsCallActive", "Dial", "Hangup" }) {
				// bridgeAddress is sent with every command, although only Dial uses it.
				JsonNode error = send(command, endpoint(protocol, "wrong"), "bridgeAddress", "127.0.0.1");
				assertEquals(protocol + " " + command, "ErrorResult", error.get("type").asText());
				// The device's refusal is reported with EXTERNAL as its source.
				assertEquals(protocol, "EXTERNAL", error.get("source").asText());
				// The exception type is checked for TANDBERG_HTTP only.
				if (protocol.equals("TANDBERG_HTTP")) {
					assertTrue(error.get("exceptionType").asText().endsWith("AuthenticationFailed"));
				}
			}
		}
		// No dispatcher speaks LIFESIZE_SSH, and Dispatchers.call puts the protocol's name in the
		// error message.
		JsonNode error = send("Dial", endpoint("LIFESIZE_SSH", "secret"), "bridgeAddress", "127.0.0.1");
		assertEquals("ErrorResult", error.get("type").asText());
		assertTrue(error.get("message").asText().contains("LIFESIZE_SSH"));
	}

	@Test
	public void answersDeviceErrorsOnIconDialAndHangupWithErrors() throws Exception {
		// An Icon that opens sessions and reports no call, but answers every command with HTTP 500
		HttpServer device = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The request body is read in full before responding. Only session creation at /rest/new
		// and the connected-call count succeed, with a session and a total of 0. Every other path
		// gets 500 with an empty JSON object.
		device.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			String path = exchange.getRequestURI().getPath();
			boolean fails = !path.equals("/rest/new") && !path.endsWith("Conf_getNumConnectedCalls");
			byte[] body = (fails ? "{}" : "{\"session\":\"s\",\"total\":0}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(fails ? 500 : 200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		device.start();
		try {
			Map<String, Object> endpoint = endpoint("LIFESIZE_HTTP_ICON", "secret");
			// Points the endpoint at this server instead of RoomSystem.
			endpoint.put("port", device.getAddress().getPort());
			assertEquals("ErrorResult", send("Dial", endpoint, "bridgeAddress", "127.0.0.1").get("type").asText());
			assertEquals("ErrorResult", send("Hangup", endpoint).get("type").asText());
		} finally {
			// Stops with no delay, even when an assertion fails.
			device.stop(0);
		}
	}
}
