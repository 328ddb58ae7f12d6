/*
 * Handles output multipliers as integer units where 1000 units mean 1.0, valid from 1.0 up to
 * 1024.0 inclusive. It parses doubles into units, formats units back as plain decimals and splits
 * a scaled amount into a whole part and a thousandths remainder, which maximum combines into a
 * rounded-up bound. It also offers deterministic 64-bit mixing and string fingerprints built from
 * fixed constants.
 */
package mekanism.cloudworks.common.service;

import java.math.BigDecimal;

/**
 * Deterministic helpers for fixed-point output multipliers.
 */
public final class CloudworksOutputMultiplier {
    public static final int SCALE = 1000;
    /**
     * 1,024,000 units, so a multiplier of 1024.0.
     */
    public static final int MAX_UNITS = 1024 * SCALE;

    private CloudworksOutputMultiplier() {}

    public static int units(double multiplier) {
        if (!Double.isFinite(multiplier)) {
            throw new IllegalArgumentException("Invalid output multiplier");
        }
        int units;
        try {
            // BigDecimal.valueOf goes through the double's shortest decimal form, so 1.25 becomes
            // exactly 1250, while 1.2345 gives 1234.5 and intValueExact throws, which is reported
            // as too many decimal places.
            units = BigDecimal.valueOf(multiplier)
                  .multiply(BigDecimal.valueOf(SCALE)).intValueExact();
        } catch (ArithmeticException invalid) {
            throw new IllegalArgumentException("Output multiplier requires at most three decimal places", invalid);
        }
        return validate(units);
    }

    public static int validate(int units) {
        if (units < SCALE || units > MAX_UNITS) {
            throw new IllegalArgumentException("Invalid output multiplier");
        }
        return units;
    }

    public static String format(int units) {
        // Scale 3 turns units back into the multiplier; 1500 prints as "1.5" and 2000 as "2".
        return BigDecimal.valueOf(validate(units), 3).stripTrailingZeros().toPlainString();
    }

    public static long whole(long baseAmount, int units) {
        if (baseAmount < 0) {
            throw new IllegalArgumentException("Negative output amount");
        }
        // Splits the base into thousands and a rest so baseAmount * units is never formed
        // directly; the result is floor(baseAmount * units / 1000). Example: base 2500, units 1500
        // gives 2 * 1500 + 500 * 1500 / 1000 = 3000 + 750 = 3750.
        return Math.addExact(Math.multiplyExact(baseAmount / SCALE, units), baseAmount % SCALE * units / SCALE);
    }

    public static int remainder(long baseAmount, int units) {
        // The thousandths dropped by whole; base 1001 with units 1500 gives 1 * 1500 % 1000 = 500.
        return (int) (baseAmount % SCALE * units % SCALE);
    }

    public static long maximum(long baseAmount, int units, int operations) {
        // Rounds each operation's amount up when a remainder exists; base 1001, units 1500 gives
        // 1501 + 1 = 1502, and four operations give 6008.
        long held = Math.addExact(whole(baseAmount, units), remainder(baseAmount, units) == 0 ? 0L : 1L);
        return Math.multiplyExact(held, operations);
    }

    public static long mix(long value) {
        // Three xor-shift and multiply rounds with fixed constants give the same result on every
        // run.
        value = (value ^ value >>> 30) * -4658895280553007687L;
        value = (value ^ value >>> 27) * -7723592293110705685L;
        return value ^ value >>> 31;
    }

    public static long fingerprint(String value) {
        // Each UTF-16 char is xored into the hash and multiplied, then the total goes through mix,
        // so the result depends only on the string's characters.
        long hash = -3750763034362895579L;
        for (int i = 0; i < value.length(); i++) {
            hash = (hash ^ value.charAt(i)) * 1099511628211L;
        }
        return mix(hash);
    }
}
