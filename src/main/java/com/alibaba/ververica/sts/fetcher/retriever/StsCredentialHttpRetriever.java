/*
 * Builds an STS credential from three settings that each hold a URL, sending one HTTP GET per URL
 * and using each trimmed UTF-8 response body as the access key id, the secret and the security
 * token. initialize must run before getStsCredential, because the three address fields it sets are
 * the only state the fetches read. Each fetch opens and disconnects its own connection. A status
 * other than 200, or any I/O error, aborts the whole credential with an unchecked exception.
 */
package com.alibaba.ververica.sts.fetcher.retriever;

import com.alibaba.ververica.sts.fetcher.config.StsFetcherConfigOptions;
import com.alibaba.ververica.sts.fetcher.entity.StsCredential;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/** Fetches the STS credential with three HTTP GETs, one address per value. */
public class StsCredentialHttpRetriever implements StsCredentialRetriever {

    /**
     * Used as both the connect timeout and the read timeout of every request.
     */
    private static final int TIMEOUT_MS = 10_000;

    /**
     * Stays null until initialize runs, and getStsCredential uses that null to detect a call made
     * too early.
     */
    private String accessKeyIdAddress;
    private String accessKeySecretAddress;
    private String securityTokenAddress;

    @Override
    public void initialize(Map<String, String> envs) {
        accessKeyIdAddress = address(envs,
                StsFetcherConfigOptions.STS_PROVIDER_HTTP_CREDENTIAL_ACCESS_KEY_ID_ADDRESS);
        accessKeySecretAddress = address(envs,
                StsFetcherConfigOptions.STS_PROVIDER_HTTP_CREDENTIAL_ACCESS_KEY_SECRET_ADDRESS);
        securityTokenAddress = address(envs,
                StsFetcherConfigOptions.STS_PROVIDER_HTTP_CREDENTIAL_ACCESS_KEY_TOKEN_ADDRESS);
    }

    @Override
    public StsCredential getStsCredential() {
        // Only the id address is checked, since initialize assigns all three addresses in one
        // call.
        if (accessKeyIdAddress == null) {
            throw new IllegalStateException("StsCredentialHttpRetriever is not initialized");
        }
        // The arguments are evaluated left to right, so the three GETs run one after another. If
        // any of them throws, no partial credential is returned.
        return new StsCredential(get(accessKeyIdAddress), get(accessKeySecretAddress), get(securityTokenAddress));
    }

    private static String address(Map<String, String> envs, StsFetcherConfigOptions.StsFetcherConfigOption option) {
        // Every address option has a default, so the value is always present.
        return StsFetcherConfigOptions.getValue(envs, option).orElse(option.getDefaultValue());
    }

    private static String get(String address) {
        HttpURLConnection connection = null;
        try {
            // A malformed address raises MalformedURLException, which is an IOException and so
            // surfaces below as UncheckedIOException naming the address.
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // The request is sent here, so an unreachable host or a timeout throws an IOException
            // at this call.
            int status = connection.getResponseCode();
            // Only exactly 200 is accepted, so other success codes such as 204 also fail. This
            // exception is not an IOException, so it passes the catch unchanged while the finally
            // block still disconnects.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IllegalStateException(String.format(
                        "Can't fetch sts credential from [%s]: HTTP status %d", address, status));
            }
            // Reads the whole body in 4096-byte chunks until read returns -1. An empty body yields
            // an empty string.
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
                // Trimming strips surrounding whitespace, so a body of "abc\n" becomes "abc".
                return new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
            }
        } catch (IOException e) {
            // Wraps the checked exception because the interface methods declare none, and adds the
            // failing address to the message.
            throw new UncheckedIOException(String.format("Can't fetch sts credential from [%s]", address), e);
        } finally {
            // Runs on success and on every failure. The connection is still null only when
            // creating the URL or opening the connection failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
