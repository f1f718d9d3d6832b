/*
 * Loads an STS credential from three text files under a root directory. initialize resolves the
 * three paths from the settings map, requiring a non-blank root path and taking each file name
 * from its setting or its default. getStsCredential then reads the three files each time it is
 * called. Calling getStsCredential before initialize has set the paths throws
 * IllegalStateException.
 */
package com.alibaba.ververica.sts.fetcher.retriever;

import com.alibaba.ververica.sts.fetcher.config.StsFetcherConfigOptions;
import com.alibaba.ververica.sts.fetcher.entity.StsCredential;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

/** Reads the STS credential from three files under a root directory, one value per file. */
public class StsCredentialFileRetriever implements StsCredentialRetriever {

    private Path accessKeyIdFile;
    private Path accessKeySecretFile;
    private Path securityTokenFile;

    @Override
    public void initialize(Map<String, String> envs) {
        // A missing or whitespace-only root path throws IllegalArgumentException naming the
        // setting key.
        String rootPath = StsFetcherConfigOptions.getValue(envs, StsFetcherConfigOptions.STS_PROVIDER_CREDENTIAL_ROOT_PATH)
                .filter(path -> !path.trim().isEmpty())
                .orElseThrow(() -> new IllegalArgumentException(String.format(
                        "Missing sts credential root path, set [%s]",
                        StsFetcherConfigOptions.STS_PROVIDER_CREDENTIAL_ROOT_PATH.getKey())));
        Path root = Paths.get(rootPath);
        // Path.resolve places a relative file name under the root, while an absolute file name
        // replaces the root.
        accessKeyIdFile = root.resolve(fileName(envs,
                StsFetcherConfigOptions.STS_PROVIDER_FILE_CREDENTIAL_ACCESS_KEY_ID_FILENAME));
        accessKeySecretFile = root.resolve(fileName(envs,
                StsFetcherConfigOptions.STS_PROVIDER_FILE_CREDENTIAL_ACCESS_KEY_SECRET_FILENAME));
        securityTokenFile = root.resolve(fileName(envs,
                StsFetcherConfigOptions.STS_PROVIDER_FILE_CREDENTIAL_ACCESS_KEY_TOKEN_FILENAME));
    }

    @Override
    public StsCredential getStsCredential() {
        if (accessKeyIdFile == null) {
            throw new IllegalStateException("StsCredentialFileRetriever is not initialized");
        }
        // The files are read again on every call, so a credential rewritten on disk is picked up
        // by the next call.
        return new StsCredential(read(accessKeyIdFile), read(accessKeySecretFile), read(securityTokenFile));
    }

    private static String fileName(Map<String, String> envs, StsFetcherConfigOptions.StsFetcherConfigOption option) {
        // Every file name option has a default, so the value is always present.
        return StsFetcherConfigOptions.getValue(envs, option).orElse(option.getDefaultValue());
    }

    private static String read(Path file) {
        try {
            // Each file is decoded as UTF-8 and trimmed, so a trailing newline or spaces are
            // dropped from the value.
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            // A missing or unreadable file fails the whole read with UncheckedIOException naming
            // the path.
            throw new UncheckedIOException(String.format("Can't read sts credential file: [%s]", file), e);
        }
    }
}
