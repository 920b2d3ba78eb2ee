/*
 * Fetches a license key from an admin server. authorize obtains a client-credentials OAuth token,
 * requestLicense sends an authorized GET to /api/license with it, and parseLicenseKeyJson pulls
 * the licenseKey field out of the JSON body. getLicense runs these in that order and then clears
 * the token, so calling requestLicense on its own, without a fresh authorize, returns null. Every
 * failure is logged and turned into a null result rather than thrown.
 */
package com.cyrenia.licensing;

import com.google.api.client.auth.oauth2.BearerToken;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.gson.Gson;
import com.cyrenia.auth.ClientCredentialAuth;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseRetriever {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseRetriever.class);

    /**
     * Set by authorize and reset to null by getLicense; requestLicense refuses to run while it is
     * null.
     */
    private TokenResponse _token = null;
    private final String _protocol;
    private final String _connectionString;

    public LicenseRetriever(String protocol, String connectionString) {
        _protocol = protocol;
        _connectionString = connectionString;
    }

    protected String parseLicenseKeyJson(String requestText) {
        Gson gson = new Gson();

        try {
            LicenseKey key = gson.fromJson(requestText, LicenseKey.class);
            // Gson returns null for null or empty input, so after a failed request key is null and
            // the resulting NullPointerException is caught below, giving null.
            return key.getLicenseKey();
        } catch (Exception e) {
            LOG.error("Failed to parse license key JSON: " + e.getMessage());

        }
        return null;
    }

    protected String requestLicense() {

        if (_token == null) {
            LOG.error("Cannot request license, authorization has not been performed");
            return null;
        }

        // Wraps the token so the request factory adds it as a Bearer Authorization header on each
        // request it builds.
        Credential cred = new Credential(BearerToken.authorizationHeaderAccessMethod()).setFromTokenResponse(_token);

        // Execute GET request to API
        NetHttpTransport transport = new NetHttpTransport();
        HttpRequestFactory authorizedRequestFactory = transport.createRequestFactory(cred);

        // GET license
        HttpRequest apiRequest = null;
        try {

            apiRequest = authorizedRequestFactory.buildGetRequest(new GenericUrl(_protocol + "://" + _connectionString
                    + "/api/license"));

            if (apiRequest != null) {
                HttpResponse result = apiRequest.execute();

                if (result.isSuccessStatusCode()) {
                    InputStream is = result.getContent();
                    try {
                        // The finally closes the stream even when reading the body fails.
                        return IOUtils.toString(is, result.getContentEncoding());
                    } finally {
                        is.close();
                    }
                } else {
                    LOG.error("API request for license data failed: " + result.getStatusCode() + " "
                            + result.getStatusMessage());
                }

            } else {
                LOG.error("Failed to build API request for license data");
            }

        } catch (IOException e) {
            LOG.error("Failed to execute API call for license data: " + e.getMessage());
        }
        return null;
    }

    public String getLicense() {

        if (!authorize()) {
            return null;
        }

        String requestText = requestLicense();

        // Dropping the token forces a new authorize on the next getLicense call.
        _token = null;

        // A null requestText from any request failure also yields null here.
        return parseLicenseKeyJson(requestText);
    }

    protected boolean authorize() {

        ClientCredentialAuth auth = new ClientCredentialAuth(
                _protocol,
                _connectionString,
                "storm",
                "YOUR_CLIENT_SECRET",
                "authapi.read_access");

        _token = auth.getTokenResponse();
        if (_token != null) {
            LOG.debug("Client authentication succeeded");
            return true;
        }
        return false;
    }
}
