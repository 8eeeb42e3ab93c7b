package vc.bjn.catalyst.listenerservice.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

import vc.bjn.catalyst.crypto.AbstractPasswordEncrypter;
import vc.bjn.catalyst.crypto.AesSecretKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.AsymmetricKeyPasswordEncrypter;
import vc.bjn.catalyst.crypto.AsymmetricKeyProvider;
import vc.bjn.catalyst.crypto.EncryptionException;
import vc.bjn.catalyst.crypto.KeyProvider;
import vc.bjn.catalyst.crypto.SelfKeyProvider;
import vc.bjn.catalyst.data.entity.Endpoint;

@Service
public class PasswordDecryptionService {

    @Value("${encryption.private_key_file:}")
    private String privateKeyFile;
    private static final Logger LOGGER = LoggerFactory.getLogger(PasswordDecryptionService.class);

    private SecretKey secretKey;
    private byte[] encryptedPrivateKey;
    private boolean hasPrivateKey = false;

    /**
     * Decrypts an endpoint's password. If it was asymmetrically encrypted, this will use the configured private key,
     * otherwise it will decrypt using the same key used for its encryption as stored in the endpoint config.
     * This will detect unencrypted passwords and issue a warning. It will then attempt to use the password raw,
     * for backwards compatibility.
     *
     * @param endpoint the endpoint whose password you want to decrypt
     * @return the un-encrypted password
     * @throws EncryptionException if there's a problem decrypting the password
     */
    public String decryptPassword(Endpoint endpoint) throws EncryptionException {
        if (endpoint.getPassword() == null || endpoint.getPassword().isEmpty()) {
            return null;
        }

        AbstractPasswordEncrypter encrypter;
        try {
            encrypter = AbstractPasswordEncrypter.forPassword(endpoint.getPassword());
        } catch (EncryptionException e) {
            LOGGER.warn("Password for endpoint {} was unencrypted or in an unknown format. Will try it as unencrypted, but you should make sure it gets encrypted!", endpoint.getName());
            // Notice this early return for backwards compatibility. If we get an encryption exception before we even
            // have started, then it's likely an unencrypted password.
            return endpoint.getPassword();
        }

        KeyProvider keyProvider;
        if (encrypter instanceof AesSecretKeyPasswordEncrypter) {
            keyProvider = new SelfKeyProvider(endpoint);
        } else if (encrypter instanceof AsymmetricKeyPasswordEncrypter) {
            keyProvider = new AsymmetricKeyProvider(null, decryptPrivateKey());
        } else {
            throw new EncryptionException("Unknown encryption format " + encrypter.getClass().getSimpleName());
        }

        return encrypter.decrypt(endpoint.getPassword(), keyProvider.getDecryptionKey());
    }

    private byte[] decryptPrivateKey() throws EncryptionException {
        try {
            Cipher secretCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            secretCipher.init(Cipher.DECRYPT_MODE, secretKey);
            return secretCipher.doFinal(encryptedPrivateKey);

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | IllegalBlockSizeException | BadPaddingException e) {
            throw new EncryptionException("Failed to decrypt private key", e);
        }
    }

    @PostConstruct
    public void init() throws EncryptionException, IOException {
        if (privateKeyFile == null || privateKeyFile.isEmpty()) {
            LOGGER.info("No private key configured. Asymmetric key decryption of endpoint passwords will not be supported.");
            LOGGER.info("To enable asymmetric key decryption, add the encryption.private_key_file key to config.properties");
            LOGGER.info("and point it to your RSA private key in DER format.");
            LOGGER.info("Be sure to provision your public key for your Enterprise via the admin API or UI.");
            return;
        }

        File privateKey = new File(privateKeyFile);
        if (!privateKey.canRead()) {
            throw new EncryptionException("Cannot read private key file " + privateKey.getAbsolutePath());
        }

        // We worry about group or other read+write permissions on the file
        try {
            Path path = privateKey.toPath();
            Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(path);
            Set<PosixFilePermission> doNotWant = new HashSet<>();
            doNotWant.addAll(Arrays.asList(PosixFilePermission.GROUP_READ, PosixFilePermission.GROUP_WRITE,
                    PosixFilePermission.OTHERS_READ, PosixFilePermission.OTHERS_WRITE));
            permissions.retainAll(doNotWant);

            if (!permissions.isEmpty()) {
                throw new EncryptionException("Permissions on private key file allow group and/or other read or write. Please change the permissions so only the owner can read or write " + privateKeyFile);
            }
        } catch (UnsupportedOperationException e) {
            // FS is not POSIX compliant, so we can't check permissions
            // We'll just have to let it be
        }

        try {
            KeyGenerator keyGen = KeyGenerator.getInstance("AES");
            keyGen.init(256);
            secretKey = keyGen.generateKey();

            Cipher secretCipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            secretCipher.init(Cipher.ENCRYPT_MODE, secretKey);

            byte[] key = readKey(privateKey);
            validatePrivateKey(key);
            encryptedPrivateKey = secretCipher.doFinal(key);
            wipeKey(key);

            hasPrivateKey = true;

        } catch (NoSuchAlgorithmException | NoSuchPaddingException | IllegalBlockSizeException | BadPaddingException e) {
            throw new EncryptionException("Failed to read, parse and/or encrypt private key.", e);
        } catch (InvalidKeyException | InvalidKeySpecException e) {
            if (e.getMessage().contains("key size")) {
                throw new EncryptionException("You must install the JCE Unlimited Strength Jursidiction Policy Files to use asymmetric encryption of endpoint credentials.", e);
            } else {
                throw new EncryptionException("Private key file is of the wrong type or is in the wrong format. Ensure the file is an RSA private key in DER format.", e);
            }
        }
    }

    public boolean hasPrivateKey() {
        return hasPrivateKey;
    }

    /**
     * Zeroes out the decrypted private key once it's not
     * needed anymore. This makes it less visible if you have memory dumping.
     *
     * @param key the key bytes to wipe
     */
    private void wipeKey(byte[] key) {
        for (int i = 0; i < key.length; i++) {
            key[i] = 0;
        }
    }

    /**
     * Validates that it's possible to construct a PrivateKey instance from the key bytes read from the key file.
     */
    private void validatePrivateKey(byte[] key) throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, InvalidKeyException {
        PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(key);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey pk = keyFactory.generatePrivate(privateKeySpec);

        Cipher privateKeyCipher = Cipher.getInstance("RSA");
        privateKeyCipher.init(Cipher.DECRYPT_MODE, pk);
    }

    /**
     * Reads in the private key file
     * @param file the file to read in
     * @throws FileNotFoundException
     * @throws IOException
     */
    private byte[] readKey(File file) throws FileNotFoundException, IOException {
        byte[] encodedKey = new byte[(int) file.length()];
        try (FileInputStream stream = new FileInputStream(file)) {
            stream.read(encodedKey);
        }
        return encodedKey;
    }
}
