// Stand-in for the maker's DES helper: DES (JDK, ECB, hex text) keyed from the crypt tag. decrypt gives a value back unchanged when it is not a DES cipher text, which is how its callers tell plain values apart.
package com.zoho.mickey.crypto;

import com.zoho.framework.utils.crypto.EnDecryptUtil;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import java.util.HexFormat;

public class DESUtil {

    private static SecretKeySpec key() throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(EnDecryptUtil.getCryptTag().getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 8), "DES");
    }

    public static String encrypt(String value) throws Exception {
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, key());
        return HexFormat.of().formatHex(cipher.doFinal(value.getBytes(StandardCharsets.UTF_8)));
    }

    public static String decrypt(String value) throws Exception {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key());
            return new String(cipher.doFinal(HexFormat.of().parseHex(value)), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | java.security.GeneralSecurityException e) {
            return value;
        }
    }
}
