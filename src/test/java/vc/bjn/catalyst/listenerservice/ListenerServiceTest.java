/*
 * Checks the command-line encryption mode of ListenerService.main and two settings that block a
 * start: an empty listener id and a private key file its group can read. The encryption test
 * captures standard output and decrypts the printed value, using the username's bytes as key
 * material. The other two tests build a config through RunningService and expect a
 * RuntimeException whose message is checked.
 */
package vc.bjn.catalyst.listenerservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyPairGenerator;

import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.listenerservice.listener.AmqpListener;

/**
 * The start: --encrypt-password, and the settings that stop it.
 */
public class ListenerServiceTest {

	@Test
	public void encryptPasswordPrintsAValueThatOnlyItsUsernameDecrypts() throws Exception {
		// System.out is swapped for a capturing stream and restored in finally. Even if main
		// throws, later output still reaches the console.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			ListenerService.main(new String[] { "--encrypt-password", "guest", "s3cret" });
		} finally {
			System.setOut(out);
		}
		// trim drops the trailing line break, so the value is exactly what main printed.
		String value = printed.toString("UTF-8").trim();
		AesSecretKeyPasswordEncrypter encrypter = new AesSecretKeyPasswordEncrypter();
		assertTrue(encrypter.isEncryptedPassword(value));
		assertEquals("s3cret", encrypter.decrypt(value, "guest".getBytes(StandardCharsets.UTF_8)));
		// Decrypting with another username's bytes must throw EncryptionException, so the username
		// is part of what decryption needs.
		try {
			encrypter.decrypt(value, "other".getBytes(StandardCharsets.UTF_8));
			fail("decrypted with another username");
		} catch (EncryptionException expected) {
		}
		try {
			// A malformed value must also be rejected with EncryptionException rather than
			// decrypted to some text.
			encrypter.decrypt("{aes}AAAAAAAAAAAAAAAAAAAAAAAAAAAA", "guest".getBytes(StandardCharsets.UTF_8));
			fail("decrypted a value too short for its IV and tag");
		} catch (EncryptionException expected) {
		}
	}

	@Test
	public void anEmptyListenerServiceIdStopsTheStart() throws Exception {
		// The RuntimeException may come from building the context or from listen(). Either way,
		// its message must match exactly.
		try (AnnotationConfigApplicationContext context = RunningService.start(RunningService.config(""))) {
			context.getBean(AmqpListener.class).listen();
			fail("listened without a listenerServiceId");
		} catch (RuntimeException e) {
			assertEquals("Missing required configuration 'listenerServiceId'.", e.getMessage());
		}
	}

	@Test
	public void aPrivateKeyThatOthersCanReadStopsTheStart() throws Exception {
		// The file holds a freshly generated RSA private key in its encoded form, so only its
		// permissions should stop the start.
		File keyFile = File.createTempFile("key", ".der");
		keyFile.deleteOnExit();
		Files.write(keyFile.toPath(), KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate().getEncoded());
		// rw-r----- lets the group read the file, the case the check must refuse.
		// setPosixFilePermissions throws UnsupportedOperationException on file systems without
		// POSIX attributes.
		Files.setPosixFilePermissions(keyFile.toPath(), PosixFilePermissions.fromString("rw-r-----"));
		try {
			RunningService.start(RunningService.config("id", "encryption.private_key_file", keyFile.getPath())).close();
			fail("started with a group-readable key");
		} catch (RuntimeException e) {
			// contains is used, so the full message may hold more than this phrase.
			assertTrue(e.getMessage(), e.getMessage().contains("Permissions on private key file allow group"));
		}
	}
}
