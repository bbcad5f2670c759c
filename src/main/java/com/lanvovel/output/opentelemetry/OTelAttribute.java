/*
 * Immutable key/value attribute whose value is always held as text, with a flag marking it
 * numeric.
 */
package com.lanvovel.output.opentelemetry;

public final class OTelAttribute {

    private final String key;
    private final String value;
    private final boolean number;

    public OTelAttribute(final String key, final String value, final boolean number) {
        this.key = key;
        this.value = value;
        this.number = number;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public boolean isNumber() {
        return number;
    }

    @Override
    public String toString() {
        // Prefixes d/ for numeric and s/ for string, e.g. d/src_port=443.
        return (number ? "d/" : "s/") + key + "=" + value;
    }
}
