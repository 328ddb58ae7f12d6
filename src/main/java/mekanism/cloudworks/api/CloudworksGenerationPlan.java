/*
 * Immutable, validated generation amount tagged with its source kind. For every source except
 * SOLAR, generation returns the peak unchanged; a SOLAR plan scales its peak by solarBrightness
 * for the given clock tick.
 */
package mekanism.cloudworks.api;

/**
 * Frozen energy generation state.
 * Solar plans carry their peak output; brightness is applied per clock tick.
 */
public final class CloudworksGenerationPlan {

	public enum Source {CONSTANT, SOLAR, WIND, HEAT}

	/**
	 * Shared instance that constant returns for a zero amount.
	 */
	private static final CloudworksGenerationPlan ZERO = new CloudworksGenerationPlan(0, Source.CONSTANT);

	private final double peak;
	private final Source source;

	private CloudworksGenerationPlan(final double peak, final Source source) {
		// Every factory goes through this check, so NaN, infinities and negative amounts throw.
		if (!Double.isFinite(peak) || peak < 0) {
			throw new IllegalArgumentException("Invalid frozen generation");
		}
		this.peak = peak;
		this.source = source;
	}

	public static CloudworksGenerationPlan constant(final double amount) {
		return amount == 0 ? ZERO : new CloudworksGenerationPlan(amount, Source.CONSTANT);
	}

	public static CloudworksGenerationPlan solar(final double peak) {
		return new CloudworksGenerationPlan(peak, Source.SOLAR);
	}

	public static CloudworksGenerationPlan wind(final double amount) {
		return new CloudworksGenerationPlan(amount, Source.WIND);
	}

	public static CloudworksGenerationPlan heat(final double amount) {
		return new CloudworksGenerationPlan(amount, Source.HEAT);
	}

	public Source source() {
		return source;
	}

	public double peak() {
		return peak;
	}

	public double generation(final int clockTick) {
		if (source != Source.SOLAR) {
			return peak;
		}
		return peak * solarBrightness(clockTick);
	}

	/** Sun brightness for a clock tick, between 0 and 1. */
	public static double solarBrightness(final int clockTick) {
		// The tick is folded into 1..24000 first. Brightness is 1 through 12000 and falls linearly
		// to 0 at 13800, so 12900 gives 0.5. It stays 0 until 22200, then rises linearly, so 23100
		// gives 0.5.
		final int tick = Math.floorMod(clockTick - 1, 24_000) + 1;
		final double brightness;
		if (tick <= 12_000) {
			brightness = 1;
		} else if (tick <= 13_800) {
			brightness = 1 - (tick - 12_000D) / 1_800;
		} else if (tick <= 22_200) {
			brightness = 0;
		} else {
			brightness = (tick - 22_200D) / 1_800;
		}
		return Math.max(0, Math.min(1, brightness));
	}
}
