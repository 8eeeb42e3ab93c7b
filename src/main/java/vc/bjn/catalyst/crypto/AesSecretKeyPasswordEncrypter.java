/*
 * Turns password bytes into AES-GCM cipher bytes and back, underneath its base class's prefix and
 * Base64 handling. Each encryption draws a fresh random IV and prepends it, so decryption needs
 * only the stored bytes and the same key bytes.
 */
package vc.bjn.catalyst.crypto;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Symmetric encryption: AES-256-GCM under the SHA-256 of the given key bytes (a username or an entity's key).
 * Text format: <code>{aes}</code> followed by the Base64 of a 12-byte IV and the cipher text with its tag.
 */
public class AesSecretKeyPasswordEncrypter extends AbstractPasswordEncrypter {

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	public AesSecretKeyPasswordEncrypter() {
		super("{aes}");
	}

	@Override
	protected byte[] encrypt(byte[] plain, byte[] key) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, iv));
		// For a 5-byte password, getOutputSize gives 5 + 16 tag bytes = 21, so the buffer is 12 +
		// 21 = 33 bytes.
		return ByteBuffer.allocate(IV_LENGTH + cipher.getOutputSize(plain.length)).put(iv).put(cipher.doFinal(plain)).array();
	}

	@Override
	protected byte[] decrypt(byte[] cipherBytes, byte[] key) throws GeneralSecurityException {
		// At least 12 IV bytes plus 16 tag bytes, 28 in all, are needed; shorter input fails here.
		if (cipherBytes.length < IV_LENGTH + TAG_BITS / 8) {
			throw new GeneralSecurityException("Encrypted password is too short");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, secretKey(key), new GCMParameterSpec(TAG_BITS, cipherBytes, 0, IV_LENGTH));
		// doFinal checks the tag, so a wrong key or altered bytes throw AEADBadTagException.
		return cipher.doFinal(cipherBytes, IV_LENGTH, cipherBytes.length - IV_LENGTH);
	}

	private static SecretKeySpec secretKey(byte[] key) throws GeneralSecurityException {
		// SHA-256 always yields 32 bytes, so a key of any length becomes an AES-256 key.
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES");
	}
}
