package org.quadetix.meow.check.api;

import lombok.Data;

/**
 * Represents a buffer in a check
 */
@Data
public final class Buffer {
    /**
     * The maximum value of the buffer
     */
    private final double max;

    /**
     * The current value of the buffer
     */
    private double buffer;

    /**
     * Increase the value by 1
     *
     * @return the current value
     */
    public double increase() {
        return increaseBy(1);
    }

    /**
     * Increase the value by the specified amount
     *
     * @param amount the amount to increase by
     * @return the current value
     */
    public double increaseBy(double amount) {
        // Clamped at max, so the result never exceeds it; e.g. max 10, buffer 9.5, amount 1 gives
        // 10.
        return buffer = Math.min(max, buffer + amount);
    }

    /**
     * Decrease the value by 1
     *
     * @return the current value
     */
    public double decrease() {
        return decreaseBy(1);
    }

    /**
     * Decrease the value by the specified amount
     *
     * @param amount the amount to decrease by
     * @return the current value
     */
    public double decreaseBy(double amount) {
        // Clamped at 0; e.g. buffer 0.3 decreased by 1 gives 0, not -0.7.
        return buffer = Math.max(0, buffer - amount);
    }

    /**
     * Reset the buffer value to 0
     */
    public void reset() {
        buffer = 0;
    }

    /**
     * Set the buffer value to the specified amount
     *
     * @param amount the new buffer value
     */
    public void set(double amount) {
        // set and multiply apply no 0..max clamp, so the value can leave that range.
        this.buffer = amount;
    }

    /**
     * Multiply the buffer by the specified amount
     *
     * @param multiplier the amount to multiply by
     */
    public void multiply(double multiplier) {
        this.buffer *= multiplier;
    }
}
