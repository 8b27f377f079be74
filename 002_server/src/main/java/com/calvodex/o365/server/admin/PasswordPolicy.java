package com.calvodex.o365.server.admin;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;

import java.security.SecureRandom;

/**
 * The password rules new Microsoft 365 accounts get: a length and how many of the four character
 * classes (upper, lower, digit, symbol) the password must hold.
 */
public class PasswordPolicy {

    private static final String[] CLASSES = {"ABCDEFGHJKLMNPQRSTUVWXYZ", "abcdefghijkmnopqrstuvwxyz", "23456789", "!@#$%^&*-_=+?"};
    private static final SecureRandom random = new SecureRandom();

    public int minLength = 12;
    public int maxLength = 256;
    public int requiredClasses = 3;

    /** A random password that meets the policy, holding a character of every class. */
    public static String generatePassword(PasswordPolicy policy, ADSResourceBundle rb) throws Exception {
        // requiredClasses above 4 is capped at 4. For example, minLength 3 with requiredClasses 3
        // passes, but minLength 2 fails.
        if (policy.minLength > policy.maxLength || policy.minLength < Math.min(policy.requiredClasses, CLASSES.length)) {
            throw new Exception(rb.getString("o365.management.password_policy.invalid"));
        }
        // At least 4, one per class. With the default 12, that is four class characters plus eight
        // from the pooled set.
        int length = Math.max(policy.minLength, CLASSES.length);
        StringBuilder password = new StringBuilder();
        for (String chars : CLASSES) {
            password.append(chars.charAt(random.nextInt(chars.length())));
        }
        String all = String.join("", CLASSES);
        while (password.length() < length) {
            password.append(all.charAt(random.nextInt(all.length())));
        }
        // Fisher-Yates shuffle, so the guaranteed class characters do not always sit in the first
        // four places.
        for (int i = password.length() - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            char c = password.charAt(i);
            password.setCharAt(i, password.charAt(j));
            password.setCharAt(j, c);
        }
        return password.toString();
    }
}
