/*
 * Immutable snapshot of the environment used when computing energy generation: a simulated height,
 * a clock tick, a count of lava heat cards and a nether flag. The constructor clamps every number
 * into range, and nextTick builds the following context with the clock wrapped round. The static
 * helpers accept any int tick and turn it into a day-phase label or an HH:MM string.
 */
package mekanism.cloudworks.api;

import java.util.Locale;

/** Immutable host environment for energy generation. */
public final class CloudworksGenerationContext {

	private final int simulatedHeight;
	private final int clockTick;
	private final int lavaHeatCards;
	private final boolean netherEnvironment;

	public CloudworksGenerationContext(final int simulatedHeight, final int clockTick, final int lavaHeatCards,
			final boolean netherEnvironment) {
		this.simulatedHeight = Math.max(0, simulatedHeight);
		// Clamped, not wrapped: 0 becomes 1 and 30000 becomes 24000.
		this.clockTick = Math.max(1, Math.min(24_000, clockTick));
		this.lavaHeatCards = Math.max(0, lavaHeatCards);
		this.netherEnvironment = netherEnvironment;
	}

	public int simulatedHeight() {
		return simulatedHeight;
	}

	public int clockTick() {
		return clockTick;
	}

	public int lavaHeatCards() {
		return lavaHeatCards;
	}

	public boolean netherEnvironment() {
		return netherEnvironment;
	}

	public static String timeOfDay(final int clockTick) {
		// floorMod folds any int into 1..24000, so 24001 maps to 1 and 0 maps to 24000.
		final int tick = Math.floorMod(clockTick - 1, 24_000) + 1;
		if (tick <= 5_000) {
			return "morning";
		} else if (tick <= 10_000) {
			return "noon";
		} else if (tick <= 13_800) {
			return "dusk";
		} else if (tick <= 18_000) {
			return "evening";
		} else if (tick <= 22_200) {
			return "midnight";
		}
		return "dawn";
	}

	public static String clockTime(final int clockTick) {
		// Tick 1 is 06:00: offset 0 gives 0 minutes plus 360. Tick 6001 gives 6000*1440/24000 =
		// 360, plus 360 is 720, so 12:00. Long arithmetic keeps the product from overflowing.
		final int minutes = (int) ((Math.floorMod(clockTick - 1L, 24_000L) * 1_440L / 24_000L + 360L) % 1_440L);
		return String.format(Locale.ROOT, "%02d:%02d", minutes / 60, minutes % 60);
	}

	public CloudworksGenerationContext nextTick() {
		// 24000 wraps to 1 instead of going out of range.
		return new CloudworksGenerationContext(simulatedHeight, clockTick == 24_000 ? 1 : clockTick + 1, lavaHeatCards,
				netherEnvironment);
	}
}
