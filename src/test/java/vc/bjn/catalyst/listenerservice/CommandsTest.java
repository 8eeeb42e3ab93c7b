/*
 * Runs the service against an AMQP broker through RunningService and checks its replies to
 * ValidateEncryption and to unknown or malformed commands. A third test forces the AMQP listener
 * into an unhealthy state and a consumer-recovery failure, then checks that it keeps answering.
 * Each test starts its own service and closes it with try-with-resources. The first test also
 * needs a broker reachable with ConnectionFactory defaults, and a POSIX file system.
 */
package vc.bjn.catalyst.listenerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.AsymmetricKeyPasswordEncrypter;
import vc.bjn.catalyst.listenerservice.listener.AmqpListener;
import vc.bjn.catalyst.remote.amqp.AmqpConnectionParams;
import vc.bjn.catalyst.remote.amqp.AmqpFailureNotifier;

/**
 * Commands sent through the broker to the running service, and its replies.
 */
public class CommandsTest {

	/**
	 * Body of a ValidateEncryption command: the value to decrypt and the plain value it is
	 * expected to match.
	 */
	private static Map<String, String> validate(String encryptedValue, String plainValue) {
		Map<String, String> command = new HashMap<>();
		command.put("encryptedValue", encryptedValue);
		command.put("plainValue", plainValue);
		return command;
	}

	@Test
	public void validatesEncryptionWithItsPrivateKeyOnAnExchangeItDeclares() throws Exception {
		ConnectionFactory factory = new ConnectionFactory();
		try (Connection connection = factory.newConnection()) {
			// Removes any existing exchange for the enterprise "guest", so a reply can only come
			// over an exchange the service declares itself.
			connection.createChannel().exchangeDelete(AmqpConnectionParams.attendingExchangeForEnterprise("guest"));
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		// The encoded 2048-bit RSA private key goes to a temporary file that is deleted when the
		// JVM exits.
		File keyFile = File.createTempFile("key", ".der");
		keyFile.deleteOnExit();
		Files.write(keyFile.toPath(), keyPair.getPrivate().getEncoded());
		// Owner-only permissions; on a non-POSIX file system this call throws, failing the test.
		Files.setPosixFilePermissions(keyFile.toPath(), PosixFilePermissions.fromString("rw-------"));
		// Encrypted with the public key, so only the private key in the file can recover
		// "roompass".
		String encrypted = new AsymmetricKeyPasswordEncrypter().encrypt("roompass", keyPair.getPublic().getEncoded());

		// The key file's path is handed to the service as the encryption.private_key_file setting.
		try (RunningService service = new RunningService("encryption.private_key_file", keyFile.getPath())) {
			JsonNode result = service.send("ValidateEncryption", validate(encrypted, "roompass"));
			assertEquals("ValidateEncryptionResult", result.get("type").asText());
			// The reply names the service that answered.
			assertEquals(service.listenerServiceId, result.get("listenerServiceId").asText());
			assertTrue(result.get("hasPrivateKey").asBoolean());
			assertTrue(result.get("valid").asBoolean());

			// Decrypting still succeeds, but "roompass" does not equal "other", so valid is false.
			assertFalse(service.send("ValidateEncryption", validate(encrypted, "other")).get("valid").asBoolean());
			// A plain value is used as it is
			assertTrue(service.send("ValidateEncryption", validate("roompass", "roompass")).get("valid").asBoolean());
			// A symmetric value needs its entity's key, which the bare value has not
			String symmetric = new AesSecretKeyPasswordEncrypter().encrypt("roompass", "admin".getBytes("UTF-8"));
			assertFalse(service.send("ValidateEncryption", validate(symmetric, "roompass")).get("valid").asBoolean());
		}
	}

	@Test
	public void answersUnknownCommandsWithAnErrorAndSkipsBadBodies() throws Exception {
		try (RunningService service = new RunningService()) {
			// An unknown command type still gets an ErrorResult attributed to the listener itself.
			JsonNode error = service.send("NoSuchCommand", "{}", 20000);
			assertEquals("ErrorResult", error.get("type").asText());
			assertEquals("LISTENER", error.get("source").asText());
			assertTrue(error.get("exceptionType").asText().endsWith("ForwardsCompatibility"));

			// A body that is not JSON gets no reply, so send gives null. The next line shows the
			// listener still handles later commands.
			assertNull(service.send("ValidateEncryption", "not json", 3000));
			assertTrue(service.send("ValidateEncryption", validate("a", "a")).get("valid").asBoolean());
		}
	}

	@Test
	public void rebuildsItsConsumerWhenUnhealthyOrRecoveryFails() throws Exception {
		try (RunningService service = new RunningService()) {
			AmqpListener listener = service.context.getBean(AmqpListener.class);
			// Zeroes the private lastAmqpTime through reflection, which makes isHealthy report
			// false.
			Field lastAmqpTime = AmqpListener.class.getDeclaredField("lastAmqpTime");
			lastAmqpTime.setAccessible(true);
			lastAmqpTime.setLong(listener, 0);
			assertFalse(listener.isHealthy());
			Method checkStorm = AmqpListener.class.getDeclaredMethod("checkStorm");
			checkStorm.setAccessible(true);
			// Calling the private checkStorm restores health, and the next command proves the
			// service still answers.
			checkStorm.invoke(listener);
			assertTrue(listener.isHealthy());
			assertTrue(service.send("ValidateEncryption", validate("a", "a")).get("valid").asBoolean());

			Field consumer = AmqpListener.class.getDeclaredField("consumer");
			consumer.setAccessible(true);
			// The consumer is kept before a consumer-recovery failure is reported, so the test can
			// assert that the listener replaced it with a new object.
			Object before = consumer.get(listener);
			service.context.getBean(AmqpFailureNotifier.class).onConsumerRecoveryFailure(null, null, new Exception("test"));
			assertNotSame(before, consumer.get(listener));
			assertTrue(service.send("ValidateEncryption", validate("a", "a")).get("valid").asBoolean());
		}
	}
}
