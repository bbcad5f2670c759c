/*
 * Extracts fields from syslog message text. Plain string scans pull the nfc_id value out of
 * "key=value" text or flat JSON, and turn the JSON "time" value into epoch milliseconds, without
 * parsing the whole message. parseJson and parseSyslog keep only the requested variable names,
 * read from a top-level JSON object or from key/value tokens. Both stop as soon as each requested
 * name has a value.
 */
package com.lanvovel.output;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.lanvovel.nf2sl.service.util.TimeUtils;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParsePosition;
import java.time.OffsetDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class SyslogUtils {
    private static final String NFC_ID_FLD = "nfc_id=";
    private static final String JSON_NFC_ID_FLD = "\"nfc_id\":";
    private static final String JSON_TIME_FLD = "\"time\":";

    /**
     * Get nfc_id attribute (JSON_NFC_ID_FLD) value from json.
     * Expected msg format: {@code {"time": "date time", "nfc_id": "nfc_id value", ...}}
     * */
    public static String getJsonNfcId(String msg) {
        int idx = msg.indexOf(JSON_NFC_ID_FLD);
        if (idx >= 0) {
            // A comma end marker covers unquoted values, and an opening quote switches the marker
            // to the closing quote. A comma straight after the colon means an empty value, so ""
            // is returned.
            char endChar = ',';
            idx += JSON_NFC_ID_FLD.length();
            while (idx < msg.length()) {
                char c = msg.charAt(idx);
                if (Character.isWhitespace(c))
                    idx++;
                else {
                    if (c == '"') {
                        endChar = c;
                        idx++;
                    } else if (c == ',')
                        return "";
                    break;
                }
            }
            // Reached when only whitespace follows the colon.
            if (idx >= msg.length()) {
                return "";
            }
            int endIdx = msg.indexOf(endChar, idx);
            // This handles an unquoted value with no later comma. For {"nfc_id": 42} the scan
            // stops at '}' and yields "42"; an unclosed quoted value runs to the end of the text.
            if (endIdx < 0) {
                for (endIdx = idx; endIdx < msg.length(); ++endIdx) {
                    char c = msg.charAt(endIdx);
                    if (Character.isWhitespace(c) || c == '}' || c == ',' || c == '"')
                        break;
                }
            }
            return msg.substring(idx, endIdx);
        }
        return "";
    }

    public static long getJsonTimestamp(String msg) {
        int idx = msg.indexOf(JSON_TIME_FLD);
        if (idx >= 0) {
            idx += JSON_TIME_FLD.length();
            // The value must be quoted, and parsing starts right after the opening quote. A
            // missing field, a missing quote or any parse failure, such as a value without an
            // offset, falls back to the current time.
            idx = msg.indexOf('"', idx);
            if (idx >= 0) {
                try {
                    return TimeUtils.TIMESTAMP_RFC_5424.parse(msg, new ParsePosition(idx + 1)).query(OffsetDateTime::from).toInstant().toEpochMilli();
                } catch (Exception ignore) {
                }
            }
        }
        return System.currentTimeMillis();
    }

    public static String getNfcId(String info) {
        int idx = info.indexOf(NFC_ID_FLD);
        if (idx >= 0) {
            idx += NFC_ID_FLD.length();
            int spIdx = info.indexOf(' ', idx);
            // The value runs to the next space or to the end, so "host nfc_id=A7 x" gives "A7".
            // spIdx can't be 0 here because the search starts past the field.
            return spIdx > 0 ? info.substring(idx, spIdx) : info.substring(idx);
        } else
            return "";
    }

    public static Map<String, String> parseJson(Set<String> substitutionVariables, String json) throws IOException {
        Map<String, String> properties;
        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            if (!reader.hasNext()) {
                return Collections.emptyMap();
            }
            reader.beginObject();
            properties = new HashMap<>();
            // Reading stops once the map holds as many names as were requested, so the rest of the
            // object is not read. A repeated name overwrites its value without growing the map.
            while (properties.size() < substitutionVariables.size() && reader.hasNext()) {
                String name = reader.nextName();
                if (name != null && substitutionVariables.contains(name)) {
                    // JSON null is kept as a null map value, so a key that is present but null
                    // differs from an absent one.
                    if (reader.peek() == JsonToken.NULL) {
                        reader.nextNull();
                        properties.put(name, null);
                    } else
                        properties.put(name, reader.nextString());
                } else
                    reader.skipValue();
            }
        }
        return properties;
    }

    public static Map<String, String> parseSyslog(Set<String> substitutionVariables, String syslog) {
        Map<String, String> properties = new HashMap<>();
        KeyValueTokenizer kvToken = new KeyValueTokenizer(syslog);
        String key;
        // Keys are read in pairs with their values. Empty keys and null values are skipped, and
        // the loop ends early once each requested name is found.
        while (properties.size() < substitutionVariables.size() && (key = kvToken.nextKey()) != null) {
            String val = kvToken.nextValue();
            if (!key.isEmpty() && val != null && substitutionVariables.contains(key))
                properties.put(key, val);
        }
        return properties;
    }
}
