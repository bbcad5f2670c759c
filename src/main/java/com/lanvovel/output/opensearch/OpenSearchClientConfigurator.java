/*
 * Holds OpenSearch output settings and rebuilds the consumer only after they change. Each setter
 * compares the new value with the stored one and sets the inherited hasChanges flag only on a
 * difference. startConsumer either keeps the current consumer or stops it. It then builds an
 * OpenSearchOutput from the settings, pushes the index template and wires a
 * SyslogToOpenSearchConsumer to the message queue. On any failure it closes what it built and
 * rethrows.
 */
package com.lanvovel.output.opensearch;

import com.lanvovel.output.AbstractClientConfigurator;
import com.lanvovel.output.ByteArrayQueue;
import com.lanvovel.output.ILogService;
import com.lanvovel.output.ISyslogConsumer;

import java.util.Arrays;

import org.apache.commons.lang3.Strings;

public class OpenSearchClientConfigurator extends AbstractClientConfigurator {

  private int maxReportSize;
  private String index;
  private String url;
  private String userName;
  private char[] password;
  private String tlsTrustCertChainFile;
  private String tlsCertChainFile;
  private String tlsKeyFile;
  private char[] tlsKeyPwd;
  private String templateMappingsName;
  private String templateMappingsFile;

  public OpenSearchClientConfigurator(ILogService logService) {
    super(logService);
  }

  @Override
  public ISyslogConsumer startConsumer() {
    // When noChanges() reports nothing new, the existing consumer field is returned unchanged and
    // no client is rebuilt.
    if(noChanges()) {
      if(log.isDebugEnabled()) log.debug(name + " output no changes");
    } else {
      // The old consumer is stopped before the replacement is built, so it is not left running
      // alongside the new one.
      stopConsumer();
      // Declared outside the try so the catch block can close a client that was built before a
      // later step failed.
      OpenSearchOutput output = null;
      try {
        ByteArrayQueue msgQueue = configureMessagesQueue();
        output = OpenSearchOutput.builder()
            .setUrls(url)
            .setUserName(userName)
            .setPassword(password)
            .setTlsTrustCertChainFile(tlsTrustCertChainFile)
            .setTlsCertChainFile(tlsCertChainFile)
            .setTlsKeyFile(tlsKeyFile)
            .setTlsKeyPwd(tlsKeyPwd)
            .setTemplateMappingsFile(templateMappingsFile)
            .setTemplateMappingsName(templateMappingsName)
            .build();
        // A template failure is logged but not rethrown, so the consumer still starts and indexing
        // goes on without the template.
        try {
          output.putTemplateMappings();
        } catch (Exception e) {
          logService.error(String.format("%s index template save failed: %s", name, e));
        }
        consumer = SyslogToOpenSearchConsumer.builder()
            .setOutput(output)
            .setMsgQueue(msgQueue)
            .setThreadCnt(outThreads)
            .setReportIntervalMillis(outIntMillis)
            .setMaxReportSize(maxReportSize)
            .setIndex(index)
            .build();
        testAndStartConsumer();
      } catch (Throwable t) {
        // output is still null when the builder itself threw, for example for missing credentials,
        // so there is no client to close.
        if(output != null) {
          try {
            output.close();
          } catch (Exception e) {
            log.warn(name + " OpenSearch client close failed", e);
          }
        }
        // After the client, the configurator's own close() runs, then the original Throwable is
        // rethrown unchanged to the caller.
        close();
        throw t;
      }
    }
    return consumer;
  }

  /**
   * Every setter below follows this pattern: it stores the value and marks hasChanges only when it
   * differs, so re-applying identical settings leaves the flag untouched.
   */
  public void setMaxReportSize(int maxReportSize) {
    if(maxReportSize != this.maxReportSize) {
      this.maxReportSize = maxReportSize;
      hasChanges = true;
    }
  }

  public void setIndex(String index) {
    // Strings.CS.equals is case-sensitive, treats two nulls as equal and treats null versus
    // non-null as different.
    if(!Strings.CS.equals(index, this.index)) {
      this.index = index;
      hasChanges = true;
    }
  }

  public void setUrl(String url) {
    if(!Strings.CS.equals(url, this.url)) {
      this.url = url;
      hasChanges = true;
    }
  }

  public void setUserName(String userName) {
    if(!Strings.CS.equals(userName, this.userName)) {
      this.userName = userName;
      hasChanges = true;
    }
  }

  /**
   * Arrays.equals compares contents, so a new array holding the same characters is not a change.
   * The caller's array is stored by reference, not copied.
   */
  public void setPassword(char[] password) {
    if(!Arrays.equals(password, this.password)) {
      this.password = password;
      hasChanges = true;
    }
  }

  public void setTlsTrustCertChainFile(String tlsTrustCertChainFile) {
    if(!Strings.CS.equals(tlsTrustCertChainFile, this.tlsTrustCertChainFile)) {
      this.tlsTrustCertChainFile = tlsTrustCertChainFile;
      hasChanges = true;
    }
  }

  public void setTlsCertChainFile(String tlsCertChainFile) {
    if(!Strings.CS.equals(tlsCertChainFile, this.tlsCertChainFile)) {
      this.tlsCertChainFile = tlsCertChainFile;
      hasChanges = true;
    }
  }

  public void setTlsKeyFile(String tlsKeyFile) {
    if(!Strings.CS.equals(tlsKeyFile, this.tlsKeyFile)) {
      this.tlsKeyFile = tlsKeyFile;
      hasChanges = true;
    }
  }

  public void setTlsKeyPwd(char[] tlsKeyPwd) {
    if(!Arrays.equals(tlsKeyPwd, this.tlsKeyPwd)) {
      this.tlsKeyPwd = tlsKeyPwd;
      hasChanges = true;
    }
  }

  public void setTemplateMappingsName(String templateMappingsName) {
    if(!Strings.CS.equals(templateMappingsName, this.templateMappingsName)) {
      this.templateMappingsName = templateMappingsName;
      hasChanges = true;
    }
  }

  public void setTemplateMappingsFile(String templateMappingsFile) {
    if(!Strings.CS.equals(templateMappingsFile, this.templateMappingsFile)) {
      this.templateMappingsFile = templateMappingsFile;
      hasChanges = true;
    }
  }

}
