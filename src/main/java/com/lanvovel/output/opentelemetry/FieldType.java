/*
 * Kinds a JSON field can be converted to, each paired with a SignalFx metric type; the non-metric
 * kinds carry null, which converters test to choose attribute handling over addMetric.
 */
package com.lanvovel.output.opentelemetry;

import com.signalfx.metrics.protobuf.SignalFxProtocolBuffers.MetricType;

public enum FieldType {

    NONE(null),
    DIMENSION(null),
    ATTRIBUTE(null),
    ATTRIBUTE_NUMBER(null),
    GAUGE(MetricType.GAUGE),
    COUNTER(MetricType.COUNTER),
    CUM_COUNTER(MetricType.CUMULATIVE_COUNTER),
    /**
     * Up-down counters and histograms reuse cumulative counter and gauge.
     */
    UP_DOWN_COUNTER(MetricType.CUMULATIVE_COUNTER),
    HISTOGRAM(MetricType.GAUGE);

    private final MetricType sfMetricType;

    FieldType(final MetricType sfMetricType) {
        this.sfMetricType = sfMetricType;
    }

    public MetricType getSfMetricType() {
        return sfMetricType;
    }
}
