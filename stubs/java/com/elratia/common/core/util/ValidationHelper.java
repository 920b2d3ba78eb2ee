/*
 * Stand-in for the maker's licence library (com.elratia.common.core), which no registry serves.
 * Only the member that EnterpriseProductLicense calls.
 */
package com.elratia.common.core.util;

public final class ValidationHelper {

    private ValidationHelper() {
    }

    /**
     * Throws IllegalArgumentException naming the value when it is null.
     */
    public static void checkForNull(String name, Object value) {
        if (value == null) {
            throw new IllegalArgumentException(name + " must not be null");
        }
    }
}
