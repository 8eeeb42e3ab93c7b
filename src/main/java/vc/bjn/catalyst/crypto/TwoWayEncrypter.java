package vc.bjn.catalyst.crypto;

/**
 * Encrypts a password into a text form that it can decrypt again with the matching key.
 */
public interface TwoWayEncrypter {

	/**
	 * @return true if the text is in this encrypter's format
	 */
	boolean isEncryptedPassword(String password);

	String encrypt(String plain, byte[] key) throws EncryptionException;

	String decrypt(String encrypted, byte[] key) throws EncryptionException;
}
