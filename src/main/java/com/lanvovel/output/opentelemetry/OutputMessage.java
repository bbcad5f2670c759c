/*
 * Collects one message's attributes and numeric metric values for OTelOutput.sendMetrics, sorting
 * each value into a long or a double list by how it parses. The getters return the internal lists
 * themselves, so callers add attributes directly.
 */
package com.lanvovel.output.opentelemetry;

import java.util.ArrayList;
import java.util.List;

public final class OutputMessage {

    private final List<OTelAttribute> attributes = new ArrayList<>();
    private final List<Int64Metric> metrics = new ArrayList<>();
    private final List<DoubleMetric> dMetrics = new ArrayList<>();

    public List<OTelAttribute> getAttributes() {
        return attributes;
    }

    public List<Int64Metric> getMetrics() {
        return metrics;
    }

    public List<DoubleMetric> getDoubleMetrics() {
        return dMetrics;
    }

    /**
     * A value with no dot is tried as a long first. "42" becomes a long, "4.2", "1e3" or a value
     * too large for a long becomes a double, and "abc" returns false with nothing added.
     */
    public boolean addMetric(String key, String val, FieldType type) {
        if (val.indexOf('.') < 0) {
            try {
                metrics.add(new Int64Metric(key, Long.parseLong(val), type));
                return true;
            } catch (NumberFormatException e) {
                // ignore
            }
        }
        try {
            dMetrics.add(new DoubleMetric(key, Double.parseDouble(val), type));
            return true;
        } catch (NumberFormatException e) {
            // ignore
        }
        return false;
    }

    @Override
    public String toString() {
        return "attributes=" + attributes + " metrics=" + metrics + " double=" + dMetrics;
    }
}
