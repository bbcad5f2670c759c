package com.lanvovel.nf2sl.service.util;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Unbounded concurrent FIFO with a counted size. Each sizesSlope() call samples the size into a
 * window of the last SAMPLES samples.
 */
public class QueueWithSizeStat<T> {

    private static final int SAMPLES = 6;

    private final ConcurrentLinkedQueue<T> queue = new ConcurrentLinkedQueue<>();
    private final AtomicInteger size = new AtomicInteger();
    private final int[] samples = new int[SAMPLES];
    private int sampleCnt;

    public boolean offer(T e) {
        if (queue.offer(e)) {
            size.getAndIncrement();
            return true;
        }
        return false;
    }

    public T poll() {
        final T e = queue.poll();
        if (e != null) {
            size.getAndDecrement();
        }
        return e;
    }

    public void clear() {
        T e;
        while ((e = queue.poll()) != null) {
            size.getAndDecrement();
        }
    }

    public int size() {
        return size.get();
    }

    /**
     * Samples the current size and returns the least-squares slope of the samples in the window,
     * in size units per sample; 0 with fewer than two samples.
     */
    public synchronized double sizesSlope() {
        if (sampleCnt == SAMPLES) {
            System.arraycopy(samples, 1, samples, 0, SAMPLES - 1);
            sampleCnt--;
        }
        samples[sampleCnt++] = size.get();
        if (sampleCnt < 2) {
            return 0;
        }
        final double meanX = (sampleCnt - 1) / 2.0;
        double meanY = 0;
        for (int i = 0; i < sampleCnt; i++) {
            meanY += samples[i];
        }
        meanY /= sampleCnt;
        double num = 0;
        double den = 0;
        for (int i = 0; i < sampleCnt; i++) {
            num += (i - meanX) * (samples[i] - meanY);
            den += (i - meanX) * (i - meanX);
        }
        return num / den;
    }

    /**
     * The smallest size sampled in the window, 0 before the first sample.
     */
    public synchronized int getMinSize() {
        if (sampleCnt == 0) {
            return 0;
        }
        int min = samples[0];
        for (int i = 1; i < sampleCnt; i++) {
            min = Math.min(min, samples[i]);
        }
        return min;
    }
}
