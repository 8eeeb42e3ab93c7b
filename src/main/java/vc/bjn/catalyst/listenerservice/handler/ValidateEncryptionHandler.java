/*
 * Answers an encryption check command from the caller. It builds a result that always carries the
 * configured listener service ID and whether the decryption service holds a private key, so the
 * caller gets them on every outcome. It then decrypts the supplied value and compares it with the
 * expected plain value. A decryption error is logged and reported as an invalid result instead of
 * being thrown.
 */
package vc.bjn.catalyst.listenerservice.handler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

import vc.bjn.catalyst.common.exceptions.ListenerException;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.data.entity.Endpoint;
import vc.bjn.catalyst.data.message.command.ValidateEncryption;
import vc.bjn.catalyst.data.message.result.ValidateEncryptionResult;
import vc.bjn.catalyst.listenerservice.config.PasswordDecryptionService;

/**
 * {@link Handler} for {@link ValidateEncryption} requests. Checks whether the encrypted value decrypts to the
 * expected plain value, and reports the ID of this listener service and whether it has a private key.
 */
@Component
public class ValidateEncryptionHandler implements Handler<ValidateEncryption, ValidateEncryptionResult> {

	private static final Logger LOGGER = LoggerFactory.getLogger(ValidateEncryptionHandler.class);

	@Autowired
	private PasswordDecryptionService decrypter;

	@Value("${listenerServiceId}")
	private String listenerServiceId;

	@Override
	public ValidateEncryptionResult handle(ValidateEncryption command) throws ListenerException.RemoteCommandException {
		ValidateEncryptionResult result = new ValidateEncryptionResult();
		result.setListenerServiceId(this.listenerServiceId);
		result.setHasPrivateKey(decrypter.hasPrivateKey());

		//validate the expected encrypted value here
		String encrypted = command.getEncryptedValue();
		// The Endpoint only carries the encrypted value as its password, because decryptPassword
		// takes an Endpoint rather than a string.
		Endpoint encryptedEndpoint = new Endpoint();
		encryptedEndpoint.setPassword(encrypted);
		try {
			String decrypted = decrypter.decryptPassword(encryptedEndpoint);
			// Null-safe equality: both null counts as valid, while decrypted "abc" against a null
			// plain value, or null against "abc", gives false.
			boolean isValid = (decrypted == null && command.getPlainValue() == null) || (decrypted != null && decrypted.equals(command.getPlainValue()));
			result.setValid(isValid);
		}
		catch (EncryptionException e) {
			// Marking the result invalid here means the ID and key flag set above still reach the
			// caller.
			result.setValid(false);
			LOGGER.error("error decrypting password for Encryption Validation", e);
		}

		return result;
	}


	@Override
	public Class<ValidateEncryption> getCommandClass() {
		return ValidateEncryption.class;
	}

}
