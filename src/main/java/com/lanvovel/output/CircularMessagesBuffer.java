/*
 * Keeps the most recent messages in a fixed-size ring and tags each with an increasing id, so
 * getAll can return them newest first. Once the ring is full, add overwrites the oldest slot. add
 * is not synchronized; getAll works on a copy of the array.
 */
package com.lanvovel.output;

import com.lanvovel.nf2sl.service.entity.NfoMessage;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class CircularMessagesBuffer {

    private final AtomicLong id;
    private final NfoMessage[] buffer;

    private int position;

    public CircularMessagesBuffer(int size) {
        this.id = new AtomicLong();
        // size must be positive; with 0 the first add throws ArrayIndexOutOfBoundsException.
        this.buffer = new NfoMessage[size];
        this.position = 0;
    }

    public void add(String msg) {
        buffer[position++] = new NfoMessage(id.getAndIncrement(), msg);
        if (position >= buffer.length) {
            position = 0;
        }
    }

    public List<NfoMessage> getAll() {
        final long id = this.id.get();
        NfoMessage[] entries = Arrays.copyOf(buffer, buffer.length);
        Stream<NfoMessage> s = Arrays.stream(entries);

        // Until id reaches the capacity some slots are still null and are filtered out; for
        // example, capacity 3 after 2 adds keeps just the 2 entries.
        if (id < entries.length) {
            s = s.filter(Objects::nonNull);
        }
        // Ids are compared unsigned, larger first.
        return s.sorted((e1, e2) -> Long.compareUnsigned(e2.getId(), e1.getId())) // sort DESC by ID
                .collect(Collectors.toList());
    }

    public int getCapacity() {
        return buffer.length;
    }

    public long getTotal() {
        return id.get();
    }
}
