/*
 * Stand-in for the maker's licence library (com.elratia.common.core), which no registry serves.
 * Only the member that EnterpriseProductLicense calls.
 */
package com.elratia.common.core.encryption;

public final class AESUtils {

    private AESUtils() {
    }

    /**
     * @return the EncryptUtil that EnterpriseProductLicense hands to TierKey
     */
    public static EncryptUtil init(String key) {
        return new EncryptUtil();
    }
}
