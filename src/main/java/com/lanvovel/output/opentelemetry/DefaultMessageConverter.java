/*
 * Converts JSON fields using a fixed field-to-type map plus one default type. A listed field is
 * handled by its own kind; an unlisted field is offered to addMetric with the default type and
 * kept as a string attribute if addMetric returns false, or dropped when no default type is set.
 * The map is stored as given, not copied.
 */
package com.lanvovel.output.opentelemetry;

import java.util.Map;

/**
 * Default message to OpenTelemetry signal converter implementation.
 */
public class DefaultMessageConverter implements IMessageConverter {

    private final Map<String, FieldType> fieldTypes;
    private final FieldType defaultType;

    public DefaultMessageConverter(final Map<String, FieldType> fieldTypes, final FieldType defaultType) {
        this.fieldTypes = fieldTypes;
        this.defaultType = defaultType;
    }

    @Override
    public OutputMessage newOutputMessage() {
        return new OutputMessage();
    }

    @Override
    public void onField(final OutputMessage m, final String key, final String val) {
        final FieldType type = fieldTypes.get(key);
        if (type != null) {
            if (type.getSfMetricType() == null) {
                switch (type) {
                    case DIMENSION:
                    case ATTRIBUTE:
                        m.getAttributes().add(new OTelAttribute(key, val, false));
                        break;
                    case ATTRIBUTE_NUMBER:
                        m.getAttributes().add(new OTelAttribute(key, val, true));
                        break;
                    default:
                        break; //invalid field definition - skip
                }
            } else {
                m.addMetric(key, val, type);
            }
        } else if (defaultType != null) {
            if (!m.addMetric(key, val, defaultType)) {
                m.getAttributes().add(new OTelAttribute(key, val, false));
            }
        }
    }

    @Override
    public void onBooleanField(final OutputMessage m, final String key, final boolean val) {
        final FieldType type = fieldTypes.get(key);
        // Every boolean not mapped to NONE becomes a GAUGE of "1" or "0", including unlisted keys
        // and keys mapped to attribute kinds.
        if (type != FieldType.NONE) {
            m.addMetric(key, booleanToNumber(val), FieldType.GAUGE);
        }
    }

    @Override
    public String toString() {
        return "{"
                + "fieldTypes=" + fieldTypes
                + ", defaultType=" + defaultType
                + "}";
    }
}
