/*
 * Parses a pattern once into literal and variable tokens for ${name} and ${name:format}
 * placeholders, then fills them from a property map on each substitute call. For a formatted
 * variable, the property value is parsed with the RFC 5424 timestamp formatter from TimeUtils and
 * written out with the given pattern; the current local time is used when the property is missing.
 * build returns null for an empty pattern or one that has no variables, so callers must handle
 * null.
 */
package com.lanvovel.output;

import com.lanvovel.nf2sl.service.util.TimeUtils;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class StringSubstitutor {

    private static final char VAR_START_CHAR = '$';
    private static final char VAR_START_CHAR_2 = '{';
    private static final char VAR_END_CHAR = '}';

    private final List<Token> tokens;
    private final Set<String> variables;

    private StringSubstitutor(List<Token> tokens) {
        this.tokens = tokens;
        this.variables = new HashSet<>();
        for (Token t : tokens) {
            if (t.variable) {
                this.variables.add(t.value);
            }
        }
    }

    /**
     * Typical variable format ${varName} and optionally ${varName:dateTimeFormat}.
     * DateTimeFormat is a {@link DateTimeFormatter} pattern.
     */
    public static StringSubstitutor build(String pattern) {
        if (StringUtils.isEmpty(pattern)) {
            return null;
        }

        // This flag is set only when a non-empty ${...} closes, so a pattern made only of "${}"
        // returns null.
        boolean hasVariables = false;
        List<Token> tokens = new ArrayList<>();
        char[] raw = pattern.toCharArray();
        boolean readVariable = false;
        boolean readStart = false;
        int startIndex = 0;

        // A '$' sets readStart and the next character decides: '{' opens a variable, anything else
        // stays literal. Example "a${x}b" gives literal "a", variable "x", literal "b"; "a$b"
        // stays one literal.
        for (int i = 0; i < raw.length; i++) {
            char ch = raw[i];
            if (readVariable) {
                if (ch == VAR_END_CHAR) {
                    // Empty braces add no token, so "a${}b" substitutes to "ab".
                    if (i > startIndex) {
                        tokens.add(new Token(pattern.substring(startIndex, i), true));
                        hasVariables = true;
                    }
                    readVariable = false;
                    startIndex = i + 1;
                }
            } else {
                if (readStart) {
                    readStart = false;
                    if (ch == VAR_START_CHAR_2) {
                        // In "$${x}" the first '$' is kept as the literal "$" and the second one
                        // opens the variable.
                        if ((i - 1) > startIndex) { // find some preceding text
                            tokens.add(new Token(pattern.substring(startIndex, i - 1), false));
                        }
                        readVariable = true;
                        startIndex = i + 1;
                        continue;
                    }
                }

                if (ch == VAR_START_CHAR) { // variable start detected
                    readStart = true;
                }
            }
        }

        if (readVariable) {
            // For an unclosed "${", the index steps back over those two characters so the rest
            // stays literal: "a${x" ends with the literal "${x".
            startIndex -= 2;
        }
        if (startIndex < raw.length) {
            tokens.add(new Token(pattern.substring(startIndex), false));
        }

        return hasVariables ? new StringSubstitutor(tokens) : null;
    }

    /**
     * Names are stored without their format suffix, and a name used twice appears once.
     */
    public Set<String> getVariables() {
        return variables;
    }

    public String substitute(Map<String, String> properties) {
        // build returns null without a variable, so a single token is that variable. Without a
        // format its value is returned as is, or null when missing.
        if (tokens.size() == 1 && tokens.get(0).format == null) {
            return properties.get(tokens.get(0).value);
        }
        final StringBuilder bld = new StringBuilder();
        for (Token t : tokens) {
            if (t.variable) {
                String v = properties.get(t.value);
                if (t.format != null) {
                    // The fallback LocalDateTime has no offset or zone, so a pattern that uses
                    // zone or offset letters fails when the property is missing.
                    v = t.format.format(v != null ? TimeUtils.TIMESTAMP_RFC_5424.parse(v) : LocalDateTime.now());
                }
                // A missing variable without a format appends the text "null".
                bld.append(v);
            } else {
                bld.append(t.value);
            }
        }
        return bld.toString();
    }

    private static final class Token {

        private final String value;
        private final boolean variable;
        private final DateTimeFormatter format;

        public Token(String value, boolean variable) {
            // A variable splits at the first ':' after position 0. The rest is parsed as a
            // DateTimeFormatter pattern, and an invalid pattern throws IllegalArgumentException
            // during build. Literal text is kept whole.
            int i = variable ? value.indexOf(':') : -1;
            if (i > 0) {
                this.value = value.substring(0, i);
                // "${ts:yyyy-MM-dd}" gives name "ts" and pattern "yyyy-MM-dd"; later colons stay
                // in the pattern, so "${ts:HH:mm}" gives "HH:mm".
                this.format = DateTimeFormatter.ofPattern(value.substring(i + 1));
            } else {
                this.value = value;
                this.format = null;
            }
            this.variable = variable;
        }
    }
}
