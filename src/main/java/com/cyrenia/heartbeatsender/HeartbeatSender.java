package com.cyrenia.heartbeatsender;

import com.google.api.client.auth.oauth2.TokenResponse;
import com.cyrenia.auth.ClientCredentialAuth;
import com.cyrenia.storm.configuration.AdminConfiguration;
import com.cyrenia.storm.configuration.VMAConfiguration;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.stream.IntStream;

import javax.net.ssl.SSLContext;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HeartbeatSender {

    private static final Logger LOG = LoggerFactory.getLogger(HeartbeatSender.class);

    private String m_baseURL;
    private String m_oauthToken;
    private int m_statusCode;
    private String m_statusMessage;
    private CloseableHttpClient m_httpClient;

    public HeartbeatSender(VMAConfiguration vmaConfiguration, AdminConfiguration adminConfiguration) {
        m_baseURL = vmaConfiguration.getProtocol() + "://" + vmaConfiguration.getConnectionString();
        m_statusCode = 0;
        m_statusMessage = "";
        m_httpClient = createHttpClient();

        // Initialize client credentials OAuth token for authorization
        ClientCredentialAuth auth = new ClientCredentialAuth(
                adminConfiguration.getProtocol(),
                adminConfiguration.getConnectionString(),
                "storm",
                "YOUR_CLIENT_SECRET",
                "collectorsapi.read_access");
        TokenResponse tokenResponse = auth.getTokenResponse();
        if (tokenResponse != null) {
            // OAuth authentication was successful, keep the access token for authorization
            m_oauthToken = tokenResponse.getAccessToken();
        } else {
            // Authentication failed, record the error status
            m_oauthToken = "";
            m_statusCode = -1;
            m_statusMessage = "OAuth authentication failed during initialization";
        }
    }

    /**
     * Creates a closeable HTTP client that trusts the certificates of the JVM's trust store
     * (javax.net.ssl.trustStore) and checks that they name the host.
     * Falls back to a default client if the SSL context cannot be built.
     */
    private CloseableHttpClient createHttpClient() {
        try {
            SSLContext sslContext = SSLContextBuilder
                    .create()
                    .loadTrustMaterial((KeyStore) null, null)
                    .build();
            SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(sslContext);
            return HttpClients.custom().setSSLSocketFactory(sslSocketFactory).build();
        } catch (NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
            LOG.error("Failed to create HTTP client: " + e.getMessage(), e);
            return HttpClients.createDefault();
        }
    }

    public int getStatusCode() {
        return m_statusCode;
    }

    public String getStatusMessage() {
        return m_statusMessage;
    }

    public boolean send(String heartbeatMessage) {

        // If heartbeat message is empty, return error
        if (heartbeatMessage.isEmpty()) {
            return false;
        }

        // If OAuth token is empty, return error
        if (m_oauthToken.isEmpty()) {

            m_statusCode = -1;
            m_statusMessage = "No OAuth token available";

            return false;
        }

        // Send heartbeat message now
        return sendMessage(heartbeatMessage);
    }

    private boolean sendMessage(String heartbeatMessage) {

        // Create JSON post request for collector API
        HttpPost request = new HttpPost(m_baseURL + "/collectors/api/collectors");
        request.addHeader("content-type", "application/json; charset=UTF-8");
        request.addHeader("accept", "application/json");
        request.addHeader("Authorization", "Bearer " + m_oauthToken);
        request.setEntity(toStringEntity(heartbeatMessage));

        // Send request to collector API
        clearStatus();
        String responseMessage = "";
        try (CloseableHttpResponse response = m_httpClient.execute(request)) {
            m_statusCode = response.getStatusLine().getStatusCode();
            responseMessage = EntityUtils.toString(response.getEntity());
        } catch (IOException e) {
            setExceptionStatus(e.toString());
            return false;
        }

        // Response status codes 200 and 201 are both OK
        int[] validCodes = {200, 201};
        if (!IntStream.of(validCodes).anyMatch(x -> x == m_statusCode)) {
            // Status code is not OK
            m_statusMessage = responseMessage;
            return false;
        }

        // Status code is OK
        return true;
    }

    private void clearStatus() {
        m_statusCode = 0;
        m_statusMessage = "";
    }

    private void setExceptionStatus(String input) {
        m_statusCode = -1;
        m_statusMessage = input;
    }

    private StringEntity toStringEntity(String input) {
        try {
            return new StringEntity(input, "UTF-8");
        } catch (Exception e1) {
            e1.printStackTrace();
            return null;
        }
    }
}
