// Stand-in for the maker's crypto framework: AES (JDK, CBC with a random IV, hex text) keyed from the crypt tag. Algorithm 1 is AES-128, 2 is AES-256, 0 hands on to DESUtil. A value that is not such a cipher text makes decrypt throw IllegalArgumentException.
package com.zoho.framework.utils.crypto;

import com.adventnet.persistence.PersistenceInitializer;
import com.zoho.mickey.crypto.DESUtil;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.util.HexFormat;

public class CryptoUtil {

    private static int configuredAlgorithm() {
        String algo = PersistenceInitializer.getConfigurationValue("cryptAlgo");
        return EnDecryptUtil.getIntValueForAlgorithm(algo == null ? "aes256" : algo);
    }

    private static SecretKeySpec key(int algorithm) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(EnDecryptUtil.getCryptTag().getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, algorithm == 1 ? 16 : 32), "AES");
    }

    public static String encrypt(String value) throws Exception {
        return encrypt(value, configuredAlgorithm());
    }

    public static String decrypt(String value) throws Exception {
        return decrypt(value, configuredAlgorithm());
    }

    public static String encrypt(String value, int algorithm) throws Exception {
        if (algorithm == 0) {
            return DESUtil.encrypt(value);
        }
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key(algorithm), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
        System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
        return HexFormat.of().formatHex(out);
    }

    public static String decrypt(String value, int algorithm) throws Exception {
        if (algorithm == 0) {
            return DESUtil.decrypt(value);
        }
        byte[] in;
        try {
            in = HexFormat.of().parseHex(value);
        } catch (Exception e) {
            throw new IllegalArgumentException("Not an encrypted value", e);
        }
        if (in.length < 32 || in.length % 16 != 0) {
            throw new IllegalArgumentException("Not an encrypted value");
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key(algorithm), new IvParameterSpec(in, 0, 16));
            return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
        } catch (javax.crypto.BadPaddingException e) {
            throw new IllegalArgumentException("Not encrypted with this key", e);
        }
    }
}
