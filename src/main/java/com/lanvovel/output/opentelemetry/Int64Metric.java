/*
 * Immutable holder of a metric's name, integer value and FieldType.
 */
package com.lanvovel.output.opentelemetry;

public final class Int64Metric {
    private final String key;
    private final long value;
    private final FieldType type;

    public Int64Metric(final String key, final long value, final FieldType type) {
        this.key = key;
        this.value = value;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public long getValue() {
        return value;
    }

    public FieldType getType() {
        return type;
    }

    @Override
    public String toString() {
        // Renders as type/key=value, e.g. COUNTER/bytes_in=1500.
        return type + "/" + key + "=" + value;
    }
}
