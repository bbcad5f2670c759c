/*
 * Immutable holder of a metric's name, floating-point value and FieldType.
 */
package com.lanvovel.output.opentelemetry;

public final class DoubleMetric {
    private final String key;
    private final double value;
    private final FieldType type;

    public DoubleMetric(final String key, final double value, final FieldType type) {
        this.key = key;
        this.value = value;
        this.type = type;
    }

    public String getKey() {
        return key;
    }

    public double getValue() {
        return value;
    }

    public FieldType getType() {
        return type;
    }

    @Override
    public String toString() {
        // Renders as type/key=value, e.g. GAUGE/percent_of_total=12.5.
        return type + "/" + key + "=" + value;
    }
}
