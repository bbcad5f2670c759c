/*
 * Contract for filling an OutputMessage from JSON fields: newOutputMessage first, then one onField
 * or onBooleanField call per field.
 */
package com.lanvovel.output.opentelemetry;

/**
 * Message to OpenTelemetry signal converter.
 */
public interface IMessageConverter {

    OutputMessage newOutputMessage();

    void onField(OutputMessage m, String key, String val);

    void onBooleanField(OutputMessage m, String key, boolean val);

    /**
     * Lets booleans use the string-based metric path, e.g. true becomes "1".
     */
    default String booleanToNumber(final boolean val) {
        return val ? "1" : "0";
    }
}
