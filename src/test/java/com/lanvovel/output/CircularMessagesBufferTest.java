/*
 * Checks that CircularMessagesBuffer keeps only its last capacity messages, returns them newest
 * first, numbers them in the order they were added and still counts every message ever added.
 */
package com.lanvovel.output;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.lanvovel.nf2sl.service.entity.NfoMessage;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class CircularMessagesBufferTest {

    @Test
    void keepsLastMessagesNewestFirst() {
        CircularMessagesBuffer buf = new CircularMessagesBuffer(3);
        buf.add("a");
        buf.add("b");
        assertEquals(List.of("b", "a"), messages(buf));
        buf.add("c");
        buf.add("d");
        buf.add("e");
        assertEquals(List.of("e", "d", "c"), messages(buf));
        // Ids count from 0, so "e", the fifth message added, has id 4.
        assertEquals(4L, buf.getAll().get(0).getId());
        // The total counts all five adds, although only three messages are kept.
        assertEquals(5L, buf.getTotal());
    }

    private static List<String> messages(CircularMessagesBuffer buf) {
        return buf.getAll().stream().map(NfoMessage::getMessage).collect(Collectors.toList());
    }
}
