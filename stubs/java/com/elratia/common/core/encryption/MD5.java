/*
 * Stand-in for the maker's licence library (com.elratia.common.core), which no registry serves.
 * Only the member that EnterpriseProductLicense calls.
 */
package com.elratia.common.core.encryption;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class MD5 {

    /** As long as the all-zero generic hardware hash that licences are compared with. */
    private static final int SHORT_HASH_LENGTH = 10;

    private MD5() {
    }

    /**
     * @return the first ten hexadecimal digits of the MD5 digest of the text's UTF-8 bytes
     */
    public static String shortHash(String text) throws NoSuchAlgorithmException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            hex.append(String.format("%02X", b));
        }
        return hex.substring(0, SHORT_HASH_LENGTH);
    }
}
