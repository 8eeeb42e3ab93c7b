package vc.bjn.catalyst.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

/**
 * Base of the password encrypters. Each format is its own prefix followed by the Base64 of the cipher bytes.
 */
public abstract class AbstractPasswordEncrypter implements TwoWayEncrypter {

	private final String prefix;

	protected AbstractPasswordEncrypter(String prefix) {
		this.prefix = prefix;
	}

	/**
	 * @return the encrypter whose format the text is in
	 * @throws EncryptionException if the text is in no known format, which usually means it is not encrypted
	 */
	public static AbstractPasswordEncrypter forPassword(String password) throws EncryptionException {
		for (AbstractPasswordEncrypter encrypter : new AbstractPasswordEncrypter[] { new AesSecretKeyPasswordEncrypter(), new AsymmetricKeyPasswordEncrypter() }) {
			if (encrypter.isEncryptedPassword(password)) {
				return encrypter;
			}
		}
		throw new EncryptionException("Password is not in a known encrypted format");
	}

	@Override
	public boolean isEncryptedPassword(String password) {
		return password != null && password.startsWith(prefix);
	}

	@Override
	public String encrypt(String plain, byte[] key) throws EncryptionException {
		try {
			return prefix + Base64.getEncoder().encodeToString(encrypt(plain.getBytes(StandardCharsets.UTF_8), key));
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new EncryptionException("Failed to encrypt password", e);
		}
	}

	@Override
	public String decrypt(String encrypted, byte[] key) throws EncryptionException {
		if (!isEncryptedPassword(encrypted)) {
			throw new EncryptionException("Password is not in the " + getClass().getSimpleName() + " format");
		}
		try {
			byte[] cipherBytes = Base64.getDecoder().decode(encrypted.substring(prefix.length()));
			return new String(decrypt(cipherBytes, key), StandardCharsets.UTF_8);
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			throw new EncryptionException("Failed to decrypt password", e);
		}
	}

	protected abstract byte[] encrypt(byte[] plain, byte[] key) throws GeneralSecurityException;

	protected abstract byte[] decrypt(byte[] cipherBytes, byte[] key) throws GeneralSecurityException;
}
