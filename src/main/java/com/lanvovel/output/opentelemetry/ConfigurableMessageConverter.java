/*
 * Builds per-stanza converters from a text definition and uses them to sort JSON fields into
 * attributes or metrics of an OutputMessage. readConverters reads a [id] header followed by
 * field=type lines and fills one Builder per id, and build() snapshots each Builder into an
 * immutable converter. When converting, a listed field is handled only by its own type. An
 * unlisted field is tried as a metric of the wildcard default type, and otherwise kept as a string
 * attribute if the wildcard enabled that.
 */
package com.lanvovel.output.opentelemetry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Configurable message to OpenTelemetry signal converter implementation.
 */
public class ConfigurableMessageConverter implements IMessageConverter {

    private static final Log log = LogFactory.getLog(ConfigurableMessageConverter.class);

    /**
     * A key mapped to NONE is found here and returns without output, so it never reaches the
     * wildcard rules.
     */
    private final Map<String, FieldType> fieldTypes;
    /**
     * Set by a '*' line with a metric kind; null means unlisted fields are never tried as metrics.
     */
    private final FieldType defaultFieldType;
    /**
     * True after a '*' line with a non-metric kind other than NONE, e.g. '* = attribute'.
     */
    private final boolean undefinedAttributes;


    private ConfigurableMessageConverter(final Builder bld) {
        // Immutable copy, so later builder changes do not reach a built converter.
        this.fieldTypes = Map.copyOf(bld.fieldTypes);
        this.defaultFieldType = bld.defaultFieldType;
        this.undefinedAttributes = bld.undefinedAttributes;
    }

    @Override
    public OutputMessage newOutputMessage() {
        return new OutputMessage();
    }

