/*
 * Keeps at most size values and drops the oldest on add. The average and the population standard
 * deviation are computed over whatever is held, and both are 0 when empty.
 */
package org.quadetix.meow.util;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The average and standard deviation of the last size values added.
 */
public final class MovingAverage {
    private final int size;
    private final Deque<Double> values = new ArrayDeque<>();

    public MovingAverage(int size) {
        this.size = size;
    }

    public void add(double value) {
        values.addLast(value);
        // Example: size 3 after adding 1, 2, 3, 4 holds 2, 3, 4, with an average of 3.
        if (values.size() > size) values.removeFirst();
    }

    public int getSize() {
        return values.size();
    }

    public double getAverage() {
        return values.stream().mapToDouble(Double::doubleValue).average().orElse(0);
    }

    public double getStandardDeviation() {
        final double average = getAverage();
        // The sum is divided by the count, not the count minus one: 2, 3, 4 gives sqrt(2 / 3) ≈
        // 0.816.
        return Math.sqrt(values.stream().mapToDouble(value -> (value - average) * (value - average))
                .average().orElse(0));
    }
}
