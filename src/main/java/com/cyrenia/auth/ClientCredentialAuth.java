/*
 * Obtains an OAuth 2.0 access token with the client-credentials grant as soon as the object is
 * built, and keeps the token response for later retrieval. The constructor makes the one network
 * call, and getTokenResponse only hands back what it stored, which is null whenever the request
 * failed.
 */
package com.cyrenia.auth;

import com.google.api.client.auth.oauth2.ClientCredentialsTokenRequest;
import com.google.api.client.auth.oauth2.TokenResponse;
import com.google.api.client.auth.oauth2.TokenResponseException;
import com.google.api.client.http.BasicAuthentication;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.jackson2.JacksonFactory;

import java.io.IOException;
import java.util.Arrays;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientCredentialAuth {
    private static final Logger LOG = LoggerFactory.getLogger(ClientCredentialAuth.class);

    /**
     * Stays null unless the token request in the constructor succeeded, so callers must check for
     * null before reading an access token from it.
     */
    private TokenResponse _response = null;

    public ClientCredentialAuth(String protocol, String connectionString, String clientID, String clientSecret,
            String scope) {
        LOG.info("Performing authorization using: " + protocol + "://" + connectionString);
        // The token endpoint path is fixed at /connect/token under whatever protocol and host
        // string the caller passes in.
        String URL = protocol + "://" + connectionString + "/connect/token";

        try {
            // The client ID and secret are sent in an HTTP Basic Authorization header rather than
            // in the form body, and the single scope string becomes a one-element scope list.
            _response = new ClientCredentialsTokenRequest(new NetHttpTransport(), new JacksonFactory(),
                    new GenericUrl(URL)).setClientAuthentication(new BasicAuthentication(clientID, clientSecret))
                    .setGrantType("client_credentials").setScopes(Arrays.asList(scope)).execute();
        } catch (TokenResponseException tre) {
            // TokenResponseException is caught before IOException because it is a subclass of it.
            // When the server returned a parsable OAuth error body, its error code, description
            // and URI are logged; otherwise only the exception message is logged.
            _response = null;
            if (tre.getDetails() != null) {
                LOG.error("Authorization failure: " + tre.getDetails().getError());
                if (tre.getDetails().getErrorDescription() != null) {
                    LOG.error(tre.getDetails().getErrorDescription());
                }
                if (tre.getDetails().getErrorUri() != null) {
                    LOG.error(tre.getDetails().getErrorUri());
                }
                LOG.error(ExceptionUtils.getStackTrace(tre));
            } else {
                LOG.error("Authorization failure: " + tre.getMessage());
                LOG.error(ExceptionUtils.getStackTrace(tre));
            }
        } catch (IOException ioe) {
            _response = null;
            LOG.error("Authorization failure: " + ioe.getMessage());
            LOG.error(ExceptionUtils.getStackTrace(ioe));
        }
    }

    public TokenResponse getTokenResponse() {
        return _response;
    }
}