    @Override
    public void onField(final OutputMessage m, final String key, final String val) {
        // A listed key returns after its own handling even when that adds nothing, so it never
        // falls back to the wildcard rules.
        final FieldType type = fieldTypes.get(key);
        if (type != null) {
            if (type.getSfMetricType() == null) {
                switch (type) {
                    // DIMENSION and ATTRIBUTE are stored alike; ATTRIBUTE_NUMBER keeps the raw
                    // text but flags it numeric.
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
            return;
        }
        if (defaultFieldType != null) {
            // Only a true result from addMetric finishes the field; on false it drops through to
            // the attribute rule below.
            if (m.addMetric(key, val, defaultFieldType)) {
                return;
            }
        }
        if (undefinedAttributes) {
            m.getAttributes().add(new OTelAttribute(key, val, false));
        }
    }

    @Override
    public void onBooleanField(final OutputMessage m, final String key, final boolean val) {
        final FieldType type = fieldTypes.get(key);
        if (type != null) {
            if (type.getSfMetricType() == null) {
                switch (type) {
                    case DIMENSION:
                    case ATTRIBUTE:
                        m.getAttributes().add(booleanToAttribute(key, val));
                        break;
                    case ATTRIBUTE_NUMBER:
                        m.getAttributes().add(new OTelAttribute(key, booleanToNumber(val), true));
                        break;
                    default:
                        break; //invalid field definition - skip
                }
            } else {
                m.addMetric(key, booleanToNumber(val), type);
            }
        } else if (defaultFieldType != null) {
            // Unlike onField, an unlisted boolean becomes a GAUGE whenever any metric default
            // exists, and the addMetric result is ignored, so it is never also added as an
            // attribute.
            m.addMetric(key, booleanToNumber(val), FieldType.GAUGE);
        } else if (undefinedAttributes) {
            m.getAttributes().add(booleanToAttribute(key, val));
        }
    }

    private static OTelAttribute booleanToAttribute(final String key, final boolean val) {
        return new OTelAttribute(key, Boolean.toString(val), false);
    }

    @Override
    public String toString() {
        return "{"
                + "fields=" + fieldTypes
                + ", defaultMetricType=" + defaultFieldType
                + ", undefinedAttributes=" + undefinedAttributes
                + "}";
    }

    /**
     * Returns stanza id to converter, or null when no definition line was found. The counter i
     * counts every physical line, comments and blanks included, so messages name the right line.
     */
    public static Map<String, IMessageConverter> readConverters(final Reader reader) throws IOException {
        final BufferedReader buf = new BufferedReader(reader);
        final Map<String, Builder> nfcIdCvtBuilders = new HashMap<>();
        final Pattern p = Pattern.compile("=");
        String line;
        String nfcId = null;
        for (int i = 1; (line = buf.readLine()) != null; i++) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // A header switches the current stanza; repeating an id later appends to the same
            // builder.
            if (line.startsWith("[")) { //stanza start
                if (!line.endsWith("]")) {
                    throw new IllegalArgumentException("Invalid stanza: " + line + ", line " + i);
                }
                nfcId = StringUtils.substringBetween(line, "[", "]");
                if (nfcId.isEmpty()) {
                    throw new IllegalArgumentException("Empty stanza [] not allowed, line " + i);
                }
            } else {
                if (nfcId == null) {
                    throw new IllegalArgumentException("Missing stanza before line " + i);
                }
                // Splitting on '=' drops trailing empty parts, so 'bytes=' yields one token and is
                // rejected, while 'a=b=c' keeps only a and b.
                final String tokens[] = p.split(line);
                if (tokens.length < 2) {
                    throw new IllegalArgumentException("Invalid definition: " + line + ", line " + i);
                }
                final String field = tokens[0].trim();
                final String type = tokens[1].trim();
                // Builders appear on a stanza's first definition line, so a header with no
                // definitions leaves no entry.
                final Builder bld = nfcIdCvtBuilders.computeIfAbsent(nfcId, k -> ConfigurableMessageConverter.builder());
                try {
                    bld.addFieldDefinition(field, type);
                } catch (Exception e) {
                    log.warn("Invalid field definition: " + line + ", line: " + i + ", cause: " + e);
                }
            }
        }
        if (nfcIdCvtBuilders.isEmpty()) {
            return null;
        }
        final Map<String, IMessageConverter> converters = new HashMap<>();
        // build() throws for a stanza whose definitions all failed or only set '* = none', which
        // aborts the whole call.
        nfcIdCvtBuilders.forEach((k, v) -> converters.put(k, v.build()));
        return converters;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private final Map<String, FieldType> fieldTypes = new HashMap<>();
        private FieldType defaultFieldType;
        private boolean undefinedAttributes;

        /**
         * Type names are matched case-insensitively, e.g. 'cum_counter' becomes CUM_COUNTER;
         * unknown names throw from valueOf.
         */
        public void addFieldDefinition(final String key, final String def) {
            if (StringUtils.isEmpty(key)) {
                throw new IllegalArgumentException("Missing field name");
            }
            if (StringUtils.isEmpty(def)) {
                throw new IllegalArgumentException("Missing field type");
            }
            final FieldType type = FieldType.valueOf(def.toUpperCase(Locale.ROOT));
            // '*' sets a fallback instead of a field: a metric kind becomes defaultFieldType, any
            // other kind sets undefinedAttributes, and a later '*' line of the same class
            // overrides an earlier one.
            if ("*".equals(key)) {
                if (type.getSfMetricType() == null) {
                    undefinedAttributes = type != FieldType.NONE;
                } else {
                    defaultFieldType = type;
                }
            } else {
                fieldTypes.put(key, type);
            }
        }

        public ConfigurableMessageConverter build() {
            // Requires at least one listed field or one wildcard rule.
            if (fieldTypes.isEmpty() && (!undefinedAttributes && defaultFieldType == null)) {
                throw new IllegalArgumentException("Attributes and metrics are undefined");
            }
            return new ConfigurableMessageConverter(this);
        }
    }
}
