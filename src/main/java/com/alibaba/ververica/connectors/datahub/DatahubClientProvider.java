/*
 * Hands out one cached DataHub client. The client is built from the fixed access id and key, or
 * from STS credentials fetched through StsFetcher with the configuration's entries when either key
 * is blank. With fixed keys the client is built once and reused. With STS it is rebuilt whenever
 * it is missing or older than the credential lifetime read from the same configuration, which
 * defaults to 3600 seconds. setHttpConfig drops the cached client so the next getClient applies
 * the new HTTP settings. Both methods are synchronized because they share the cached client and
 * its fetch time.
 */
package com.alibaba.ververica.connectors.datahub;

import com.alibaba.ververica.sts.fetcher.StsFetcher;
import com.alibaba.ververica.sts.fetcher.config.StsFetcherConfigOptions;
import com.alibaba.ververica.sts.fetcher.entity.StsCredential;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import shaded.datahub.com.aliyun.datahub.client.DatahubClient;
import shaded.datahub.com.aliyun.datahub.client.DatahubClientBuilder;
import shaded.datahub.com.aliyun.datahub.client.auth.AliyunAccount;
import shaded.datahub.com.aliyun.datahub.client.common.DatahubConfig;
import shaded.datahub.com.aliyun.datahub.client.http.HttpConfig;

/**
 * Builds and keeps a DataHub client, from the given keys or, when they are blank, from STS credentials.
 */
public class DatahubClientProvider implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger LOG = LoggerFactory.getLogger(DatahubClientProvider.class);

	private final String accessId;
	private final String accessKey;
	private final DatahubConfig config;
	private final Configuration configuration;
	private HttpConfig httpConfig;

	/**
	 * Transient, so after deserialization the client is null and the fetch time is 0, and the
	 * first getClient builds a client again.
	 */
	private transient DatahubClient client;
	private transient long credentialFetchedAt;

	public DatahubClientProvider(String accessId, String accessKey, DatahubConfig config, Configuration configuration) {
		this.accessId = accessId;
		this.accessKey = accessKey;
		this.config = config;
		this.configuration = configuration;
	}

	/** The HTTP settings for the client; a client already built is built again with them. */
	public synchronized DatahubClientProvider setHttpConfig(HttpConfig httpConfig) {
		this.httpConfig = httpConfig;
		this.client = null;
		return this;
	}

	public synchronized DatahubClient getClient() {
		if (!useSts()) {
			if (client == null) {
				client = build(config);
			}
		} else if (client == null || System.currentTimeMillis() - credentialFetchedAt >= expireMillis()) {
			// Example: with the default 3600 seconds, a client whose credential was fetched
			// 3,600,000 ms ago or more is rebuilt with a freshly fetched credential.
			StsCredential credential = StsFetcher.getStsCredentialViaEnv(stsOptions());
			// The time is taken after the fetch, so the lifetime counts from when the credential
			// arrived.
			credentialFetchedAt = System.currentTimeMillis();
			client = build(new DatahubConfig(config.getEndpoint(), new AliyunAccount(
					credential.getAccessKeyId(), credential.getAccessKeySecret(), credential.getSecurityToken())));
			LOG.info("Built a DataHub client for {} with STS credentials", config.getEndpoint());
		}
		return client;
	}

	private boolean useSts() {
		// A null or whitespace-only id or key switches to STS. In that case only the endpoint of
		// the given DatahubConfig is used, not its account.
		return StringUtils.isNullOrWhitespaceOnly(accessId) || StringUtils.isNullOrWhitespaceOnly(accessKey);
	}

	private Map<String, String> stsOptions() {
		return configuration == null ? Collections.<String, String>emptyMap() : configuration.toMap();
	}

	private long expireMillis() {
		String seconds = StsFetcherConfigOptions.getValue(
				stsOptions(), StsFetcherConfigOptions.STS_PROVIDER_CREDENTIAL_EXPIRE_SECONDS).orElse("3600");
		// Example: "1800" gives 1,800,000 ms. The text is trimmed, and text that is not a whole
		// number makes Long.parseLong throw NumberFormatException.
		return Long.parseLong(seconds.trim()) * 1000L;
	}

	private DatahubClient build(DatahubConfig datahubConfig) {
		DatahubClientBuilder builder = DatahubClientBuilder.newBuilder().setDatahubConfig(datahubConfig);
		// The HTTP settings are applied only when set; otherwise the builder keeps its own
		// settings.
		if (httpConfig != null) {
			builder.setHttpConfig(httpConfig);
		}
		return builder.build();
	}
}
