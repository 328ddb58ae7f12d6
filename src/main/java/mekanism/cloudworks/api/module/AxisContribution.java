/*
 * Holds one multiplicative adjustment each for time, power and capacity, all finite and
 * non-negative, built only through the of factory. Arguments of 1, 1, 1 return the shared NEUTRAL
 * instance.
 */
package mekanism.cloudworks.api.module;

/**
 * A typed multiplicative adjustment for one machine upgrade axis.
 */
public final class AxisContribution {

    public static final AxisContribution NEUTRAL = new AxisContribution(1, 1, 1);

    /** Processing-time multiplier. */
    public final double time;

    /** Power multiplier. */
    public final double power;

    /** Capacity multiplier. */
    public final double capacity;

    private AxisContribution(double time, double power, double capacity) {
        // NaN and infinities fail isFinite; zero passes, so an axis may be multiplied to nothing.
        if (!Double.isFinite(time) || !Double.isFinite(power) || !Double.isFinite(capacity) ||
            time < 0 || power < 0 || capacity < 0) {
            throw new IllegalArgumentException("Axis contribution must be finite and non-negative");
        }
        this.time = time;
        this.power = power;
        this.capacity = capacity;
    }

    public static AxisContribution of(double time, double power, double capacity) {
        // No equals is defined, so only the neutral case can be matched by reference.
        return time == 1 && power == 1 && capacity == 1 ? NEUTRAL : new AxisContribution(time, power, capacity);
    }
}
