package vc.bjn.catalyst.crypto;

import java.nio.charset.StandardCharsets;

import vc.bjn.catalyst.data.entity.SelfTwoWayEncryptable;

/**
 * Key provider for an entity that is encrypted under its own key (see {@link SelfTwoWayEncryptable#getKey()}).
 */
public class SelfKeyProvider implements KeyProvider {

	private final SelfTwoWayEncryptable entity;

	public SelfKeyProvider(SelfTwoWayEncryptable entity) {
		this.entity = entity;
	}

	@Override
	public byte[] getDecryptionKey() throws EncryptionException {
		String key = entity.getKey();
		if (key == null || key.isEmpty()) {
			throw new EncryptionException("No " + entity.getKeyField() + " to use as the decryption key");
		}
		return key.getBytes(StandardCharsets.UTF_8);
	}
}
