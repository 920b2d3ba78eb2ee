/*
 * Stand-in for the maker's licence library (com.elratia.common.core), which no registry serves.
 * EnterpriseProductLicense only holds one and hands it to TierKey; no encryption is done here.
 */
package com.elratia.common.core.encryption;

public class EncryptUtil {

    EncryptUtil() {
    }
}
