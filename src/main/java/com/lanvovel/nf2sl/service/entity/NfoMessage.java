/*
 * Immutable pair of a long sequence id and a message text; toString joins them as "id: message",
 * so id 7 with "hello" gives "7: hello".
 */
package com.lanvovel.nf2sl.service.entity;

/**
 * A message with its sequence id.
 */
public final class NfoMessage {

    private final long id;
    private final String message;

    public NfoMessage(long id, String message) {
        this.id = id;
        this.message = message;
    }

    public long getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return id + ": " + message;
    }
}
