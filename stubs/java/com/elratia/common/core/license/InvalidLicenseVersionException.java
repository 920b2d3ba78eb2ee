/*
 * Stand-in for the maker's licence library (com.elratia.common.core), which no registry serves.
 */
package com.elratia.common.core.license;

public class InvalidLicenseVersionException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidLicenseVersionException(String message) {
        super(message);
    }
}
