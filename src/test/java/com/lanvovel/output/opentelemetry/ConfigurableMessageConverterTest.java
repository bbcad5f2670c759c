/*
 * Tests how ConfigurableMessageConverter.readConverters turns stanza-based text into one converter
 * per stanza name. It also tests how a converter sorts field values into string or numeric
 * attributes, long metrics and double metrics. OutputMessage.toString exposes the three groups,
 * and each assertion compares against it.
 */
package com.lanvovel.output.opentelemetry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ConfigurableMessageConverterTest {

    @Test
    void stanzasFieldsAndStarEntries() throws IOException {
        // Comments and blank lines are skipped, spaces around "=" and upper-case types are
        // accepted, and t_int=none drops that field. The line bad=bogus does not fail the read
        // here, and bad then follows the star entries. The two [7] stanzas merge into one
        // converter.
        Map<String, IMessageConverter> cvts = ConfigurableMessageConverter.readConverters(new StringReader(
                "# comment\n\n[default]\nsrc_ip=attribute\nsrc_port = ATTRIBUTE_NUMBER\nbytes_in=counter\nt_int=none\n"
                        + "bad=bogus\n*=gauge\n*=attribute\n[7]\nbytes_in=gauge\n[7]\n*=none\nup=attribute_number\n"));
        assertEquals(Set.of("default", "7"), cvts.keySet());

        IMessageConverter cvt = cvts.get("default");
        OutputMessage m = cvt.newOutputMessage();
        cvt.onField(m, "src_ip", "10.0.0.1");
        cvt.onField(m, "src_port", "443");
        cvt.onField(m, "bytes_in", "1500");
        cvt.onField(m, "t_int", "60");
        cvt.onField(m, "bad", "5");
        cvt.onField(m, "rate", "2.5");
        cvt.onField(m, "note", "x");
        cvt.onBooleanField(m, "flag", true);
        // "s/" marks a string attribute and "d/" a numeric one. Unlisted numbers become gauges,
        // with 2.5 going to the double list, while the non-numeric "x" falls through to the
        // *=attribute entry. A true boolean becomes 1.
        assertEquals("attributes=[s/src_ip=10.0.0.1, d/src_port=443, s/note=x]"
                + " metrics=[COUNTER/bytes_in=1500, GAUGE/bad=5, GAUGE/flag=1] double=[GAUGE/rate=2.5]", m.toString());

        cvt = cvts.get("7");
        m = cvt.newOutputMessage();
        cvt.onField(m, "bytes_in", "1500");
        cvt.onField(m, "packets_in", "3");
        cvt.onField(m, "note", "x");
        cvt.onBooleanField(m, "up", true);
        cvt.onBooleanField(m, "flag", true);
        // In stanza 7, *=none drops packets_in, note and flag. bytes_in keeps its gauge type from
        // the first [7] block, and up becomes numeric attribute 1 from the second.
        assertEquals("attributes=[d/up=1] metrics=[GAUGE/bytes_in=1500] double=[]", m.toString());
    }

    @Test
    void invalidDefinitions() throws IOException {
        // Rejected in turn: a field before any stanza, an unclosed bracket, an empty stanza name,
        // an empty type, an unknown type, and a stanza holding only *=none.
        for (String conf : new String[] { "x=counter", "[7\nx=counter", "[]\nx=counter", "[7]\nx=", "[7]\nx=bogus",
                "[7]\n*=none" }) {
            assertThrows(IllegalArgumentException.class,
                    () -> ConfigurableMessageConverter.readConverters(new StringReader(conf)), conf);
        }
        // Text with no field definitions yields null rather than an empty map.
        assertNull(ConfigurableMessageConverter.readConverters(new StringReader("# nothing\n[7]\n")));
    }

    @Test
    void addMetricTakesLongThenDoubleElseRejects() {
        OutputMessage m = new OutputMessage();
        // Only "12" parses as a long. "12.5", "1e5" and 9223372036854775808 (one past
        // Long.MAX_VALUE) go to the double list, and the last one loses precision to
        // 9.223372036854776E18.
        for (String v : new String[] { "12", "12.5", "1e5", "9223372036854775808" }) {
            assertTrue(m.addMetric("m", v, FieldType.COUNTER), v);
        }
        // Non-numeric and empty values return false and add nothing, as the final toString shows.
        assertFalse(m.addMetric("m", "abc", FieldType.COUNTER));
        assertFalse(m.addMetric("m", "", FieldType.COUNTER));
        assertEquals("attributes=[] metrics=[COUNTER/m=12]"
                + " double=[COUNTER/m=12.5, COUNTER/m=100000.0, COUNTER/m=9.223372036854776E18]", m.toString());
    }
}
