/*
 * Drives BackportedNTLMScheme through an NTLM handshake. A bare NTLM challenge must yield a type 1
 * message, and a hand-built type 2 challenge must yield a type 3 message. isComplete must turn
 * from false to true across the two rounds. messageType decodes each Authorization value to check
 * its signature and read its type.
 */
package vc.bjn.catalyst.listenerservice.remote.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.httpclient.NTCredentials;
import org.apache.commons.httpclient.methods.PostMethod;
import org.junit.Test;

public class BackportedNTLMSchemeTest {

	/**
	 * Strips the "NTLM " prefix, Base64-decodes the rest and checks the 8-byte NTLMSSP signature.
	 * It then returns byte 8, the low byte of the little-endian type field.
	 */
	private static int messageType(String authorization) {
		assertTrue(authorization, authorization.startsWith("NTLM "));
		byte[] message = Base64.getDecoder().decode(authorization.substring(5));
		assertEquals("NTLMSSP\0", new String(message, 0, 8, StandardCharsets.US_ASCII));
		return message[8];
	}

	/** A type 2 message: signature, type, empty target name, flags (Unicode, NTLM, NTLM2 session), challenge. */
	private static String type2Challenge() {
		// The 48 bytes break down as 12 for signature and type, 8 for the target name descriptor,
		// 4 for flags, 8 for the challenge, 8 zero bytes and 8 for the target info descriptor.
		// Both offsets of 48 point at the end, matching their zero lengths.
		ByteBuffer message = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);
		message.put("NTLMSSP\0".getBytes(StandardCharsets.US_ASCII)).putInt(2);
		message.putShort((short) 0).putShort((short) 0).putInt(48);
		message.putInt(0x00088201);
		message.put(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		message.put(new byte[8]);
		message.putShort((short) 0).putShort((short) 0).putInt(48);
		return "NTLM " + Base64.getEncoder().encodeToString(message.array());
	}

	@Test
	public void answersAChallengeWithType1AndAType2ChallengeWithType3() throws Exception {
		BackportedNTLMScheme scheme = new BackportedNTLMScheme();
		NTCredentials credentials = new NTCredentials("exuser", "expass", "listener", "CORP");
		PostMethod method = new PostMethod("https://127.0.0.1/EWS/Exchange.asmx");

		// The same credentials and method serve both rounds, so only the challenge given to the
		// scheme decides which message authenticate builds.
		scheme.processChallenge("NTLM");
		assertEquals(1, messageType(scheme.authenticate(credentials, method)));
		assertFalse(scheme.isComplete());

		scheme.processChallenge(type2Challenge());
		assertEquals(3, messageType(scheme.authenticate(credentials, method)));
		assertTrue(scheme.isComplete());
	}
}
