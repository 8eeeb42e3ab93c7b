package vc.bjn.catalyst.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * Asymmetric encryption: RSA with OAEP padding, SHA-256 for both its digest and MGF1. Encrypts with an X.509 DER public key and decrypts with a
 * PKCS#8 DER private key. Text format: <code>{rsa}</code> followed by the Base64 of the cipher text.
 */
public class AsymmetricKeyPasswordEncrypter extends AbstractPasswordEncrypter {

	private static final String TRANSFORMATION = "RSA/ECB/OAEPPadding";
	private static final OAEPParameterSpec OAEP = new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT);

	public AsymmetricKeyPasswordEncrypter() {
		super("{rsa}");
	}

	@Override
	protected byte[] encrypt(byte[] plain, byte[] publicKey) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(publicKey)), OAEP);
		return cipher.doFinal(plain);
	}

	@Override
	protected byte[] decrypt(byte[] cipherBytes, byte[] privateKey) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(privateKey)), OAEP);
		return cipher.doFinal(cipherBytes);
	}
}
