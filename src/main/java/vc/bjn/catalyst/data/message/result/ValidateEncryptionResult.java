/*
 * Reply to ValidateEncryption. It names the answering listener service, says whether that service
 * holds a private key, and says whether decryption gave the expected plain value; both flags
 * default to false.
 */
package vc.bjn.catalyst.data.message.result;

public class ValidateEncryptionResult extends RemoteResult {

	private String listenerServiceId;

	private boolean hasPrivateKey;

	private boolean valid;

	public String getListenerServiceId() {
		return listenerServiceId;
	}

	public void setListenerServiceId(String listenerServiceId) {
		this.listenerServiceId = listenerServiceId;
	}

	public boolean getHasPrivateKey() {
		return hasPrivateKey;
	}

	public void setHasPrivateKey(boolean hasPrivateKey) {
		this.hasPrivateKey = hasPrivateKey;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
}
