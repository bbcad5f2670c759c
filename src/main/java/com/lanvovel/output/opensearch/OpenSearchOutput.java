/*
 * Wraps an OpenSearch REST high-level client for two jobs: installing an index template from a
 * file and bulk-indexing JSON messages. The nested Builder parses the URL list into nodes. It also
 * checks that either basic credentials or a client certificate with a key password are set. The
 * constructor then wires the credentials and an optional TLS context into the HTTP client.
 * putTemplateMappings tries a composable template first and falls back to a legacy one, while send
 * turns each Message into an index request inside a single bulk call.
 */
package com.lanvovel.output.opensearch;

import com.lanvovel.nf2sl.service.util.CertificateUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.opensearch.action.bulk.BulkRequest;
import org.opensearch.action.bulk.BulkResponse;
import org.opensearch.action.index.IndexRequest;
import org.opensearch.action.support.master.AcknowledgedResponse;
import org.opensearch.client.Node;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestClientBuilder;
import org.opensearch.client.RestHighLevelClient;
import org.opensearch.client.indices.PutComposableIndexTemplateRequest;
import org.opensearch.client.indices.PutIndexTemplateRequest;
import org.opensearch.cluster.metadata.ComposableIndexTemplate;
import org.opensearch.common.xcontent.XContentType;
import org.opensearch.common.xcontent.json.JsonXContent;
import org.opensearch.core.xcontent.DeprecationHandler;
import org.opensearch.core.xcontent.NamedXContentRegistry;
import org.opensearch.core.xcontent.XContentParseException;
import org.opensearch.core.xcontent.XContentParser;

/** OpenSearch output */
public class OpenSearchOutput implements AutoCloseable {
  private static final Log log = LogFactory.getLog(OpenSearchOutput.class);

  /**
   * URL string as given, kept only for log messages.
   */
  private final String url;
  private final RestHighLevelClient client;

  private final String templateMappingsFile;
  private final String templateMappingsName;

  /**
   * Creates the instance
   * @param bld builder
   */
  protected OpenSearchOutput(Builder bld) {
    this.url = bld.urls;
    // Basic auth is attached only when both a user name and a non-empty password exist; otherwise
    // no credentials provider is set.
    CredentialsProvider credentialsProvider;
    if(StringUtils.isNotEmpty(bld.userName) && ArrayUtils.isNotEmpty(bld.password)) {
      credentialsProvider = new BasicCredentialsProvider();
      credentialsProvider.setCredentials(AuthScope.ANY,
          new UsernamePasswordCredentials(bld.userName, new String(bld.password)));
    } else {
      credentialsProvider = null;
    }
    final RestClientBuilder builder = RestClient.builder(bld.nodes);
    // The callback runs when the HTTP client is built, so buildSslContext reads the certificate
    // files at that point. A null context leaves the client's default TLS setup.
    builder.setHttpClientConfigCallback(httpClientBuilder -> {
      SSLContext ctx = bld.buildSslContext();
      if(ctx != null) {
        httpClientBuilder.setSSLContext(ctx);
      }
      if(credentialsProvider != null) {
        httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
      }
      return httpClientBuilder;
    });
    this.client = new RestHighLevelClient(builder);
    this.templateMappingsFile = bld.templateMappingsFile;
    this.templateMappingsName = bld.templateMappingsName;
  }

  /**
   * Puts index template mappings
   * @throws IOException
   */
  public void putTemplateMappings() throws IOException {
    // Both a file and a name are needed; if either is missing, the method returns without
    // contacting the server.
    if(StringUtils.isEmpty(templateMappingsFile) || StringUtils.isEmpty(templateMappingsName)) {
      return;
    }
    // A read failure surfaces as IllegalArgumentException outside the try, so it is not logged
    // here.
    String tmpl = getTemplateMappings();
    try {
      AcknowledgedResponse response = putIndexTemplate(tmpl);
      log.info(url + ": " + templateMappingsFile + ": template mappings put acknowledged " + response.isAcknowledged());
    } catch (Exception e) {
      log.warn(url + ": " + templateMappingsFile + ": template mappings put failed", e);
      // Rethrown after logging so the caller decides; the configurator logs it again and carries
      // on.
      throw e;
    }
  }

  private AcknowledgedResponse putIndexTemplate(String tmpl) throws IOException {
    XContentParser parser = JsonXContent.jsonXContent
        .createParser(NamedXContentRegistry.EMPTY, DeprecationHandler.THROW_UNSUPPORTED_OPERATION, tmpl);
    // The file text is first parsed as a composable template body, using an empty named registry.
    PutComposableIndexTemplateRequest request = new PutComposableIndexTemplateRequest();
    try {
      request.indexTemplate(ComposableIndexTemplate.parse(parser));
      request.name(templateMappingsName);
      return client.indices().putIndexTemplate(request, RequestOptions.DEFAULT);
    } catch (XContentParseException e) {
      // A body that contains index_patterns is taken as a composable template, so its parse error
      // is genuine and is rethrown. Without that key the text is retried as a legacy template. For
      // example, a file holding only settings and mappings fails here and is sent through
      // putTemplate instead.
      if(tmpl.contains("\"index_patterns\"")) {
        throw e;
      } else {
        log.warn(templateMappingsFile + ": invalid composable template: " + e);
        return putTemplate(tmpl);
      }
    }
  }

