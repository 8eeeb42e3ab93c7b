package vc.bjn.catalyst.data.message.command;

import vc.bjn.catalyst.data.message.result.ValidateEncryptionResult;

/**
 * Asks whether the Listener Service decrypts an encrypted value to the expected plain value.
 */
public class ValidateEncryption extends RemoteCommand<ValidateEncryptionResult> {

	private String encryptedValue;

	private String plainValue;

	public String getEncryptedValue() {
		return encryptedValue;
	}

	public void setEncryptedValue(String encryptedValue) {
		this.encryptedValue = encryptedValue;
	}

	public String getPlainValue() {
		return plainValue;
	}

	public void setPlainValue(String plainValue) {
		this.plainValue = plainValue;
	}
}
