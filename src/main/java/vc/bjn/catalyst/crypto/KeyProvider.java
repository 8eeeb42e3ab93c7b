package vc.bjn.catalyst.crypto;

/**
 * Supplies the key bytes that decrypt a password.
 */
public interface KeyProvider {
	byte[] getDecryptionKey() throws EncryptionException;
}
