/*
 * Drains raw syslog JSON messages from a byte queue, groups them into size-limited batches and
 * sends each batch to OpenSearch through OpenSearchOutput. For each message it picks the target
 * index. That is either the fixed index string or, when a substitutor exists, a name filled from
 * the message's own fields. The "time" key is renamed to "@timestamp" before sending. Sent and
 * dropped counts are reported back to the queue's counters.
 */
package com.lanvovel.output.opensearch;

import com.lanvovel.output.AbstractSyslogConsumer;
import com.lanvovel.output.ByteArrayQueue;
import com.lanvovel.output.StringSubstitutor;
import com.lanvovel.output.SyslogUtils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * OpenSearch output processor.
 * Receives messages from syslog server via queue.
 */
public class SyslogToOpenSearchConsumer extends AbstractSyslogConsumer {
  private static final Log log = LogFactory.getLog(SyslogToOpenSearchConsumer.class);

  private static final String TIME_FLD = "\"time\":";
  private static final String TIMESTAMP_FLD = "\"@timestamp\":";
  private static final int TIME_FLD_LENGTH_DELTA = TIMESTAMP_FLD.length() - TIME_FLD.length();

  private final OpenSearchOutput output;
  private final int maxReportSize;
  private final String index;
  /**
   * When null, every message goes to the fixed index.
   */
  private final StringSubstitutor indexSubstitutor;

  private SyslogToOpenSearchConsumer(Builder bld) {
    super(bld.msgQueue, bld.threadCnt, bld.reportIntervalMillis, true);
    this.output = bld.output;
    this.maxReportSize = bld.maxReportSize;
    this.index = bld.index;
    this.indexSubstitutor = StringSubstitutor.build(bld.index);
  }

  @Override
  public synchronized void start() {
    super.start();
    log.info(name + " scheduled threads=" + threadCnt + " report_interval=" + reportIntervalMillis
        + " max_msg_size=" + maxReportSize + " index=" + index);
  }

  @Override
  protected void report() {
    int size = 0;
    List<String> jsonMessages = new ArrayList<>();
    byte[] raw;
    // Stops once the queue is empty or active turns false; messages already batched are still sent
    // below.
    while (active && (raw = msgQueue.poll()) != null) {
      try {
        // Sizes count the message's bytes, not its chars.
        String json = new String(raw, StandardCharsets.UTF_8);
        // The batch is flushed before adding a message that would exceed the limit. For example,
        // with max 100 and a batch of 60, a 40-byte message gives 60+40+6=106, so the batch is
        // flushed first. A single oversized message is still sent alone, because the batch must be
        // non-empty to flush.
        if(size + raw.length + TIME_FLD_LENGTH_DELTA > maxReportSize && jsonMessages.size() > 0) {
          send(jsonMessages);
          jsonMessages.clear();
          size = 0;
        }
        jsonMessages.add(json);
        size += raw.length + TIME_FLD_LENGTH_DELTA;
      } catch (Throwable t) {
        msgQueue.incrementDrops();
        log.warn(name + " message process failed", t);
      }
    }
    // Sends the remainder; a drain that found nothing sends nothing.
    if(jsonMessages.size() > 0) {
      send(jsonMessages);
    }
  }

  private void send(List<String> jsonMessages) {
    try {
      List<Message> messages = new ArrayList<>(jsonMessages.size());
      for(String m : jsonMessages) {
        try {
          // A message that fails index lookup or rewrite is skipped with a warning, so the bulk
          // list may be shorter than the batch.
          String idx = (indexSubstitutor != null) ? indexSubstitutor.substitute(parseJson(m)) : index;
          messages.add(new Message(idx, updateJson(m)));
        } catch (Exception e) {
          log.warn(name + " invalid json format: " + e + "\n" + m);
        }
      }
      // On success, sent messages count as out and skipped ones as drops. For example, a batch of
      // 10 with 2 invalid gives out 8 and drops 2. On failure, including when every message was
      // skipped and the list is empty, the whole batch counts as drops.
      if(output.send(messages)) {
        msgQueue.addOut(messages.size());
        if(messages.size() < jsonMessages.size()) {
          msgQueue.addDrops(jsonMessages.size() - messages.size());
        }
      } else {
        msgQueue.addDrops(jsonMessages.size());
      }
    } catch (Throwable t) {
      // Any unexpected error drops the whole batch.
      log.warn(name + " send failed: " + t);
      msgQueue.addDrops(jsonMessages.size());
    }
  }

  private static String updateJson(String json) {
    // Replaces every occurrence of the key text anywhere in the string, not only at the top level.
    return json.replace(TIME_FLD, TIMESTAMP_FLD);
  }

  private Map<String, String> parseJson(String json) {
    try {
      // Only the substitutor's variables are extracted from the message. A parse failure yields an
      // empty map, so the substitutor then receives no values instead of the send failing.
      return SyslogUtils.parseJson(indexSubstitutor.getVariables(), json);
    } catch (IOException e) {
      log.warn(name + " parse failed: " + json);
      return Collections.emptyMap();
    }
  }

  /**
   * @return reporter builder instance
   */
  public static Builder builder() {
    return new Builder();
  }

  /**
   * Builder of the {@link SyslogToOpenSearchConsumer}
   */
  public static class Builder {
    private ByteArrayQueue msgQueue;
    private OpenSearchOutput output;
    private int threadCnt = 1;
    private long reportIntervalMillis = REPORT_INTERVAL_MILLIS;
    private int maxReportSize = MAX_REPORT_SIZE;
    private String index;

    public Builder setMsgQueue(ByteArrayQueue msgQueue) {
      this.msgQueue = msgQueue;
      return this;
    }

    public Builder setOutput(OpenSearchOutput output) {
      this.output = output;
      return this;
    }

    public Builder setThreadCnt(int threadCnt) {
      this.threadCnt = threadCnt;
      return this;
    }

    public Builder setReportIntervalMillis(long reportIntervalMillis) {
      this.reportIntervalMillis = reportIntervalMillis;
      return this;
    }

    public Builder setMaxReportSize(int maxReportSize) {
      this.maxReportSize = maxReportSize;
      return this;
    }

    public Builder setIndex(String index) {
      this.index = index;
      return this;
    }

    public SyslogToOpenSearchConsumer build() {
      // An output is mandatory; a missing queue is replaced by a new empty one.
      if(output == null) {
        throw new IllegalArgumentException("OpenSearch output not configured");
      }
      if(msgQueue == null) {
        msgQueue = new ByteArrayQueue();
      }
      // Thread counts above 1024 are rejected, while zero or negative counts fall back to 1. The
      // interval and report size likewise fall back to the class defaults when they are not
      // positive.
      if(threadCnt > 1024) {
        throw new IllegalArgumentException("Invalid output threads count: " + threadCnt);
      }
      if(threadCnt <= 0) {
        threadCnt = 1;
      }
      if(reportIntervalMillis <= 0) {
        reportIntervalMillis = REPORT_INTERVAL_MILLIS;
      }
      if(maxReportSize <= 0) {
        maxReportSize = MAX_REPORT_SIZE;
      }
      return new SyslogToOpenSearchConsumer(this);
    }

  }

}
