/*
 * Immutable pair of target index name and JSON document, one per message in a bulk send.
 */
package com.lanvovel.output.opensearch;

/** OpenSearch indexing message */
final class Message {

  private final String index;
  private final String json;

  public Message(String index, String json) {
    this.index = index;
    this.json = json;
  }

  public String getIndex() {
    return index;
  }

  public String getJson() {
    return json;
  }

}
