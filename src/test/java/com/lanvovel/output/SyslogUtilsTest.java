/*
 * Checks StringSubstitutor templates, the key=value and JSON field extraction of SyslogUtils, and
 * the KeyValueTokenizer it builds on, including their handling of missing, empty, quoted,
 * unterminated and badly formatted input.
 */
package com.lanvovel.output;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class SyslogUtilsTest {

    private static final String TIME = "2026-12-17T23:20:30.123456+01:00";

    @Test
    void substitutesTemplates() {
        // A null template, a template without variables and a template with an unclosed ${ all
        // give null instead of a substitutor.
        assertNull(StringSubstitutor.build(null));
        assertNull(StringSubstitutor.build("flows"));
        assertNull(StringSubstitutor.build("flows_${nfc_id"));

        // A ${name:pattern} variable parses the value as a timestamp and formats it with the
        // pattern, so TIME becomes 2026.12.17.
        StringSubstitutor s = StringSubstitutor.build("flows-${nfc_id}-${time:yyyy.MM.dd}");
        assertEquals(Set.of("nfc_id", "time"), s.getVariables());
        assertEquals("flows-20108-2026.12.17", s.substitute(Map.of("nfc_id", "20108", "time", TIME)));
        assertEquals("flows-20108-2026.12.18", s.substitute(Map.of("nfc_id", "20108", "time", "2026-12-18T00:00:01Z")));
        // A variable missing from the map inside a longer template is written as the text null.
        assertEquals("flows-null-2026.12.17", s.substitute(Map.of("time", TIME)));
        Map<String, String> bad = Map.of("nfc_id", "1", "time", "2026-12-17 10:20:30");
        // A time value that is not in ISO offset form makes substitute throw rather than write the
        // raw value.
        assertThrows(DateTimeParseException.class, () -> s.substitute(bad));

        // A lone $ is kept, an empty ${} is removed and an unclosed ${d is copied as literal text.
        assertEquals("$aBc${d", StringSubstitutor.build("$a${b}${}c${d").substitute(Map.of("b", "B")));
        assertEquals("10.0.0.1", StringSubstitutor.build("${src_ip}").substitute(Map.of("src_ip", "10.0.0.1")));
        assertEquals("host:a:10.0.0.1", StringSubstitutor.build("host:a:${src_ip}").substitute(Map.of("src_ip", "10.0.0.1")));
        // A template made of only one variable returns null when that variable is missing, unlike
        // the embedded case above.
        assertNull(StringSubstitutor.build("${src_ip}").substitute(Map.of()));
        assertEquals("2026.12.17", StringSubstitutor.build("${time:yyyy.MM.dd}").substitute(Map.of("time", TIME)));
    }

    @Test
    void parsesSyslogAndJsonFields() throws Exception {
        Set<String> vars = Set.of("nfc_id", "msg", "src_ip");
        // Only the requested keys are kept. A quoted value keeps its space and equals sign, and
        // keys such as bytes_in and x are skipped.
        String syslog = "<134>1 " + TIME + " host app - - msg=\"a b=c\" nfc_id=20108 bytes_in= src_ip=10.0.0.1 x=1";
        assertEquals(Map.of("nfc_id", "20108", "msg", "a b=c", "src_ip", "10.0.0.1"), SyslogUtils.parseSyslog(vars, syslog));
        // The unterminated quote after msg= loses that field, while the fields before it are still
        // returned.
        assertEquals(Map.of("nfc_id", "1"), SyslogUtils.parseSyslog(vars, "nfc_id=1 msg=\"open"));
        // Both an empty value and an empty quoted value read as an empty string, and nextKey
        // returns null at the end of the input.
        KeyValueTokenizer t = new KeyValueTokenizer("a= b=\"\"");
        assertEquals("a", t.nextKey());
        assertEquals("", t.nextValue());
        assertEquals("b", t.nextKey());
        assertEquals("", t.nextValue());
        assertNull(t.nextKey());

        Map<String, String> json = new HashMap<>();
        json.put("nfc_id", "20103");
        json.put("msg", null);
        // Only top-level keys are taken, so the nested nfc_id of 1 is ignored, the number 20103
        // comes back as text, and a JSON null stays as a null value.
        assertEquals(json, SyslogUtils.parseJson(vars, "{\"o\":{\"nfc_id\":1},\"nfc_id\":20103,\"msg\":null}"));

        assertEquals("20108", SyslogUtils.getNfcId("src_ip=10.0.0.1 nfc_id=20108 x=1"));
        // A missing nfc_id gives an empty string, not null.
        assertEquals("", SyslogUtils.getNfcId("src_ip=10.0.0.1"));
        assertEquals("20108", SyslogUtils.getJsonNfcId("{\"nfc_id\": \"20108\", \"a\":1}"));
        assertEquals("42", SyslogUtils.getJsonNfcId("{\"nfc_id\": 42}"));
        // An nfc_id with no value before the comma also gives an empty string.
        assertEquals("", SyslogUtils.getJsonNfcId("{\"nfc_id\":,\"a\":1}"));
        // The time field is returned as epoch milliseconds, taking its offset into account.
        assertEquals(OffsetDateTime.parse(TIME).toInstant().toEpochMilli(),
                SyslogUtils.getJsonTimestamp("{\"nfc_id\":1, \"time\": \"" + TIME + "\"}"));
    }
}
