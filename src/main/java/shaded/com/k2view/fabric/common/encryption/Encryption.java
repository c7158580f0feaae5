package shaded.com.k2view.fabric.common.encryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import shaded.com.k2view.fabric.common.Util;

/**
 * Encrypts short texts, such as config.ini values, with AES-GCM under a key derived in code, so it
 * needs no key store and works before any boot module runs. The text form is MARK followed by
 * the base64 of the random IV and the cipher text.
 */
public class Encryption {
    private static final String MARK = "{ENC}";
    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_BITS = 128;
    private static final SecretKeySpec KEY = new SecretKeySpec(Util.rte(() -> MessageDigest.getInstance("SHA-256")
            .digest("fabric.common.encryption.plain".getBytes(StandardCharsets.UTF_8))), "AES");
    private static final SecureRandom random = new SecureRandom();

    private Encryption() {
    }

    /**
     * Each call draws a new IV, so the same value encrypts to a different text every time.
     */
    public static String plainEncrypt(String value) {
        return Util.rte(() -> {
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, iv));
            byte[] data = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            return MARK + Base64.getEncoder().encodeToString(Util.concatArrays(iv, data));
        });
    }

    public static boolean isEncrypted(String value) {
        return value != null && value.startsWith(MARK);
    }

    /**
     * A text altered after encryption fails the GCM tag check and throws.
     */
    public static String decrypt(String value) {
        return Util.rte(() -> {
            byte[] data = Base64.getDecoder().decode(value.substring(MARK.length()));
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            return new String(cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH), StandardCharsets.UTF_8);
        });
    }
}
