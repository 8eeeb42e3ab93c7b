package vc.bjn.catalyst.crypto;

/**
 * Key provider for an RSA key pair; decryption takes the private key.
 */
public class AsymmetricKeyProvider implements KeyProvider {

	private final byte[] publicKey;
	private final byte[] privateKey;

	public AsymmetricKeyProvider(byte[] publicKey, byte[] privateKey) {
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	@Override
	public byte[] getDecryptionKey() {
		return privateKey;
	}
}