  private AcknowledgedResponse putTemplate(String tmpl) throws IOException {
    // The legacy request takes the raw JSON as its source, so the server, not a local parser,
    // validates it.
    PutIndexTemplateRequest request = new PutIndexTemplateRequest(templateMappingsName);
    request.source(tmpl, XContentType.JSON);
    return client.indices().putTemplate(request, RequestOptions.DEFAULT);
  }

  private String getTemplateMappings() {
    try {
      // The file is read whole as UTF-8 on each call, so edits to it take effect on the next put.
      return FileUtils.readFileToString(new File(templateMappingsFile), StandardCharsets.UTF_8);
    } catch (IOException e) {
      throw new IllegalArgumentException("Template mappings read failed: " + e);
    }
  }

  /**
   * Send the message to OpenSearch
   * @param messages incoming messages
   * @return true if data were sent successfully, false if there was nothing to send or send failed
   */
  public boolean send(List<Message> messages) {
    // A null or empty list returns false, which the caller handles the same way as a failed send.
    if(CollectionUtils.isEmpty(messages)) {
      return false;
    }
    try {
      // All messages go into one bulk request, and each Message may name a different index.
      BulkRequest request = new BulkRequest();
      for (Message m : messages) {
        IndexRequest post = new IndexRequest(m.getIndex());
        post.source(m.getJson(), XContentType.JSON);
        request.add(post);
      }
      BulkResponse response = client.bulk(request, RequestOptions.DEFAULT);
      // The call counts as a success only when no item failed. One failed item makes the whole
      // list report false, even though other items may have been indexed.
      if(!response.hasFailures()) {
        return true;
      } else {
        if(log.isDebugEnabled()) {
          log.debug(url + ": Json send failed: " + response.status().getStatus() + ": "
              + response.buildFailureMessage());
        }
        return false;
      }
    } catch (Exception e) {
      log.warn(url + " send failed: " + e);
      return false;
    }
  }

  @Override
  public void close() throws IOException {
    client.close();
  }

  /**
   * @return instance builder
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Output builder
   */
  public static class Builder {
    /**
     * The raw string is kept for logging, while nodes holds the parsed hosts.
     */
    private String urls;
    private Node[] nodes;
    private String userName;
    private char[] password;
    private String tlsTrustCertChainFile;
    private String tlsCertChainFile;
    private String tlsKeyFile;
    private char[] tlsKeyPwd;
    private String templateMappingsName;
    private String templateMappingsFile;

    public Builder setUrls(String urls) {
      this.urls = urls;
      String[] tokens = StringUtils.split(urls, ",; ");
      nodes = new Node[tokens.length];
      int i=0;
      for(String t : tokens) {
        nodes[i++] = new Node(HttpHost.create(t));
      }
      return this;
    }

    public Builder setUserName(String userName) {
      this.userName = userName;
      return this;
    }

    public Builder setPassword(char[] password) {
      this.password = password;
      return this;
    }

    public Builder setTlsTrustCertChainFile(String tlsTrustCertChainFile) {
      this.tlsTrustCertChainFile = tlsTrustCertChainFile;
      return this;
    }

    public Builder setTlsCertChainFile(String tlsCertChainFile) {
      this.tlsCertChainFile = tlsCertChainFile;
      return this;
    }

    public Builder setTlsKeyFile(String tlsKeyFile) {
      this.tlsKeyFile = tlsKeyFile;
      return this;
    }

    public Builder setTlsKeyPwd(char[] tlsKeyPwd) {
      this.tlsKeyPwd = tlsKeyPwd;
      return this;
    }

    public Builder setTemplateMappingsName(String templateMappingsName) {
      this.templateMappingsName = templateMappingsName;
      return this;
    }

    public Builder setTemplateMappingsFile(String templateMappingsFile) {
      this.templateMappingsFile = templateMappingsFile;
      return this;
    }

    /**
     * Returns null when there is neither a client key pair nor a trust chain file. Otherwise it
     * builds a context from the key managers, which may be null, and a trust manager for the given
     * trust file.
     */
    private SSLContext buildSslContext() {
      KeyManager[] keyManagers =
          CertificateUtils.buildKeyManagers(tlsCertChainFile, tlsKeyFile, tlsKeyPwd);
      if(keyManagers == null && StringUtils.isEmpty(tlsTrustCertChainFile)) {
        return null;
      } else {
        return CertificateUtils.buildSslContext(keyManagers,
            new X509TrustManager[]{ CertificateUtils.buildTrustManager(tlsTrustCertChainFile) });
      }
    }

    public OpenSearchOutput build() {
      // At least one auth mode is required. Client-certificate mode also needs a key password.
      // When both modes are configured, the constructor applies both.
      boolean isBasicAuth = StringUtils.isNotEmpty(userName) && ArrayUtils.isNotEmpty(password);
      boolean isClientCertAuth = StringUtils.isNotEmpty(tlsCertChainFile) && StringUtils.isNotEmpty(tlsKeyFile);
      if(!isBasicAuth && !isClientCertAuth) {
        throw new IllegalArgumentException("Username/password or client certificate must be provided");
      } else if(isClientCertAuth && ArrayUtils.isEmpty(tlsKeyPwd)) {
        throw new IllegalArgumentException("TLS key password is a required field");
      }
      return new OpenSearchOutput(this);
    }

  }

}
